/*
 * Robolectric tests of ads and analytics: the splash screen with and without a start ad, the
 * finish placement in front of the success screen, the event-logging helper, and how AdsRequest
 * walks the weighted children of an ad parent. Each test ends with Host.finish().
 */
package com.midadex.bytes.ads

import adcore.AdsCallback
import android.app.Activity
import android.os.Looper
import com.applovin.mediation.ads.MaxInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.midadex.bytes.data.AdChild
import com.midadex.bytes.data.AdParent
import com.midadex.bytes.data.AppDataTool
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.ui.MainActivity
import com.midadex.bytes.ui.OpenActivity
import com.midadex.bytes.ui.SuccessActivity
import com.midadex.bytes.util.FireBaseEventUtils
import com.midadex.bytes.util.LocalData
import com.midadex.vpncore.base.VPN
import host.Host
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import monitor.VpnMonitor
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsTest {
    @After fun end() = Host.finish()
    /**
     * A bare activity on which to show ads and run requests.
     */
    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Each call consumes one started activity, so a second call that returns null shows that only
     * one was started.
     */
    private fun next(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className

    /** Runs a splash until it goes on (the clock moves, so the animation can end): where to, and whether it skipped. */
    private fun splash(): List<Any?> {
        val c = Robolectric.buildActivity(OpenActivity::class.java).setup()
        val a = c.get()
        // Each poll advances the main clock 100 ms so delayed steps and the animation can run
        // until the splash finishes.
        assertTrue(Host.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); a.isFinishing })
        // The first pop is the destination and the second must be null; the third value reads
        // whether the splash's lifecycle Job was cancelled.
        val started = listOf(next(a), next(a), a.lifecycleScope.coroutineContext[Job]!!.isCancelled)
        // Destroying comes after the read, since destroy cancels that Job in every case.
        c.destroy()
        return started
    }

    @Test
    fun splashShowsStartAdOnceThenMain() {
        Host.start()
        LocalData.put("open", false)
        // Clearing both the cached config and its stored copy leaves the splash with no ad to
        // show.
        AppDataTool::class.java.getDeclaredField("data").apply { isAccessible = true }.set(AppDataTool, null)
        LocalData.put("appData", "")
        assertEquals(listOf(MainActivity::class.java.name, null, false), splash()) // no config: no ad, at once
        // With the config fetched, the splash can load and show the start ad.
        runBlocking { AppDataTool.fetch() }
        assertEquals(listOf(MainActivity::class.java.name, null, true), splash())
        assertFalse(AdsManger.show("start", activity())) // the loaded ad was shown and used up
    }

    @Test
    fun finishPlace() {
        Host.start()
        VpnMonitor.publish(VPN.VPNState.NOT_CONNECTED)
        runBlocking { VpDataTool.requestData() }
        VpDataTool.netItem.value = VpDataTool.getNet("Japan", true) // a kept choice: opening does not connect
        val a = Host.open(MainActivity::class.java) // the main screen loads the place
        // The finish ad is loaded, so it is shown and no screen starts yet.
        AdsManger.showAd("finish", a)
        assertNull(next(a)) // the ad first
        AdsManger.showAd("finish", a) // the next one is not loaded yet: at once
        assertEquals(SuccessActivity::class.java.name, next(a))
        Host.idle()
        // After idling, the first showAd call starts the success screen as well.
        assertEquals(SuccessActivity::class.java.name, next(a))
        assertTrue(AdsManger.show("finish", a)) // loaded again after showing
        Host.idle()
        assertNull(next(a)) // show only shows
    }

    @Test
    fun analytics() {
        Host.start()
        FirebaseAnalytics.events.clear()
        FireBaseEventUtils.logEvent("MainPage")
        // The start time is 1500 ms back, so the logged duration must be at least 1500 and, with
        // slack, at most 6500.
        FireBaseEventUtils.logStatusEvent("connect_info", "fail", System.currentTimeMillis() - 1500, "timeout")
        assertEquals("MainPage" to null, FirebaseAnalytics.events[0])
        val (name, b) = FirebaseAnalytics.events[1]
        assertEquals(listOf("connect_info", "fail", "timeout"), listOf(name, b!!.getString("status"), b.getString("msg")))
        assertTrue(b.getLong("time") in 1500..6500)
    }

    @Test
    fun requestBranches() {
        Host.start()
        val a = activity()
        var done = 0
        // Each run gives the request a counting completion, marks it ready, launches request on
        // the main scope and idles, then returns the request for later checks.
        fun run(r: AdsRequest) = r.apply { completion = AdsCallback { done++ }; ready = true; MainScope().launch { request(a) }; Host.idle() }
        run(AdsRequest())
        run(AdsRequest().apply { parent = AdParent("p", false, listOf(AdChild("x", 1, 0.0, "int"))) })
        assertEquals(2, done) // missing or disabled parent: at once
        // Weight w with float value w / 10, so child b has 5 and 0.5.
        fun child(id: String, w: Int) = AdChild(id, w, w / 10.0, "int")
        val r = run(AdsRequest().apply { parent = AdParent("p", true, listOf(child("a", 1), child("c-fail", 9), child("b", 5))) })
        assertTrue(Host.waitFor { done == 3 })
        // loadedAd keeps the weight and float value of the child that loaded, and the key of the
        // parent.
        assertEquals(listOf(5, 0.5, "p"), r.loadedAd!!.run { listOf(weight, floatValue, key) }) // 9 failed, then 5
        run(r)
        assertEquals(4, done) // already available
        assertTrue(r.loadedAd!!.isAvailable())
        val ad = r.loadedAd!!.response as MaxInterstitialAd
        ad.showAd()
        assertFalse(r.loadedAd!!.isAvailable()) // used up
        // Cleared so that the failure event is the first one recorded.
        FirebaseAnalytics.events.clear()
        val f = run(AdsRequest().apply { parent = AdParent("p", true, listOf(child("a-fail", 1), child("b-fail", 2))) })
        assertTrue(Host.waitFor { done == 5 })
        // When every child fails, loading ends with no ad kept and one fail event carrying the
        // error message.
        assertFalse(f.loading)
        assertNull(f.loadedAd)
        assertEquals(listOf("fail", "No fill"), FirebaseAnalytics.events[0].second!!.run { listOf(getString("status"), getString("msg")) })
        run(AdsRequest().apply { parent = AdParent("p", true, listOf()) })
        assertEquals(6, done) // enabled with no children: at once
    }
}
