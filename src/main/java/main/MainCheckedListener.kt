package main

import android.net.VpnService
import android.widget.CompoundButton
import com.midadex.bytes.ui.MainActivity

// A change made by code sets activity.granted first: that change is skipped once.
class MainCheckedListener(val activity: MainActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        // The flag is cleared here, so a later code-made change that does not set it again is
        // handled like a tap.
        if (activity.granted) {
            activity.granted = false
            return
        }
        // Unchecking never asks. VpnService.prepare returns null once permission is held.
        val intent = if (isChecked) VpnService.prepare(activity) else null
        // Without a permission prompt the connection starts (or stops) at once; otherwise
        // onActivityResult starts it.
        if (intent != null) activity.startActivityForResult(intent, 0) else activity.model.touchConnect(activity)
    }
}
