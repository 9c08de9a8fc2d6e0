/*
 * Sealed hierarchy whose only case, Enable, carries an RSA public key string.
 */
package payment

sealed class LocalSecurityCheck {
    data class Enable(
        val rsaPublicKey: String
    ) : LocalSecurityCheck()
}
