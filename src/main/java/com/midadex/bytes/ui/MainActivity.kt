/*
 * Runs the main screen. It builds its binding by hand, then in init obtains MainViewModel, sends
 * clicks on several views to MainClickListener with an index per view, and passes
 * VpDataTool.netItem and the model's vpnState to MainActivityObserver. The connect switch reports
 * to MainCheckedListener, and a result returned to this activity either calls touchConnect or
 * unchecks the switch. On first launch a guide overlay is shown with the switch disabled. Four
 * point images are animated by a coroutine held in animationJob, which setPointImages cancels
 * before painting a fixed state.
 */
package com.midadex.bytes.ui

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import base.BaseActivity
import com.midadex.bytes.R
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.util.FireBaseEventUtils
import com.midadex.bytes.util.LocalData
import com.midadex.bytes.viewmodel.MainViewModel
import databinding.MainBinding
import guide.GuideHideRunnable
import kotlinx.coroutines.*
import app.ui.main.MainActivityObserver
import main.MainCheckedListener
import main.MainClickListener

class MainActivity : BaseActivity<MainBinding>() {

    /**
     * startPoint sets this and setPointImages cancels it; it stays null until the first animation
     * starts.
     */
    var animationJob: Job? = null
    var granted = false
    var skipResultPage = false
    /**
     * This is assigned in init, and onActivityResult and onStop use it, so both rely on init
     * having run first.
     */
    lateinit var model: MainViewModel

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) model.touchConnect(this)
        // granted is set before the switch is unchecked because setting isChecked calls the
        // checked-change listener at once, so that listener already sees granted as true for this
        // change.
        if (resultCode != RESULT_OK && binding.connectSwitch.isChecked) {
            granted = true
            binding.connectSwitch.isChecked = false
        }
    }

    /**
     * Looks up fifteen views in a fixed order and moves missingId forward before each lookup, so
     * the thrown exception names the first one missing, such as name when every view before it was
     * found.
     */
    override fun createBinding(): MainBinding {
        val view = layoutInflater.inflate(R.layout.activity_main, null, false)
        var missingId = R.id.connect
        val connect = view.findViewById<TextView>(R.id.connect)
        if (connect != null) {
            missingId = R.id.guideBg
            val guideBg = view.findViewById<FrameLayout>(R.id.guideBg)
            if (guideBg != null) {
                missingId = R.id.guideIcon
                val guideIcon = view.findViewById<ImageView>(R.id.guideIcon)
                if (guideIcon != null) {
                    missingId = R.id.hand
                    val hand = view.findViewById<ImageView>(R.id.hand)
                    if (hand != null) {
                        missingId = R.id.mainConnect
                        val mainConnect = view.findViewById<Switch>(R.id.mainConnect)
                        if (mainConnect != null) {
                            missingId = R.id.name
                            val name = view.findViewById<TextView>(R.id.name)
                            if (name != null) {
                                missingId = R.id.next
                                val next = view.findViewById<ImageView>(R.id.next)
                                if (next != null) {
                                    missingId = R.id.point1
                                    val point1 = view.findViewById<ImageView>(R.id.point1)
                                    if (point1 != null) {
                                        missingId = R.id.point2
                                        val point2 = view.findViewById<ImageView>(R.id.point2)
                                        if (point2 != null) {
                                            missingId = R.id.point3
                                            val point3 = view.findViewById<ImageView>(R.id.point3)
                                            if (point3 != null) {
                                                missingId = R.id.point4
                                                val point4 = view.findViewById<ImageView>(R.id.point4)
                                                if (point4 != null) {
                                                    missingId = R.id.robot
                                                    val robot = view.findViewById<ImageView>(R.id.robot)
                                                    if (robot != null) {
                                                        missingId = R.id.server
                                                        val server = view.findViewById<ImageView>(R.id.server)
                                                        if (server != null) {
                                                            missingId = R.id.server_icon
                                                            val serverIcon = view.findViewById<ImageView>(R.id.server_icon)
                                                            if (serverIcon != null) {
                                                                missingId = R.id.tab
                                                                val tab = view.findViewById<ImageView>(R.id.tab)
                                                                if (tab != null) {
                                                                    return MainBinding(
                                                                        view as ConstraintLayout,
                                                                        connect, guideBg, guideIcon, hand, mainConnect, name, next,
                                                                        point1, point2, point3, point4, robot, server, serverIcon, tab
                                                                    )
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        val resourceName = view.resources.getResourceName(missingId)
        throw NullPointerException("Missing required view with ID: " + resourceName)
    }

    override fun init() {
        FireBaseEventUtils.logEvent("MainPage")
        model = ViewModelProvider(this).get(MainViewModel::class.java)
        // Each click listener gets its own index, 0 to 4 across tab, serverLayout, robot,
        // statusText and guideBg; MainActivityObserver likewise gets 0 for netItem and 1 for
        // vpnState.
        binding.tab.setOnClickListener(MainClickListener(this@MainActivity, 0))
        binding.serverLayout.setOnClickListener(MainClickListener(this@MainActivity, 1))
        VpDataTool.netItem.observe(this@MainActivity, MainActivityObserver(this@MainActivity, 0))
        model.vpnState.observe(this@MainActivity, MainActivityObserver(this@MainActivity, 1))
        binding.robot.setOnClickListener(MainClickListener(this@MainActivity, 2))
        binding.statusText.setOnClickListener(MainClickListener(this@MainActivity, 3))
        binding.guideBg.setOnClickListener(MainClickListener(this@MainActivity, 4))
        binding.connectSwitch.setOnCheckedChangeListener(MainCheckedListener(this@MainActivity))
        // The guide flag defaults to true and is written as false before the guide is shown, so
        // later runs of init skip the overlay.
        if (LocalData.get("guide", true)) {
            FireBaseEventUtils.logEvent("Guide_b")
            LocalData.put("guide", false)
            // Posting puts GuideHideRunnable on the view's queue, so it runs later on the UI
            // thread, not during init.
            binding.guideIcon.post(GuideHideRunnable(binding))
            binding.connectSwitch.isEnabled = false
            binding.connectSwitch.isClickable = false
            binding.hand.visibility = View.VISIBLE
            binding.guideIcon.visibility = View.VISIBLE
            binding.guideBg.visibility = View.VISIBLE
        }
    }

    override fun onStop() {
        super.onStop()
        // This is called on every stop, including when onBackPressed sends the task to the back.
        model.clickBack()
    }

    override fun onBackPressed() {
        // Moves the task to the background instead of finishing, so the activity and its model
        // survive the Back button.
        moveTaskToBack(true)
    }

    fun setPointImages(running: Boolean) {
        // Cancelling first keeps startPoint's loop from overwriting the fixed images set below.
        animationJob?.cancel()
        val points = listOf(binding.point1, binding.point2, binding.point3, binding.point4)
        points.forEach {
            it.setImageResource(if (running) R.mipmap.point2 else R.mipmap.point1)
        }
    }

    /**
     * Starts animationJob, which changes one point every 250 ms and never ends. Only cancelling it
     * stops it, since delay is a cancellation point.
     */
    fun startPoint() {
        // firstImage picks the image for the current sweep and flips after the fourth point, so
        // index 0 to 3 paint point1, index 4 to 7 paint point2, and so on.
        var firstImage = true
        val list = listOf(binding.point1, binding.point2, binding.point3, binding.point4)
        var index = 0
        animationJob = lifecycleScope.launch {
            while (true) {
                // i cycles 0, 1, 2, 3 over the four points in list order.
                val i = index % 4

                val img: Int
                if (firstImage) {
                    img = R.mipmap.point1
                } else {
                    img = R.mipmap.point2
                }
                // img is chosen before the flip, so point4 still gets this sweep's image.
                if (i == 3) {
                    firstImage = !firstImage
                }
                // The delay comes before painting, so the first point changes 250 ms after launch
                // and a full sweep of four points takes one second.
                delay(250)
                withContext(Dispatchers.Main) {
                    list[i].setImageResource(img)
                }
                index++
            }
        }
    }
}
