// Stand-in for Poolakey's Payment (Cafe Bazaar billing, not served by any registry): the way into the store; this stand-in reaches no store, so connecting and price lookups fail and nothing is ever bought.
package ir.cafebazaar.poolakey

import android.content.Context
import ir.cafebazaar.poolakey.callback.ConnectionCallback
import ir.cafebazaar.poolakey.callback.GetSkuDetailsCallback
import payment.PaymentConfiguration

class Payment(context: Context, config: PaymentConfiguration) {

    fun connect(callback: (ConnectionCallback) -> Unit) {
        val connection = ConnectionCallback()
        callback(connection)
        connection.connectionFailed.invoke(IllegalStateException("store not reachable"))
    }

    fun getInAppSkuDetails(skuIds: List<String>, callback: (GetSkuDetailsCallback) -> Unit) {
        val skuDetails = GetSkuDetailsCallback()
        callback(skuDetails)
        skuDetails.getSkuDetailsFailed.invoke(IllegalStateException("store not reachable"))
    }
}
