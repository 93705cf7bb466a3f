/*
 * Loads one interstitial ad for an ad slot by trying the slot's children one at a time, highest
 * weight first, and stores the first success in loadedAd. request suspends until ready is true,
 * then completes at once if the slot is off, empty or already holds an available ad. While a load
 * chain runs, loading is true and repeat requests return without calling completion. Each failure
 * starts the next child, and the chain ends in one completion call on success or when the catch is
 * reached.
 */
package com.midadex.bytes.ads

import adcore.AdsCallback
import adcore.AdsResponse
import android.app.Activity
import android.util.Log
import com.applovin.mediation.ads.MaxInterstitialAd
import com.midadex.bytes.data.AdChild
import com.midadex.bytes.data.AdParent
import com.midadex.bytes.util.FireBaseEventUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import maxads.MaxInterstitialListener

class AdsRequest {

    var parent: AdParent? = null
    var completion: AdsCallback? = null

    var loadedAd: AdsResponse? = null
    var loading: Boolean = false

    var ready = false

    /**
     * Polls every 100 ms, so the caller stays suspended until ready becomes true.
     */
    suspend fun request(activity: Activity) {
        while (true) {
            if (!ready) {
                delay(100)
                continue
            } else break
        }

        val adParent = parent
        if (adParent == null || !adParent.state) {
            completion?.onComplete()
            return
        }

        val childs = parent?.adChilds
        if (childs != null) {
            val showing = loadedAd?.isAvailable() == true

            // Returning while loading skips completion, because the running chain calls it when it
            // ends.
            if (showing) {
                //已有广告
                completion?.onComplete()
                return
            } else if (loading) {
                //正在加载中
                return
            }

            if (childs.isNotEmpty()) {
                // Weights 5, 9, 1 give the order 9, 5, 1.
                val list = ArrayList(childs.sortedWith(WeightComparator()))
                // Set before loading starts so overlapping requests return early.
                loading = true
                loadChildAt(activity, list, 0)
            } else {
                completion?.onComplete()
            }
        } else {
            completion?.onComplete()
            Log.e("AdsRequest", "request:广告位数据异常 ")
        }
    }

    private class WeightComparator : java.util.Comparator<AdChild> {
        override fun compare(o1: AdChild, o2: AdChild): Int {
            return compareValues(o2.weigth, o1.weigth)
        }
    }

    /**
     * Tries list[index]; an index past the end makes list[index] throw, which the catch turns into
     * the final completion.
     */
    suspend fun loadChildAt(activity: Activity, list: List<AdChild>, index: Int) {
        try {
            val child = list[index]
            val start = System.currentTimeMillis()
            val listener = object : AdsResponse() {

                override fun onLoaded(any: Any) {
                    this.time = System.currentTimeMillis()
                    this.response = any

                    this.weight = child.weigth
                    this.floatValue = child.float
                    // The key falls back to an empty string when parent is null.
                    key = parent?.adKey ?: ""

                    loadedAd = this
                    loading = false
                    completion?.onComplete()

                    FireBaseEventUtils.logStatusEvent("Ads_load", "success", start, "success")
                }

                override fun onFailed(string: String) {
                    // Each failure retries with the next child on a new IO coroutine instead of
                    // the caller's scope.
                    CoroutineScope(Dispatchers.IO).launch {
                        loadChildAt(activity, list, index + 1)
                    }

                    FireBaseEventUtils.logStatusEvent("Ads_load", "fail", start, string)
                }
            }

            withContext(Dispatchers.Main) {
                val format = child.format
                // Only "int" reaches a loader; "admob_int" and other formats hit the throw and end
                // the chain.
                val adsFormat = when {
                    format == "admob_int" -> AdsFormat.ADMOB
                    format == "int" -> AdsFormat.MAX_INT
                    else -> AdsFormat.OTHER
                }

                when (adsFormat) {
                    AdsFormat.MAX_INT -> {
                        val ad = MaxInterstitialAd(child.adUnitId, activity)
                        ad.setListener(MaxInterstitialListener(listener, ad))
                        ad.loadAd()
                    }
                    else -> throw Exception("error format")
                }
            }
        } catch (e: Exception) {
            // No ad is stored here, so completion fires with loadedAd unchanged.
            this.loading = false
            this.completion?.onComplete()
        }
    }
}
