/*
 * Callback that receives the clicked view, which may be null.
 */
package listeners

import android.view.View

interface ViewClickListener {
    fun onClick(view: View?)
}
