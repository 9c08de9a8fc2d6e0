package billing

/**
 * One store price: the product id, its price and the price shown for the desk plan.
 */
data class PriceItem(
    val sku: String,
    val price: String,
    val deskPrice: String
)
