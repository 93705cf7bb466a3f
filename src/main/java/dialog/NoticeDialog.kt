/*
 * Shows an alert with the notice_text message and an OK button that only dismisses it, since its
 * listener is null.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import com.midadex.bytes.R

class NoticeDialog(private val context: Context) {
    fun show() {
        AlertDialog.Builder(context).setMessage(R.string.notice_text).setPositiveButton(android.R.string.ok, null).show()
    }
}
