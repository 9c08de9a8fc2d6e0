/*
 * Wraps the caller's work lambda so it can serve as the connection-success handler.
 */
package old.adinapp.supermarket.buy

internal class ConnectWorkCallback(
    private val work: () -> Unit
) : () -> Unit {
    override fun invoke() {
        work()
    }
}
