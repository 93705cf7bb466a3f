/*
 * Sends Firebase Analytics events, either bare or with status, message and elapsed-time
 * parameters, through one FirebaseAnalytics instance created on first use. Both logging methods
 * read the lazy property, so the first call builds the instance from the default FirebaseApp's
 * context and stores it in AnalyticsHolder.
 */
package com.midadex.bytes.util

import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import analytics.EventParamsBuilder
import analytics.AnalyticsHolder

object FireBaseEventUtils {
    @JvmStatic
    fun logEvent(key: String) {
        firebaseAnalytics.logEvent(key, null)
    }

    @JvmStatic
    fun logStatusEvent(key: String, status: String?, start: Long, msg: String) {
        val params = EventParamsBuilder(7, null)
        params.param("status", status)
        params.param("msg", msg)
        // Elapsed milliseconds since the caller's start stamp, e.g. start 1000 and now 1750 gives
        // 750.
        params.bundle.putLong("time", System.currentTimeMillis() - start)
        firebaseAnalytics.logEvent(key, params.bundle)
    }

    /**
     * 默认FirebaseAnalytics实例
     */
    @JvmStatic
    val firebaseAnalytics: FirebaseAnalytics by lazy {
        if (AnalyticsHolder.analytics == null) {
            // Checked again under the shared lock so concurrent first callers create only one
            // instance.
            synchronized(AnalyticsHolder.lock) {
                if (AnalyticsHolder.analytics == null) {
                    AnalyticsHolder.analytics =
                        FirebaseAnalytics.getInstance(FirebaseApp.getInstance().applicationContext)
                }
            }
        }
        AnalyticsHolder.analytics!!
    }
}
