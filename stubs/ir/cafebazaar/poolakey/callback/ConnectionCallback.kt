// Stand-in for Poolakey's ConnectionCallback (Cafe Bazaar billing, not served by any registry): holds the handlers of a store connection; this stand-in reaches no store, so no purchase is ever reported.
package ir.cafebazaar.poolakey.callback

class ConnectionCallback {

    internal var connectionSucceed: () -> Unit = {}
    internal var connectionFailed: (Throwable) -> Unit = {}
    internal var disconnected: () -> Unit = {}

    fun connectionSucceed(block: () -> Unit) {
        connectionSucceed = block
    }

    fun connectionFailed(block: (Throwable) -> Unit) {
        connectionFailed = block
    }

    fun disconnected(block: () -> Unit) {
        disconnected = block
    }
}
