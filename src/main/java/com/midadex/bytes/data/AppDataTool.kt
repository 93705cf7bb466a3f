/*
 * Defines the remote config's JSON shape, covering timings, connection models and ad places, and
 * keeps the last fetched copy. get parses the LocalData copy once into memory, and a successful
 * fetch replaces both the memory and stored copies.
 */
package com.midadex.bytes.data

import com.midadex.bytes.api.ApiManger
import com.midadex.bytes.util.LocalData
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi

/**
 * Moshi's generated adapter uses these defaults for keys missing from the JSON.
 */
@JsonClass(generateAdapter = true)
data class AppDataBean(
    val firstTime: Int = 10,
    val flowTime: Int = 180,
    val flowSize: Int = 10,
    val adShowBeforeConnected: Boolean = false,
    val modelParents1: List<ModelParent>? = null,
    val adParents: List<AdParent>? = null,
)

/** code 1 = OpenVPN, else IKEv2. */
@JsonClass(generateAdapter = true)
data class ModelParent(val code: Int = 0, val modelChilds: List<ModelChild> = emptyList())

/** typeCode 1 = tcp, else udp; timeout in seconds. */
@JsonClass(generateAdapter = true)
data class ModelChild(val typeCode: Int = 0, val portCode: String = "", val timeout: Int = 5)

/**
 * AdsManger picks the entry whose adKey equals its place key, such as "start" or "finish".
 */
@JsonClass(generateAdapter = true)
data class AdParent(val adKey: String = "", val state: Boolean = false, val adChilds: List<AdChild>? = null)

/** format "int" = MAX interstitial. */
@JsonClass(generateAdapter = true)
data class AdChild(val adUnitId: String = "", val weigth: Int = 0, val float: Double = 0.0, val format: String = "")

/** The remote config: the last fetched one, kept in memory and in LocalData. */
object AppDataTool {
    private val adapter by lazy { Moshi.Builder().build().adapter(AppDataBean::class.java) }
    private var data: AppDataBean? = null

    fun get(): AppDataBean? {
        // A missing or unparsable stored copy leaves data null, so parsing is retried on the next
        // call.
        if (data == null) data = try { adapter.fromJson(LocalData.get("appData", "")) } catch (e: Exception) { null }
        return data
    }

    suspend fun fetch() {
        try {
            val bean = ApiManger.getApi(true).config()
            data = bean
            LocalData.put("appData", adapter.toJson(bean))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Built-in plans: IKEv2 over udp port 500, then OpenVPN over tcp 1194 and udp 1195, each with
     * a 5 second timeout.
     */
    fun getDefaultModelParents(): List<ModelParent> = listOf(
        ModelParent(0, listOf(ModelChild(0, "500", 5))),
        ModelParent(1, listOf(ModelChild(1, "1194", 5), ModelChild(0, "1195", 5))),
    )
}
