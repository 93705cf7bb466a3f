/*
 * Shows the policy text in a scrollable view, with the main button and the close control both
 * handled by ActivityClickListener and told apart by index 0 or 1.
 */
package com.midadex.bytes.ui

import android.text.method.ScrollingMovementMethod
import databinding.PolicySelectActivityBinding
import base.BaseActivity
import app.ui.main.ActivityClickListener

class PolicySelectActivity : BaseActivity<PolicySelectActivityBinding>() {

    companion object {
        const val defaultIndex = 0
    }

    override fun createBinding() = PolicySelectActivityBinding.inflate(layoutInflater)

    override fun init() {
        binding.button.setOnClickListener(ActivityClickListener(this@PolicySelectActivity, 0))
        binding.content.movementMethod = ScrollingMovementMethod()
        binding.close.setOnClickListener(ActivityClickListener(this@PolicySelectActivity, 1))
    }
}
