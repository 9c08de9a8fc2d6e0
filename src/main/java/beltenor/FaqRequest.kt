/*
 * Posts the FAQ action to the server as form parameters and hands back the raw reply string.
 */
package beltenor

import com.android.volley.Request
import com.android.volley.Response

import com.android.volley.toolbox.StringRequest

import old.adinapp.supermarket.G

internal class FaqRequest(url: String, listener: Response.Listener<String>, errorListener: Response.ErrorListener) : StringRequest(Request.Method.POST, url, listener, errorListener) {
    /**
     * Sent as the POST body: charset, install_from taken from G.flavor, and action set to faq.
     */
    override fun getParams(): Map<String, String>? {

        val params = HashMap<String, String>()
        params.put("charset", "utf-8")
        params.put("install_from", G.flavor)
        params.put("action", "faq")

        return params
    }

}
