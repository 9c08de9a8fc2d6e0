/*
 * Empty handler for a failed consumption; the Throwable is dropped.
 */
package old.adinapp.supermarket.buy

internal object ConsumeProductErrorAction : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {}
}
