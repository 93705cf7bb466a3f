package com.midadex.bytes.ads

import adcore.AdsCallback
import android.app.Activity
import android.content.Intent
import callback.Skippable
import com.applovin.mediation.ads.MaxInterstitialAd
import com.midadex.bytes.data.AppDataTool
import com.midadex.bytes.ui.MainActivity
import com.midadex.bytes.ui.SuccessActivity
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import maxads.MaxInterstitialListener

/** Ad places by key ("start": splash, "finish": after connecting), one AdsRequest each. */
object AdsManger {
    /**
     * One AdsRequest per key, created on first use and kept for the app's life.
     */
    private val requests = HashMap<String, AdsRequest>()
    private val scope = MainScope()

    // The splash goes on to MainActivity once, though both its timer and its animation end ask.
    private var startDone = false

    private fun request(key: String) = requests.getOrPut(key) { AdsRequest() }

    /** Loads the ad for [key]; a null activity (the splash closing) only lets go of its callback. */
    fun load(activity: Activity?, key: String) {
        val request = request(key)
        if (activity == null) {
            request.completion = null
            return
        }
        // A new splash load re-arms the once-only move on to MainActivity.
        if (key == "start") startDone = false
        // With no config or no matching adKey, parent is null.
        request.parent = AppDataTool.get()?.adParents?.firstOrNull { it.adKey == key }
        request.ready = true
        // Runs on the main thread through MainScope; load returns without waiting.
        scope.launch { request.request(activity) }
    }

    /** Once the "start" ad has loaded, the splash skips the rest of its animation. */
    fun prepare(tag: String, skippable: Skippable) {
        val request = request("start")
        // Replaces any earlier completion; a null-activity load clears it so a closed splash is
        // not called back.
        request.completion = AdsCallback {
            if (request.loadedAd?.isAvailable() == true) skippable.skipAnimation()
        }
    }

    /** Shows the ad for [key] if one is loaded, then goes on to the next screen. */
    fun showAd(key: String, activity: Activity) {
        if (key == "start") {
            // The second caller does nothing.
            if (startDone) return
            startDone = true
        }
        val next = {
            if (key == "start") {
                activity.startActivity(Intent(activity, MainActivity::class.java))
                activity.finish()
            } else if (key == "finish") {
                activity.startActivity(Intent(activity, SuccessActivity::class.java))
            }
        }
        // With no ad to show, the next screen opens at once; otherwise only after the ad is
        // dismissed.
        if (!display(key, activity, next)) next()
    }

    /** Shows a loaded ad for [key] only; returns whether it did. */
    fun show(key: String, activity: Activity): Boolean = display(key, activity, null)

    private fun display(key: String, activity: Activity, onDismissed: (() -> Unit)?): Boolean {
        val request = requests[key] ?: return false
        val loaded = request.loadedAd
        // Only MAX interstitials are shown; any other ad object counts as nothing loaded.
        val ad = loaded?.response as? MaxInterstitialAd
        if (ad == null || !loaded.isAvailable()) return false
        request.loadedAd = null // shown ads are used up
        ad.setListener(MaxInterstitialListener(loaded, ad, onDismissed))
        ad.showAd()
        // Only "finish" reloads at once; "start" loads again only from the next splash.
        if (key == "finish") load(activity, key) // ready for the next connect or disconnect
        return true
    }
}
