/*
 * Empty handler for billing-connection failures; the Throwable is dropped.
 */
package old.adinapp.supermarket.buy

internal object ConnectErrorCallback : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {}
}
