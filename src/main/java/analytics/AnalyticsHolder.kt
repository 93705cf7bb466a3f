package analytics

import com.google.firebase.analytics.FirebaseAnalytics

/** The shared FirebaseAnalytics instance, created once under [lock]. */
object AnalyticsHolder {
    /**
     * Volatile so that a reader outside the lock sees the instance once it is set.
     */
    @Volatile
    var analytics: FirebaseAnalytics? = null
    val lock = Any()
}
