/*
 * Handles the menu screen's entries by index: 0 finishes the screen, and every other index builds
 * one intent that is then started. That intent opens the about screen, a share chooser with the
 * share text, a mail draft to the contact address, or the privacy or terms page in a browser.
 */
package app.ui.main

import android.content.Intent
import android.net.Uri
import android.view.View
import com.midadex.bytes.R
import com.midadex.bytes.ui.AboutActivity
import com.midadex.bytes.ui.TabActivity

// index: 0 back, 1 about, 2 share, 3 contact mail, 4 privacy, 5 terms.
class TabClickListener(val activity: TabActivity, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val intent = when (index) {
            // Returning here skips startActivity; any index above 4 opens the terms page.
            0 -> return activity.finish()
            1 -> Intent(activity, AboutActivity::class.java)
            2 -> Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text)), null)
            3 -> Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + activity.getString(R.string.contact_mail)))
            4 -> Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_url)))
            else -> Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.terms_url)))
        }
        activity.startActivity(intent)
    }
}
