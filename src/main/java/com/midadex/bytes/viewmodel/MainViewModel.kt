/*
 * Runs the main connect screen: it follows VPN state and traffic reported by VpnMonitor, starts or
 * stops connections on user taps, and reports each connect result to the server. On creation it
 * registers as both listeners and replays the monitor's current values; onCleared saves the flow
 * counters and unregisters. touchConnect turns the selected netItem into ConnectionPlans through
 * buildConnectionList and hands them to vpnHelper.autoConnect, and a later CONNECTED or
 * CONNECT_FAIL state triggers sendState in the background. Usage is capped two ways: a timer
 * disconnects after flowTime minutes, and onByteCountUpdate disconnects once usedFlow passes
 * flowSize times flowUnit.
 */
package com.midadex.bytes.viewmodel

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.midadex.bytes.ads.AdsManger
import com.midadex.bytes.api.ApiInfo
import com.midadex.bytes.api.ApiManger
import com.midadex.bytes.app.NetApplication
import com.midadex.bytes.data.AppDataTool
import com.midadex.bytes.data.ModelParent
import com.midadex.bytes.data.NetItem
import com.midadex.bytes.util.FireBaseEventUtils
import com.midadex.bytes.util.LocalData
import com.midadex.ikev2.Ikev2
import com.midadex.openvpn.OpenVpn
import com.midadex.vpncore.base.VPN

import dialog.ContextSuspendImpl
import dialog.NoticeDialog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import monitor.VpnMonitor

import vpntype.VpnTypeBase

import connection.ConnectionConfig
import connection.ConnectionPlan

import java.util.Locale
import java.util.TimeZone

/**
 * The instance is its own listener for both VPN callbacks; the add calls in init are paired with
 * the remove calls in onCleared.
 */
class MainViewModel : ViewModel(), VPN.ByteCountListener, VPN.VpnStateListener {
    private val vpnHelper = NetApplication.instance.vpnHelper
    val vpnState = MutableLiveData<VPN.VPNState>()
    var netItem: NetItem? = null
    /**
     * Set when touchConnect starts a connect attempt and sent with the connect_s event, so it
     * stays 0 until the first tap.
     */
    private var connectTime = 0L

    var adShown = false
    var flowUnit = 1024L * 1024 * 1024
    var usedFlow = 0L
    /**
     * Wall-clock time of the latest byte-count update; touchConnect compares it with the start of
     * the current day to decide whether usedFlow is reset.
     */
    var lastFlowTime = 0L
    /**
     * Timer started on CONNECTED; every other state cancels it, so only a connection that stays up
     * reaches its disconnect.
     */
    private var connectJob: Job? = null

    init {
        VpnMonitor.byteCountListeners.add(this)
        // Replays the monitor's current counters at once instead of waiting for the next update.
        this.onByteCountUpdate(
            VpnMonitor.downSpeed,
            VpnMonitor.upSpeed,
            VpnMonitor.downTotal,
            VpnMonitor.upTotal
        )
        VpnMonitor.stateListeners.add(this)
        // Fills vpnState from the monitor's current state before any observer reads it.
        onVpnStateChanged(VpnMonitor.state)
    }

    override fun onVpnStateChanged(state: VPN.VPNState) {
        vpnState.value = state
        if (state == VPN.VPNState.CONNECTED || VPN.VPNState.CONNECT_FAIL == state) {
            val connected = state == VPN.VPNState.CONNECTED
            // Captured before the launch, so the reported time is when the state arrived, not
            // after sendState's 2000 ms wait.
            val startTime = System.currentTimeMillis()
            CoroutineScope(IO).launch {
                sendState(startTime, connected)
            }
            if (connected) {
                // With the default flowTime of 180 minutes the delay is 180 * 60 * 1000 =
                // 10,800,000 ms before vpnHelper.disconnect() runs.
                connectJob = CoroutineScope(IO).launch {
                    val flowTime = AppDataTool.get()?.flowTime ?: 180
                    delay(flowTime * 60 * 1000L)
                    vpnHelper.disconnect()
                }
            } else {
                connectJob?.cancel()
            }
            FireBaseEventUtils.logStatusEvent(
                "connect_s",
                if (connected) "success" else "fail",
                connectTime,
                if (connected) "success" else "fail"
            )
        } else {
            // Any state other than CONNECTED or CONNECT_FAIL stops the pending timer and sends no
            // report.
            connectJob?.cancel()
        }
    }
    override fun onByteCountUpdate(
        downSpeed: Long,
        upSpeed: Long,
        downTotal: Long,
        upTotal: Long
    ) {
        // Stamped on every update, even one with zero bytes, so it records when the monitor last
        // reported.
        lastFlowTime = System.currentTimeMillis()
        val bean = AppDataTool.get()
        // Each update adds the bytes received since the last one (downSpeed; downTotal is the
        // session's running total) to the usage that is checked against the daily limit.
        usedFlow += downSpeed
        val limit = (bean?.flowSize ?: 10) * flowUnit
        if (limit - usedFlow < 0) {
            // Over the flow limit: disconnect and take 300 MB off the counted usage
            CoroutineScope(IO).launch {
                vpnHelper.disconnect()
                usedFlow -= 300 * 1024 * 1024L
            }

        }

    }

