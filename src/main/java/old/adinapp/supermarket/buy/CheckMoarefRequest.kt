/*
 * POST request that sends the code typed into the given edit text, together with the device IMEI,
 * the install flavor and the account user name, under a fixed action name. MoarefTextWatcher
 * builds it and supplies the listeners that handle the reply.
 */
package old.adinapp.supermarket.buy

import app.account.AccountManager
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import old.adinapp.supermarket.G
import beltenor.AppUtils
import beltenor.custom_views.MyCustomEditText

internal class CheckMoarefRequest(
    private val editText: MyCustomEditText,
    private val activity: ActivityActivationNew,
    url: String,
    successListener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : StringRequest(Request.Method.POST, url, successListener, errorListener) {

    /**
     * The values are read when Volley builds the body, not at construction, so the code sent is
     * whatever the field holds at that moment.
     */
    protected override fun getParams(): Map<String, String> {
        val params = HashMap<String, String>()
        params["charset"] = "utf-8"
        params["action"] = "checkMoaref"
        // Concatenating with an empty string turns the value into text; a null would be sent as
        // the word null.
        params["id"] = "" + editText.text
        params["imei"] = "" + AppUtils.getImei()
        params["install_from"] = G.flavor
        params["username"] = "" + AccountManager.getUserName(activity.activity)
        return params
    }
}
