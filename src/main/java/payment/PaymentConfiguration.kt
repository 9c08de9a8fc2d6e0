/*
 * Holds the local security check and a subscription flag that defaults to true.
 */
package payment

data class PaymentConfiguration(
    val localSecurityCheck: LocalSecurityCheck,
    val shouldSupportSubscription: Boolean = true
)