    /**
     * Kotlin runs init blocks in declaration order, so this runs after the first one. flowUnit is
     * 1024³ bytes from the start, so flowSize counts in GB, and the default 10 gives a limit of
     * 10,737,418,240 bytes.
     */
    init {
        // Restores the values onCleared saved under the same keys; both fall back to 0 when
        // nothing has been saved yet.
        usedFlow = LocalData.get("useFlow", 0L)
        lastFlowTime = LocalData.get("useFlowTime", 0L)
    }

    override fun onCleared() {
        // Persisted so the next MainViewModel continues the same daily usage count.
        LocalData.put("useFlow", usedFlow)
        LocalData.put("useFlowTime", lastFlowTime)
        connectJob?.cancel()
        VpnMonitor.byteCountListeners.remove(this)
        VpnMonitor.stateListeners.remove(this)
    }


    /**
     * Works as a toggle on the current vpnState: CONNECTED asks for confirmation before
     * disconnecting and showing the finish ad, CONNECTING stops the attempt at once, and any other
     * state starts a new connection.
     */
    fun touchConnect(context: Context) {
        viewModelScope.launch {
            netItem?.isRequestSort = false
            when (vpnState.value) {
                VPN.VPNState.CONNECTED -> {
                    object : ContextSuspendImpl(context) {
                        override suspend fun confirm() {
                            vpnHelper.disconnect()
                            withContext(Dispatchers.Main){
                                // context must be an Activity here and in the ad call below, or
                                // the cast throws ClassCastException.
                                AdsManger.show("finish", context as Activity)
                            }
                        }
                    }.show()
                }

                VPN.VPNState.CONNECTING -> {
                    vpnHelper.disconnect()
                }

                else -> {
                    connectTime = System.currentTimeMillis()
                    // A CN countryCode shows NoticeDialog and makes no connection attempt; a null
                    // countryCode compares unequal and continues.
                    if (NetApplication.instance.countryCode?.uppercase(Locale.getDefault()) == "CN") {
                        NoticeDialog(context).show()
                        return@launch
                    }
                    // With no server selected the coroutine ends here, so neither a connection nor
                    // the ad follows.
                    val netItem = netItem ?: return@launch
                    try {
                        val connectionPlans = buildConnectionList(netItem)
                        if (connectionPlans.isNotEmpty()) {
                            val now = System.currentTimeMillis()
                            // Time since local midnight using the zone's raw offset, ignoring
                            // daylight saving. With rawOffset +8 h and now at 01:00 UTC, (now + 8
                            // h) mod 86,400,000 is 9 h, so dayStartTime is 16:00 UTC of the
                            // previous day, which is local midnight.
                            val fixedOffset =
                                (now + TimeZone.getDefault().rawOffset) % (24 * 60 * 60 * 1000)
                            val dayStartTime = now - fixedOffset
                            // A new local day started since the last flow update: reset the used flow
                            if (dayStartTime - lastFlowTime > 0) {
                                usedFlow = 0L
                            }
                            // autoConnect is called on the main dispatcher.
                            withContext(Dispatchers.Main) {
                                vpnHelper.autoConnect(context, connectionPlans)
                            }
                        }
                    } catch (e: Exception) {
                    }
                    // Reached after an attempt even when no plans were built or building threw;
                    // adShown keeps the result of AdsManger.show.
                    val appData = AppDataTool.get()
                    if (appData != null && appData.adShowBeforeConnected) {
                        adShown = AdsManger.show("finish", context as Activity)
                    }
                }
            }
        }
    }

    /**
     * Only an attempt still in progress is stopped; a CONNECTED tunnel stays up.
     */
    fun clickBack() = viewModelScope.launch {
        if (vpnState.value == VPN.VPNState.CONNECTING) {
            vpnHelper.disconnect()
        }
    }

