package analytics

import android.os.Bundle

/** Builds an analytics event's parameters into [bundle] (the given one, or a new one of [size]). */
class EventParamsBuilder(size: Int, bundle: Bundle?) {
    val bundle: Bundle = bundle ?: Bundle(size)

    /**
     * A null value is stored as a null string under the key.
     */
    fun param(key: String, value: String?) = bundle.putString(key, value)
}
