// Stands in for AppLovin MAX's MaxInterstitialAd (an ad network, not served): no network, no real ads.
// Load rule: a unit id that is empty or ends in "fail" fails to load, any other loads. As in the
// real SDK, results reach the listener posted to the main looper; a shown ad is used up.
package com.applovin.mediation.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError

/**
 * The activity goes unused; the real SDK shows its ad over it.
 */
class MaxInterstitialAd(override val adUnitId: String, activity: Activity) : MaxAd {
    private val main = Handler(Looper.getMainLooper())
    private var listener: MaxAdListener? = null

    var isReady = false
        private set

    fun setListener(listener: MaxAdListener?) {
        this.listener = listener
    }

    fun loadAd() {
        main.post {
            if (adUnitId.isEmpty() || adUnitId.endsWith("fail")) {
                listener?.onAdLoadFailed(adUnitId, MaxError(204, "No fill"))
            } else {
                isReady = true
                listener?.onAdLoaded(this)
            }
        }
    }

    fun showAd() {
        if (!isReady) {
            main.post { listener?.onAdDisplayFailed(this, MaxError(-23, "Ad not ready")) }
            return
        }
        isReady = false
        main.post { listener?.onAdDisplayed(this) }
        main.post { listener?.onAdHidden(this) }
    }
}
