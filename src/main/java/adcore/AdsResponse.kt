package adcore

import com.applovin.mediation.ads.MaxInterstitialAd

/** One loaded ad: [response] is the network's ad object. */
abstract class AdsResponse {
    var time: Long = 0
    var response: Any? = null
    var weight: Int = 0
    var floatValue: Double = 0.0
    var key: String = ""

    /** True while the ad object is there and can still be shown. */
    open fun isAvailable(): Boolean {
        // With no ad object there is nothing to show.
        val ad = response ?: return false
        // A non-MAX ad counts as available whenever present; a MAX interstitial only while
        // isReady.
        return ad !is MaxInterstitialAd || ad.isReady
    }

    abstract fun onLoaded(any: Any)
    abstract fun onFailed(string: String)
}
