// Stands in for Firebase Analytics (not served): records each logged event in [events] instead of sending it.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.Collections

class FirebaseAnalytics private constructor() {
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        /** Every logged (name, params), oldest first. */
        @JvmField
        val events: MutableList<Pair<String, Bundle?>> = Collections.synchronizedList(ArrayList())
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
