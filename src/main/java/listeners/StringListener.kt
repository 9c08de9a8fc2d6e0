/*
 * Callback that gets either a nullable success result or a non-null error message.
 */
package listeners

interface StringListener {
    fun onSuccess(result: String?)
    fun onError(error : String)
}