    /**
     * Posts one report per connect result: ApiInfo.buildInfo() fields plus an infoList with the
     * selected server and one child per distinct monitored entry. Any failure, including a non-200
     * reply, is caught and logged as a connect_info fail event with the error message.
     */
    private suspend fun sendState(time: Long, connected: Boolean) {
        try {
            val netItem = netItem ?: return
            val param: MutableMap<String, Any?> = HashMap(ApiInfo.buildInfo())
            val infoList: MutableMap<String, Any?> = HashMap()
            val childs = ArrayList<Map<String, Any?>>()
            for (entry in distinctVpnEntries()) {
                val child: MutableMap<String, Any?> = HashMap()
                child["portCode"] = entry.port
                // Status 0 marks a connected entry and 1 any other; code 3 is IKEv2, 2 is UDP and
                // 1 is the rest.
                child["status"] = if (entry.connected) 0 else 1
                child["time"] = entry.time
                child["code"] = if (entry.type == Ikev2.TYPE) 3 else (if (entry.udp) 2 else 1)
                childs.add(child)
            }
            infoList["code"] = 0
            infoList["delayCode"] = netItem.timeDelay
            infoList["ipCode"] = netItem.ipCode
            infoList["country"] = netItem.country
            infoList["name"] = netItem.name
            infoList["childs"] = childs

            param["infoList"] = infoList
            if (connected) {
                // Only successful connects wait 2000 ms before posting; failures post at once.
                delay(2000)
            }
            val baseData = ApiManger.getApi(false).postInfo(param)
            // Thrown so a rejected reply goes through the same fail logging as a network error.
            if (baseData.code != 200) {
                throw Exception("${baseData.code} ${baseData.info}")
            }
            FireBaseEventUtils.logStatusEvent("connect_info", "success", time, "success")
            Log.d("send==", "sendState: ${baseData.code} ${baseData.info}")
        } catch (e: Exception) {
            FireBaseEventUtils.logStatusEvent("connect_info", "fail", time, e.message.toString())
            e.printStackTrace()
        }
    }

    /**
     * Keys entries by port followed by ip, so a later entry with the same pair replaces an earlier
     * one; the result follows HashMap order, not the monitor's.
     */
    private fun distinctVpnEntries(): List<VPN.VpnServerEntry> {
        val ipServerEntries = VpnMonitor.serverEntries
        val hashMap = HashMap<String, VPN.VpnServerEntry>()
        for (ipServerEntry in ipServerEntries) {
            hashMap[ipServerEntry.port + ipServerEntry.ip] = ipServerEntry
        }
        return hashMap.values.toList()
    }

    /**
     * Builds one plan per modelParent: code 1 uses OpenVPN with item.oStrings, any other code uses
     * IKEv2 with item.iStrings. Each modelChild then claims a port from that comma-separated list.
     */
    private fun buildConnectionList(item: NetItem): List<ConnectionPlan> {
        val plans = mutableListOf<ConnectionPlan>()
        val modelParents: List<ModelParent> = AppDataTool.get()?.modelParents1
            ?: AppDataTool.getDefaultModelParents()
        for (modelParent in modelParents) {
            val list = mutableListOf<ConnectionConfig>()
            val type: VpnTypeBase
            val portCodes: List<String>
            if (modelParent.code == 1) {
                type = OpenVpn.TYPE
                portCodes = item.oStrings.split(",")
            } else {
                type = Ikev2.TYPE
                portCodes = item.iStrings.split(",")
            }
            // Mutable copy of the split list, so each claimed entry can be removed and no two
            // children share a port.
            val ports = ArrayList(portCodes)
            for (modelChild in modelParent.modelChilds) {
                val prefix = if (modelChild.typeCode == 1) "tcp:" else "udp:"
                val portCode = modelChild.portCode
                var port: String? = null
                // For prefix "tcp:" and portCode "443", an entry "tcp:443" is taken directly;
                // otherwise a random "tcp:" entry is picked and its prefix stripped.
                if (ports.contains(prefix + portCode)) {
                    port = portCode
                } else {
                    val matching = ArrayList<String>()
                    for (s in ports) {
                        if (s.startsWith(prefix)) {
                            matching.add(s)
                        }
                    }
                    if (matching.isNotEmpty()) {
                        val index = (Math.random() * matching.size).toInt()
                        port = matching[index]
                        port = port.replace(prefix, "").trim()
                    }
                }
                if (port != null && port.isNotEmpty()) {
                    ports.remove("$prefix$port")
                    list.add(
                        ConnectionConfig(
                            item.listName,
                            item.ipCode,
                            port,
                            prefix == "udp:",
                            modelChild.timeout
                        )
                    )
                } else {
                    // The first child without a port ends this parent's list, so later children
                    // are skipped even if ports of their type remain.
                    break
                }
            }
            // A parent that yields no configs adds no plan, so the result can be empty, which
            // touchConnect checks before connecting.
            if (list.isNotEmpty()) {
                plans.add(ConnectionPlan(type, list))
            }
        }
        return plans
    }
}
