/*
 * Watches the code field and, once it holds exactly six characters, shows a wait dialog and posts
 * the code to the server through CheckMoarefRequest. The plain-text reply decides how the activity
 * is updated. An accepted code locks the field, marks the code as enabled, recolors the icon and
 * description and reprices. A rejected code shows a toast and clears the field. The reply path and
 * the network-error path both dismiss the progress dialog and stop the swipe-refresh spinner.
 */
package old.adinapp.supermarket.buy

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.core.content.ContextCompat
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import ir.adinapp.supermarket.old.R
import old.adinapp.supermarket.G
import beltenor.AppUtils
import beltenor.custom_views.MyCustomEditText

internal class MoarefTextWatcher(
    private val editText: MyCustomEditText,
    private val activity: ActivityActivationNew,
    private val view: View
) : TextWatcher {

    /**
     * Maps the server's reply string to activity state. A reply other than the five listed strings
     * changes no state but still reaches the spinner and dialog cleanup at the end.
     */
    private fun handleCheckResponse(activity: ActivityActivationNew, editText: MyCustomEditText, view: View, response: String?) {
        when (response) {
            "special_code_exist" -> {
                // Both accepted cases hide txtMoaref, store the code, disable the field and show
                // cardYes in the passed view. Only this case also sets inventOffPercent to 35,
                // before updatePriceText is called.
                activity.findViewById<View>(R.id.txtMoaref).visibility = View.GONE
                activity.inventCode = editText.text
                editText.isEnabled = false
                activity.inventOffPercent = 35
                activity.inventCodeEnabled = true
                activity.updatePriceText()
                // Clearing the click listener leaves the icon inert once the code is accepted.
                activity.inventCodeIcon.setOnClickListener(null)
                editText.editText.setTextColor(activity.getColorCompat(R.color.payColor))
                activity.inventCodeIcon.setTextColor(ContextCompat.getColor(activity.activity, R.color.payColor))
                activity.inventCodeDesc.setTextColor(ContextCompat.getColor(activity.activity, R.color.payColor))
                activity.inventCodeDesc.text = activity.getString(R.string.invent_code_accsept)
                activity.inventCodeIcon.setText(R.string.tick)
                view.findViewById<View>(R.id.cardYes).visibility = View.VISIBLE
            }
            "code_exist" -> {
                // Same steps as the case above, except that inventOffPercent keeps whatever value
                // it already had.
                activity.findViewById<View>(R.id.txtMoaref).visibility = View.GONE
                activity.inventCode = editText.text
                editText.isEnabled = false
                activity.inventCodeEnabled = true
                activity.updatePriceText()
                activity.inventCodeIcon.setOnClickListener(null)
                editText.editText.setTextColor(activity.getColorCompat(R.color.payColor))
                activity.inventCodeIcon.setTextColor(ContextCompat.getColor(activity.activity, R.color.payColor))
                activity.inventCodeDesc.setTextColor(ContextCompat.getColor(activity.activity, R.color.payColor))
                activity.inventCodeDesc.text = activity.getString(R.string.invent_code_accsept)
                activity.inventCodeIcon.setText(R.string.tick)
                view.findViewById<View>(R.id.cardYes).visibility = View.VISIBLE
            }
            "code_not_exist" -> {
                // Setting the text to empty fires afterTextChanged again with length 0, which
                // sends nothing because only length six triggers a request.
                AppUtils.showToast(activity.getString(R.string.invent_code_not_exist))
                activity.inventCodeEnabled = false
                editText.text = ""
            }
            "your_code" -> {
                AppUtils.showToast(activity.getString(R.string.invent_code_is_yours))
                activity.inventCodeEnabled = false
                editText.text = ""
            }
            "error" -> {
                // Unlike the two rejection cases, the field keeps its text here, so no new request
                // is sent until an edit brings the length back to six.
                AppUtils.showToast(activity.getString(R.string.error_string))
                activity.inventCodeEnabled = false
            }
        }
        // Runs after every reply, including unrecognized ones.
        if (activity.swipeLayout != null) activity.swipeLayout.isRefreshing = false
        AppUtils.dismissDialog(activity.progressDialog)
    }

    /**
     * Network or timeout failure. It shows the Volley error and does the same cleanup as the reply
     * path, leaving the field and inventCodeEnabled unchanged.
     */
    private fun handleCheckError(activity: ActivityActivationNew, error: VolleyError) {
        AppUtils.showVolleyError(error)
        AppUtils.dismissDialog(activity.progressDialog)
        if (activity.swipeLayout != null) activity.swipeLayout.isRefreshing = false
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        // Exact match on length: a paste that jumps from 5 to 7 characters sends nothing. Every
        // edit that lands on six characters, such as deleting and retyping the last digit, sends
        // another request.
        if (editText.text.length == 6) {
            // Stored on the activity so that both handlers can dismiss it when the request
            // finishes.
            activity.progressDialog = AppUtils.showWaitDialog(activity.activity)

            val successListener = Response.Listener<String> { response ->
                handleCheckResponse(activity, editText, view, response)
            }

            val errorListener = Response.ErrorListener { error ->
                handleCheckError(activity, error)
            }

            val checkMoarefRequest = CheckMoarefRequest(
                editText,
                activity,
                "https://www.market-host.example/app/supermarket/buy/actions.php",
                successListener,
                errorListener
            )
            // The first timeout is 45 s with one retry. Volley raises the timeout by timeout ×
            // multiplier, so with 1.0 the retry waits 90 s.
            checkMoarefRequest.setRetryPolicy(
                DefaultRetryPolicy(45000, 1, 1.0f)
            )

            G.getInstance().addToQueue(checkMoarefRequest, "")
        }
    }
}
