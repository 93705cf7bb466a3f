/*
 * Implements the VPN contract for OpenVPN: connect starts the engine with only the first
 * connection config, and the engine's result becomes CONNECTED or CONNECT_FAIL. Each change goes
 * through setState and updateState, which start the traffic monitor on CONNECTED, mark it
 * disconnecting on DISCONNECTING and forward the state to the attached VpnStatusService. Traffic
 * reports reach the service as statistics.
 */
package com.midadex.openvpn

import com.midadex.vpncore.VpnStatusService
import com.midadex.vpncore.base.VPN
import com.midadex.vpncore.base.VPN.VPNState
import connection.ConnectionConfig
import vpntype.VpnTypeBase
import monitor.TrafficMonitor

/** The OpenVPN type: runs the engine on the first connection and reports its state like Ikev2. */
class OpenVpn : VPN, TrafficMonitor.TrafficListener {
    private var connections: List<ConnectionConfig>? = null
    private var statusService: VpnStatusService? = null
    private var state = VPNState.NOT_CONNECTED
    private val engine = OpenVpnEngine { connected -> setState(if (connected) VPNState.CONNECTED else VPNState.CONNECT_FAIL) }
    private val trafficMonitor = TrafficMonitor().also { it.listeners.add(this) }

    companion object OpenVpnType : VpnTypeBase("openvpn")

    override val type: VpnTypeBase
        get() = OpenVpnType

    override suspend fun connect() {
        // With no connections set, connect returns without reporting any state.
        val config = connections?.firstOrNull() ?: return
        setState(VPNState.CONNECTING)
        engine.start(config)
    }

    override suspend fun disconnect() {
        engine.stop()
        // Both states are reported in turn, so the monitor and the service see the disconnecting
        // step before NOT_CONNECTED.
        setState(VPNState.DISCONNECTING)
        setState(VPNState.NOT_CONNECTED)
    }

    /**
     * Also true while CONNECTING, because isActive counts that state.
     */
    override fun isConnected() = state.isActive()

    override fun updateState() {
        when (state) {
            VPNState.CONNECTED -> trafficMonitor.start()
            VPNState.DISCONNECTING -> trafficMonitor.markDisconnecting()
            else -> {}
        }
        statusService?.onStateChanged(state)
    }

    private fun setState(state: VPNState) {
        this.state = state
        updateState()
    }

    override fun setConnections(connections: List<ConnectionConfig>) {
        this.connections = connections
    }

    override suspend fun onAttach(service: VpnStatusService) {
        statusService = service
    }

    override suspend fun onDetach() {
        // Once statusService is null, state and traffic reports are dropped.
        engine.stop()
        statusService = null
    }

    override fun reportTraffic(cumRx: Long, cumTx: Long, sessionRx: Long, sessionTx: Long) {
        statusService?.updateStatistics(cumRx, cumTx, sessionRx, sessionTx)
    }
}
