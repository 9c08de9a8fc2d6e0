/*
 * Volley POST request whose form body holds a fixed action name and the app's install flavor; the
 * caller's listeners receive the server reply or the failure.
 */
package old.adinapp.supermarket.buy

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import old.adinapp.supermarket.G

internal class BazzarPaymentRequest(
    url: String,
    successListener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, successListener, errorListener) {
    /**
     * Volley form-encodes this map into the POST body; "charset" is sent as an ordinary field and
     * does not change how the body is encoded.
     */
    protected override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["charset"] = "utf-8"
        params["action"] = "bazzar_payment"
        params["install_from"] = G.flavor
        return params
    }
}
