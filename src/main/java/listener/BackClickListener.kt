package listener

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView

// target is an Activity, or a row holder whose activity is finished.
class BackClickListener(val target: Any) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any other target type is ignored. A holder's itemView context must be an Activity or the
        // cast throws.
        when (target) {
            is Activity -> target.finish()
            is RecyclerView.ViewHolder -> (target.itemView.context as Activity).finish()
        }
    }
}
