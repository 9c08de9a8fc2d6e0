/*
 * Sets up a Poolakey consume callback with the success and failure handlers below, both of which
 * have empty bodies.
 */
package old.adinapp.supermarket.buy

import ir.cafebazaar.poolakey.callback.ConsumeCallback

internal object ConsumeProductAction : (ConsumeCallback) -> Unit {
    override fun invoke(consumeProduct: ConsumeCallback) {
        consumeProduct.consumeSucceed(ConsumeProductSuccessAction)
        consumeProduct.consumeFailed(ConsumeProductErrorAction)
    }
}
