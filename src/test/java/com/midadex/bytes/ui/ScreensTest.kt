/*
 * Robolectric tests that open each screen through Host, click or touch its views, and check the
 * LocalData flags, the texts shown and the intents started. Host.start in the @Before step creates
 * the manifest's services and starts the stub servers once per JVM. Host.finish in the @After step
 * destroys every activity a test opened, so no screen carries over into the next test. Each
 * started intent is read and removed from the shadow queue in click order.
 */
package com.midadex.bytes.ui

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import app.ui.main.MainActivityObserver
import com.midadex.bytes.R
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.util.LocalData
import com.midadex.vpncore.base.VPN.VPNState
import host.Host
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Builds the activity through setup, records it so that end() destroys it, and runs Host.idle
     * so that work posted during creation has finished before the test reads the views.
     */
    private fun <T : Activity> open(c: Class<T>): T = Host.open(c)
    @After fun end() = Host.finish()
    /**
     * Removes and returns the oldest intent started from the activity that has not yet been read,
     * or null if there is none, so each call checks exactly one click.
     */
    private fun next(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Before
    fun start() = Host.start()

    @Test
    fun firstLaunchPolicy() {
        // LocalData["open", true] defaults to true, so the later false proves the button wrote
        // false and did not merely leave the key unset.
        LocalData.put("open", true)
        // Host.launch keeps following started activities until none is left, so the cast holds
        // only if the launcher chain stops on PolicySelectActivity.
        val policy = Host.launch() as PolicySelectActivity
        policy.binding.button.performClick()
        assertFalse(LocalData["open", true])
        assertTrue(policy.isFinishing)
        // Host.follow idles and then builds the activity from the intent that the policy button
        // started.
        assertTrue(Host.follow() is MainActivity)
        val again = open(PolicySelectActivity::class.java)
        again.binding.close.performClick()
        assertTrue(again.isFinishing)
    }

    @Test
    fun mainScreenServerAndGuide() {
        // The guide flag is set and the saved server name is cleared, so the server shown comes
        // from the data that requestData loads; the asserts expect item us-1, shown as United
        // States.
        LocalData.put("guide", true)
        LocalData.put("netName", "")
        runBlocking { VpDataTool.requestData() }
        val main = open(MainActivity::class.java)
        val b = main.binding
        assertEquals("us-1", main.model.netItem?.name)
        assertEquals("United States", b.serverName.text.toString())
        assertEquals(ImageView.ScaleType.FIT_XY, b.countryFlag.scaleType)
        // While the guide overlay is up, the connect switch is disabled and cannot be tapped.
        assertTrue(b.guideBg.isShown && b.hand.isShown && !b.connectSwitch.isEnabled)
        b.guideBg.performClick()
        // A single tap on the guide background hides all three guide views.
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(b.guideBg, b.guideIcon, b.hand).map { it.visibility })
        assertTrue(b.connectSwitch.isEnabled && b.connectSwitch.isClickable)
        // The guide shows once only.
        val again = open(MainActivity::class.java).binding
        assertTrue(!again.guideBg.isShown && again.connectSwitch.isEnabled)
    }

    @Test
    fun tabScreen() {
        val tab = open(TabActivity::class.java)
        val b = tab.binding
        // Only the suffix is compared, so any prefix text before the version string passes.
        assertTrue(b.version.text.endsWith("1.0.0"))
        b.about.performClick()
        assertEquals(AboutActivity::class.java.name, next(tab)?.component?.className)
        b.share.performClick()
        val chooser = next(tab)!!
        // The chooser carries the actual send intent in EXTRA_INTENT, so its action and text are
        // read from there.
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, tab.getString(R.string.share_text)),
            listOf(chooser.action, share.action, share.getStringExtra(Intent.EXTRA_TEXT)))
        // Each link is checked as "action data": for example, the contact row must give
        // android.intent.action.SENDTO followed by mailto: and the contact_mail string.
        for ((v, want) in listOf(b.contact to Intent.ACTION_SENDTO + " mailto:" + tab.getString(R.string.contact_mail),
            b.privacy to Intent.ACTION_VIEW + " " + tab.getString(R.string.privacy_url),
            b.term to Intent.ACTION_VIEW + " " + tab.getString(R.string.terms_url))) {
            v.performClick()
            assertEquals(want, next(tab)!!.let { it.action + " " + it.dataString })
        }
        b.back.performClick()
        assertTrue(tab.isFinishing)
    }

    @Test
    fun aboutScreen() {
        val about = open(AboutActivity::class.java)
        val want = listOf(R.string.about_title1, R.string.about_text1, R.string.about_title2, R.string.about_text2,
            R.string.about_title3, R.string.about_text3).map { about.getString(it) }
        // Host.texts walks only the views that are shown, depth first, and drops blank texts, so
        // this list must match the visible rows in order.
        assertEquals(want, Host.texts(about.binding.recyclerView))
    }

    @Test
    fun ratingStarsOnce() {
        LocalData.put("star", true)
        val bar = open(SuccessActivity::class.java).binding.also { assertTrue(it.star.isShown) }.starBar
        // The flag is still true after ACTION_DOWN, which shows that only the finished touch
        // (ACTION_UP) records the rating.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        assertTrue(LocalData["star", true])
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertFalse(LocalData["star", true])
        // A fresh SuccessActivity reads the cleared flag and hides the star prompt.
        assertEquals(View.GONE, open(SuccessActivity::class.java).binding.star.visibility)
    }

    @Test
    fun observerStatesAndSkipOnce() {
        runBlocking { VpDataTool.requestData() }
        VpDataTool.netItem.value = VpDataTool.getNet("Japan", true) // a kept choice: opening does not connect
        val main = open(MainActivity::class.java)
        val b = main.binding
        val observer = MainActivityObserver(main, 1)
        // Each state change made by code flips the switch once, skipped by the checked listener.
        observer.onChanged(VPNState.CONNECTING)
        assertEquals("Connecting...", b.statusText.text.toString())
        // In the connecting state the switch is on, the animation job is running and the server
        // picker is disabled.
        assertTrue(b.connectSwitch.isChecked && !main.granted && main.animationJob!!.isActive && !b.serverLayout.isEnabled)
        observer.onChanged(VPNState.CONNECTED)
        assertEquals("Connected", b.statusText.text.toString())
        assertFalse(main.animationJob!!.isActive)
        assertNull(next(main)) // the finish ad first
        // Host.idle runs the main looper's posted work; only after that has SuccessActivity been
        // started.
        Host.idle()
        assertEquals(SuccessActivity::class.java.name, next(main)?.component?.className)
        // A failure opens FailedActivity at once, with no idle in between.
        observer.onChanged(VPNState.CONNECT_FAIL)
        assertEquals(FailedActivity::class.java.name, next(main)?.component?.className)
        assertTrue(!b.connectSwitch.isChecked && !main.granted && b.serverLayout.isEnabled)
        // The state is set on the model directly, not through the observer.
        main.model.vpnState.value = VPNState.NOT_CONNECTED
        assertEquals("Connect", b.statusText.text.toString())
        Host.idle()
        // No activity is started after idling, and the state stays NOT_CONNECTED, so setting it
        // does not trigger a new attempt.
        assertNull(next(main))
        assertEquals(VPNState.NOT_CONNECTED, main.model.vpnState.value)
    }
}
