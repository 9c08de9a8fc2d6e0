/*
 * POST request carrying a fixed price action name and the install flavor; unlike
 * CheckMoarefRequest, it sends no user or device fields.
 */
package old.adinapp.supermarket.buy

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import old.adinapp.supermarket.G

internal class PricesRequest(
    url: String,
    successListener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, successListener, errorListener) {
    /**
     * The map is rebuilt on each call, so every send uses the current value of G.flavor.
     */
    override fun getParams(): Map<String, String> {
        val params: MutableMap<String, String> = HashMap()
        params["charset"] = "utf-8"
        params["action"] = "prices_api2"
        params["install_from"] = G.flavor
        return params
    }
}
