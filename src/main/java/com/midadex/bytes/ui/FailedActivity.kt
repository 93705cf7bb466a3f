/*
 * Shows a failure screen whose only interaction is a back button; the binding is built by hand
 * from activity_failed, and init wires the back button.
 */
package com.midadex.bytes.ui

import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import base.BaseActivity
import com.midadex.bytes.R
import databinding.FailedBinding
import listener.BackClickListener

class FailedActivity : BaseActivity<FailedBinding>(true) {

    /**
     * This checks back and then icon; missingId names whichever is not found first in the thrown
     * exception.
     */
    override fun createBinding(): FailedBinding {
        val view = layoutInflater.inflate(R.layout.activity_failed, null, false)
        var missingId = R.id.back
        val back = view.findViewById<ImageView>(R.id.back)
        if (back != null) {
            missingId = R.id.icon
            val icon = view.findViewById<ImageView>(R.id.icon)
            if (icon != null) {
                return FailedBinding(view as ConstraintLayout, back, icon)
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun init() {
        binding.back.setOnClickListener(BackClickListener(this@FailedActivity))
    }
}
