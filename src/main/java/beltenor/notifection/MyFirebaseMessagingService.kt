/*
 * Extends FirebaseMessagingService and exposes Java-static helpers through its companion; the
 * token getter reads a saved string from OptionStore, and a separate helper hands back an empty
 * token.
 */
package beltenor.notifection

import android.content.Context
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import app.main.OptionStore

class MyFirebaseMessagingService : FirebaseMessagingService() {

    private val key = "y5e43y54yt54b"

    companion object {
        @JvmStatic
        fun getFireBaseToken(): String {
            // Falls back to an empty string when no value is stored under fire_base_token.
            return OptionStore.readString("fire_base_token", "")
        }

        @JvmStatic
        fun getEmptyToken(): String {
            return ""
        }

        @JvmStatic
        fun saveToken(context: Context, newToken: String, oldToken: String) {
        }
    }

    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

}
