/*
 * Empty handler that runs after a product is consumed successfully.
 */
package old.adinapp.supermarket.buy

internal object ConsumeProductSuccessAction : () -> Unit {
    override fun invoke() {}
}
