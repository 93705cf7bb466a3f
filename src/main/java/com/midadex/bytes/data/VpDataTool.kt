/*
 * Keeps the server list and the selected server and serves them to screens through LiveData. On
 * first use, init loads the list stored in LocalData; an empty list triggers a network fetch on an
 * IO coroutine, otherwise the stored choice is posted at once. requestData refreshes the config
 * and the list, stores the sorted list, reposts the choice and reports success or failure through
 * requestState.
 */
package com.midadex.bytes.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.midadex.bytes.api.ApiManger
import com.midadex.bytes.util.LocalData
import com.squareup.moshi.Moshi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** The server list (cached in LocalData) and the selected server. */
object VpDataTool {
    @JvmField
    val netItem = MutableLiveData<NetItem>()
    private val requestState = MutableLiveData<Boolean>()
    private val adapter = Moshi.Builder().build().adapter(VpDataBean::class.java)
    private var list: List<NetItem> = emptyList()

    fun getNetItem(): LiveData<NetItem> = netItem
    fun getRequestState(): LiveData<Boolean> = requestState
    fun getNetList(): List<NetItem> = list

    /** Fetches the config and the list (sorted by timeDelay), then posts the kept choice or the best. */
    suspend fun requestData() {
        AppDataTool.fetch()
        try {
            val bean = ApiManger.getApi(true).list()
            // Ascending order puts the lowest delay first, which makes it the fallback choice.
            list = bean.netList1.sortedBy { it.timeDelay }
            LocalData.put("netList", adapter.toJson(bean.copy(netList1 = list)))
            postChoice()
            requestState.postValue(true)
        } catch (e: Exception) {
            e.printStackTrace()
            requestState.postValue(false)
        }
    }

    /**
     * Returns a copy, so setting isRequestSort never touches the item kept in the list.
     */
    fun getNet(listName: String, requestSort: Boolean): NetItem? =
        list.find { it.listName == listName }?.copy()?.also { it.isRequestSort = requestSort }

    fun setNet(item: NetItem) {
        LocalData.put("netName", item.listName)
        netItem.postValue(item)
    }

    private fun postChoice() {
        // The remembered netName wins; if it is not in the list, the first server is used, and an
        // empty list posts nothing.
        val item = getNet(LocalData.get("netName", ""), true) ?: list.firstOrNull()?.let { getNet(it.listName, true) }
        item?.let { netItem.postValue(it) }
    }

    init {
        list = try { adapter.fromJson(LocalData.get("netList", ""))?.netList1 } catch (e: Exception) { null } ?: emptyList()
        if (list.isEmpty()) CoroutineScope(Dispatchers.IO).launch { requestData() } else postChoice()
    }
}
