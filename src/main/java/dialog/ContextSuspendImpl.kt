/*
 * Subclasses supply confirm() and may override onCancel(). show() builds the dialog, and its
 * positive button starts a main-dispatcher coroutine whose connect() call moves confirm() onto the
 * IO dispatcher.
 */
package dialog

import android.app.AlertDialog
import android.content.Context
import com.midadex.bytes.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// A confirm dialog: OK runs confirm() off the main thread, Cancel calls onCancel().
abstract class ContextSuspendImpl(private val context: Context) {

    fun show() {
        AlertDialog.Builder(context).setMessage(R.string.confirm_text)
            .setPositiveButton(android.R.string.ok) { _, _ -> CoroutineScope(Dispatchers.Main).launch { connect() } }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onCancel() }
            .setOnCancelListener { onCancel() }
            .show()
    }

    /**
     * The caller suspends until confirm() finishes, then resumes on its own dispatcher.
     */
    suspend fun connect() = withContext(Dispatchers.IO) { confirm() }

    abstract suspend fun confirm()

    open fun onCancel() {}
}
