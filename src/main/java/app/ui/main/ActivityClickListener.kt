/*
 * Handles the policy screen's two buttons: accepting stores "open" as false in LocalData, opens
 * MainActivity and finishes the policy screen so Back cannot return to it; any other index calls
 * finishAffinity to close the app's activities.
 */
package app.ui.main

import android.content.Intent
import android.view.View
import com.midadex.bytes.ui.MainActivity
import com.midadex.bytes.ui.PolicySelectActivity
import com.midadex.bytes.util.LocalData

// index: 0 accept (remembered, then the main screen), 1 close (leaves the app).
class ActivityClickListener(val policy: PolicySelectActivity, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> {
                LocalData.put("open", false)
                policy.startActivity(Intent(policy, MainActivity::class.java))
                policy.finish()
            }
            else -> policy.finishAffinity()
        }
    }
}
