/*
 * Sets up a Poolakey connection callback so that the supplied work runs once the connection
 * succeeds; the failure and disconnect handlers do nothing.
 */
package old.adinapp.supermarket.buy

import ir.cafebazaar.poolakey.callback.ConnectionCallback

internal class ConnectBazzarCallback(
    private val work: () -> Unit
) : (ConnectionCallback) -> Unit {
    override fun invoke(connect: ConnectionCallback) {
        connect.connectionSucceed(ConnectWorkCallback(work))
        connect.connectionFailed(ConnectErrorCallback)
        connect.disconnected(ConnectDisconnectCallback)
    }
}
