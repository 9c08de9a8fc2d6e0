// Stand-in for Poolakey's GetSkuDetailsCallback (Cafe Bazaar billing, not served by any registry): holds the handlers of a store price lookup; this stand-in reaches no store, so no prices come back.
package ir.cafebazaar.poolakey.callback

import billing.PriceItem

class GetSkuDetailsCallback {

    internal var getSkuDetailsSucceed: (List<PriceItem>) -> Unit = {}
    internal var getSkuDetailsFailed: (Throwable) -> Unit = {}

    fun getSkuDetailsSucceed(block: (List<PriceItem>) -> Unit) {
        getSkuDetailsSucceed = block
    }

    fun getSkuDetailsFailed(block: (Throwable) -> Unit) {
        getSkuDetailsFailed = block
    }
}
