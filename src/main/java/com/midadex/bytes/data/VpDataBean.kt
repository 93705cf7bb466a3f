package com.midadex.bytes.data

import com.squareup.moshi.JsonClass

/** Read and written by the committed VpDataBeanJsonAdapter, so codegen skips it. */
@JsonClass(generateAdapter = true, generator = "committed")
data class VpDataBean(
    val certCode: Int = 0,
    val certHttps: String = "",
    val netList1: List<NetItem>,
    val netList2: List<NetItem>? = null,
)
