package maxads

import adcore.AdsResponse
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxInterstitialAd

/** Feeds MAX load results into [response]; [onDismissed] runs once when a shown ad closes or fails to show. */
class MaxInterstitialListener(
    val response: AdsResponse,
    val ad: MaxInterstitialAd,
    var onDismissed: (() -> Unit)? = null,
) : MaxAdListener {
    /**
     * Passes the interstitial held here, not the MaxAd given to the callback.
     */
    override fun onAdLoaded(ad: MaxAd) = response.onLoaded(this.ad)
    override fun onAdLoadFailed(adUnitId: String, error: MaxError) = response.onFailed(error.message)
    override fun onAdDisplayed(ad: MaxAd) {}
    override fun onAdHidden(ad: MaxAd) = dismissed()
    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) = dismissed()

    /**
     * Reads and clears the callback before calling it, so a hide after a display failure, or a
     * second hide, runs nothing.
     */
    private fun dismissed() {
        val done = onDismissed
        onDismissed = null
        done?.invoke()
    }
}
