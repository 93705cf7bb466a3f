/*
 * A response code with its info text, both defaulted when missing from JSON.
 */
package com.midadex.bytes.data

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseData(val code: Int = 0, val info: String = "")
