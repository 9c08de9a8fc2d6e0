/*
 * Handler with an empty body, registered for billing-connection disconnects.
 */
package old.adinapp.supermarket.buy

internal object ConnectDisconnectCallback : () -> Unit {
    override fun invoke() {}
}
