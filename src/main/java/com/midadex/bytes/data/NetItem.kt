package com.midadex.bytes.data

import com.squareup.moshi.JsonClass

/**
 * equals, hashCode and copy() cover the constructor fields only, not isRequestSort.
 */
@JsonClass(generateAdapter = true)
data class NetItem(
    val name: String = "",
    val listName: String = "",
    val country: String = "",
    val ipCode: String = "",
    val timeDelay: Int = 0,
    val oStrings: String = "",
    val iStrings: String = "",
) {
    /** Set by the app, never read from JSON: true when the item was picked automatically. */
    @Transient
    var isRequestSort: Boolean = false
}
