/*
 * Failure handler for the SKU-details query: it dismisses the activity's progress dialog and logs
 * the failure, leaving the stored prices unchanged.
 */
package old.adinapp.supermarket.buy

import android.util.Log
import beltenor.AppUtils

internal class PricesErrorCallback(
    private val activity: ActivityActivationNew
) : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        AppUtils.dismissDialog(activity.progressDialog)
        Log.i("ewfcvewvfwe", "getSkuDetailsFailed")
    }
}
