/*
 * Routes taps on the main screen by the index each listener was built with: opening the tab or
 * server-selection screens, flipping the connect switch, or closing the first-run guide.
 */
package main

import android.content.Intent
import android.view.View
import com.midadex.bytes.ui.MainActivity
import com.midadex.bytes.ui.SelectServerActivity
import com.midadex.bytes.ui.TabActivity

// index: 0 tab, 1 server, 2 robot and 3 status text toggle the switch, 4 guide background closes the guide.
class MainClickListener(val activity: MainActivity, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val binding = activity.binding
        // Any other index does nothing.
        when (index) {
            0 -> activity.startActivity(Intent(activity, TabActivity::class.java))
            1 -> activity.startActivity(Intent(activity, SelectServerActivity::class.java))
            // toggle() goes through the switch's checked-change listener exactly as a tap would.
            2, 3 -> binding.connectSwitch.toggle()
            4 -> {
                binding.guideBg.visibility = View.GONE
                binding.guideIcon.visibility = View.GONE
                binding.hand.visibility = View.GONE
                binding.connectSwitch.isEnabled = true
                binding.connectSwitch.isClickable = true
            }
        }
    }
}
