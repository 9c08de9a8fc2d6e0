// Stand-in for Poolakey's ConsumeCallback (Cafe Bazaar billing, not served by any registry): holds the handlers of consuming a purchase; this stand-in reaches no store and has no purchases.
package ir.cafebazaar.poolakey.callback

class ConsumeCallback {

    internal var consumeSucceed: () -> Unit = {}
    internal var consumeFailed: (Throwable) -> Unit = {}

    fun consumeSucceed(block: () -> Unit) {
        consumeSucceed = block
    }

    fun consumeFailed(block: (Throwable) -> Unit) {
        consumeFailed = block
    }
}
