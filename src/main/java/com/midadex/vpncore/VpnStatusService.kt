package com.midadex.vpncore

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import com.midadex.ikev2.Ikev2
import com.midadex.openvpn.OpenVpn
import com.midadex.vpncore.base.VPN
import com.midadex.vpncore.base.VPN.VPNState
import connection.ConnectionPlan
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import monitor.VpnMonitor
import vpntype.VpnTypeBase

/** Hosts one VPN per type and tries the connection plans in order. Everything runs on the main thread. */
class VpnStatusService : Service() {
    inner class LocalBinder : Binder() {
        val service: VpnStatusService get() = this@VpnStatusService
    }

    private val binder = LocalBinder()
    private val scope = MainScope()
    private val vpns = HashMap<VpnTypeBase, VPN>()
    private var current: VPN? = null
    private var autoJob: Job? = null
    private var auto = false
    // The last state the VPN under trial reported
    private val attempt = MutableStateFlow<VPNState?>(null)

    override fun onBind(intent: Intent?): IBinder = binder

    fun autoConnect(plans: List<ConnectionPlan>) {
        // A new call cancels any running trial before the log is cleared.
        autoJob?.cancel()
        VpnMonitor.serverEntries.clear()
        auto = true
        // CONNECTING is published once for the whole run, not for each attempt.
        VpnMonitor.publish(VPNState.CONNECTING)
        autoJob = scope.launch {
            for (plan in plans) {
                // One VPN per type, attached once and reused across plans and calls.
                val vpn = vpns.getOrPut(plan.type) {
                    (if (plan.type == Ikev2.TYPE) Ikev2() else OpenVpn()).also { it.onAttach(this@VpnStatusService) }
                }
                current = vpn
                for (config in plan.configs) {
                    val start = System.currentTimeMillis()
                    // Cleared before connect, so a state left from an earlier attempt cannot end
                    // the wait.
                    attempt.value = null
                    vpn.setConnections(listOf(config))
                    vpn.connect()
                    // timeout is in seconds: 5 gives a 5000 ms wait. No answer in that time counts
                    // as a failure.
                    val state = withTimeoutOrNull(config.timeout * 1000L) {
                        attempt.first { it == VPNState.CONNECTED || it == VPNState.CONNECT_FAIL }
                    }
                    val connected = state == VPNState.CONNECTED
                    // Every attempt is logged, failed or not, with its elapsed time in ms.
                    VpnMonitor.serverEntries.add(VPN.VpnServerEntry(config.server, config.port, connected,
                        System.currentTimeMillis() - start, plan.type, config.udp))
                    if (connected) {
                        auto = false
                        VpnMonitor.publish(VPNState.CONNECTED)
                        // Once one config connects, all later configs and plans are skipped.
                        return@launch
                    }
                    // Waits for the attempt to be down, so that its late reports do not reach the next one
                    attempt.value = null
                    vpn.disconnect()
                    withTimeoutOrNull(config.timeout * 1000L) { attempt.first { it == VPNState.NOT_CONNECTED } }
                }
            }
            auto = false
            // Reached only when no config of any plan connected.
            VpnMonitor.publish(VPNState.CONNECT_FAIL)
        }
    }

    suspend fun disconnect() {
        // A running trial is stopped, and NOT_CONNECTED is published at once.
        if (auto) {
            auto = false
            autoJob?.cancel()
            VpnMonitor.publish(VPNState.NOT_CONNECTED)
        }
        current?.disconnect()
    }

    /** Called by the VPN types. Outside an auto-connect, only the fall of a connection is published. */
    fun onStateChanged(state: VPNState) {
        // During a trial, states only feed the wait; afterwards a failed start is never published.
        if (auto) attempt.value = state
        else if (VpnMonitor.state == VPNState.CONNECTED || VpnMonitor.state == VPNState.DISCONNECTING) VpnMonitor.publish(state)
    }

    /**
     * Example: last total 1000, session now 1500, so 500 bytes are new.
     */
    fun updateStatistics(cumRx: Long, cumTx: Long, sessionRx: Long, sessionTx: Long) {
        // A session total below the last one is a new session: all of it is new.
        VpnMonitor.updateBytes(sessionRx - (VpnMonitor.downTotal.takeIf { it <= sessionRx } ?: 0),
            sessionTx - (VpnMonitor.upTotal.takeIf { it <= sessionTx } ?: 0), sessionRx, sessionTx)
    }
}
