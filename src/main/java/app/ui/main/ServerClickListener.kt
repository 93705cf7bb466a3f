/*
 * Click handler for the server screen: index 0 reloads the server list, and any other index closes
 * the screen.
 */
package app.ui.main

import android.view.View
import com.midadex.bytes.ui.SelectServerActivity

// index: 0 refresh, 1 back.
class ServerClickListener(val activity: SelectServerActivity, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> activity.refreshServers()
            else -> activity.finish()
        }
    }
}
