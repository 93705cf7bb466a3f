/*
 * Runs the splash screen: while the stored "open" flag is still true, it forwards to
 * PolicySelectActivity and closes; otherwise it loads the "start" ad and shows it when a
 * configured timer runs out or when the animation ends. The timer runs in lifecycleScope, which
 * skipAnimation cancels. If skipAnimation fails, it leaves a repeat count that init then applies
 * to the animation instead of starting the timer.
 */
package com.midadex.bytes.ui

import android.animation.Animator
import android.content.Intent
import androidx.lifecycle.lifecycleScope
import com.midadex.bytes.ads.AdsManger
import com.midadex.bytes.data.AppDataTool
import databinding.OpenActivityBinding
import com.midadex.bytes.util.LocalData
import base.BaseActivity
import callback.Skippable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OpenActivity: BaseActivity<OpenActivityBinding>(), Skippable {

    // Stays -1 unless skipping failed; then used as the animation's repeat count
    private var repeatCount = -1
    companion object {
        const val defaultIndex = 0
    }

    override fun createBinding() = OpenActivityBinding.inflate(layoutInflater)

    override fun init() {
        // LocalData.get defaults to true, so with no stored value the policy screen is shown.
        if (LocalData.get("open", true)) {
            startActivity(Intent(this@OpenActivity, PolicySelectActivity::class.java))
            skipAnimation()
            finish()
        } else {
            AdsManger.load(this@OpenActivity, "start")
            AdsManger.prepare("", this@OpenActivity)
            try {
                if (repeatCount == -1) {
                    // Shows the start ad once the configured delay (in seconds) has passed
                    lifecycleScope.launch {
                        withContext(Dispatchers.IO) {
                            // With no AppDataTool data the wait is 10 seconds; a firstTime of 3
                            // gives delay(3000).
                            val count = AppDataTool.get()?.firstTime ?: 10
                            delay(count * 1000L)
                            withContext(Dispatchers.Main) {
                                AdsManger.showAd("start", this@OpenActivity)
                            }
                        }
                    }

                } else {
                    binding.anim.repeatCount = repeatCount
                }

                binding.anim.addAnimatorListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    // The animation's end also calls showAd for the "start" placement, so both the
                    // timer and this callback reach the same call.
                    override fun onAnimationEnd(animation: Animator) {
                        AdsManger.showAd("start", this@OpenActivity)
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }

                })
            } catch (e: Exception) {

            }
        }
    }

    // Back is ignored on this screen
    override fun onBackPressed() {

    }

    override fun skipAnimation() {
        try {
            // Cancelling stops the pending ad timer, and a repeatCount of 0 leaves the animation
            // no further repeats.
            lifecycleScope.cancel()
            binding.anim.repeatCount = 0
        } catch (e: Exception) {
            repeatCount = 2
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        AdsManger.load(null, "start")
    }
}
