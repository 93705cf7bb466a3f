package app.ui.main

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.midadex.bytes.ui.SuccessActivity
import com.midadex.bytes.util.LocalData

// On release the rating is remembered ("star" = false hides the stars from the next visit on);
// the touch itself is left to the bar.
class StarTouchListener(val activity: SuccessActivity) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            // Written on every release, even when the rating did not change.
            MotionEvent.ACTION_UP -> LocalData.put("star", false)
        }
        // False, so the RatingBar still handles the touch and updates its rating.
        return false
    }
}
