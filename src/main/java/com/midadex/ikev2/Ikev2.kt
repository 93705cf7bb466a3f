/*
 * Drives an IKEv2 VPN through a bound VpnStateService and reports its state and traffic to a
 * VpnStatusService. onAttach must run first: it stores the status service, builds the bind holder
 * and binds, and until then connect and disconnect return at once. connect turns each
 * ConnectionConfig into a VpnProfile in the shared ProfileQueue and starts the VPN with the first
 * one's name. The service calls updateState on changes; that maps its state into stateData, drives
 * the traffic monitor and notifies the status service, while the monitor calls back into
 * reportTraffic.
 */
package com.midadex.ikev2

import android.content.Intent
import android.os.Bundle
import com.midadex.ikev2.data.VpnProfile
import com.midadex.ikev2.data.VpnType
import com.midadex.ikev2.logic.CharonVpnService
import com.midadex.ikev2.logic.ErrorStateUpdate
import com.midadex.ikev2.logic.PostStateRunnable
import com.midadex.ikev2.logic.VpnStateService
import com.midadex.vpncore.VpnStatusService
import com.midadex.vpncore.base.VPN
import com.midadex.vpncore.base.VPN.VPNState
import com.midadex.vpncore.util.ServiceBindHolder
import credentials.Ikev2Credentials
import kotlinx.coroutines.flow.MutableStateFlow
import profiles.ProfileQueue
import vpntype.VpnTypeBase
import connection.ConnectionConfig
import monitor.TrafficMonitor

class Ikev2 : VPN, VpnStateService.StateListener, TrafficMonitor.TrafficListener {

    private var stateData: MutableStateFlow<VPNState?>? = null
    private var connections: List<ConnectionConfig>? = null
    private var statusService: VpnStatusService? = null
    private var serviceHolder: ServiceBindHolder<VpnStateService>? = null

    // Traffic monitor that reports back to this instance
    private val trafficMonitor = TrafficMonitor().apply {
        // Inside apply, this is the monitor; the contains check keeps this instance from being
        // registered twice.
        synchronized(this) {
            if (!listeners.contains(this@Ikev2)) listeners.add(this@Ikev2)
        }
    }

    companion object Ikev2Type : VpnTypeBase("ikev2")

    override val type: VpnTypeBase
        get() = Ikev2Type

    override suspend fun connect() {
        val holder = serviceHolder ?: return
        if (!holder.isBound()) {
            bindService()
        }

        val username = Ikev2Credentials.USERNAME
        val password = Ikev2Credentials.PASSWORD
        val identity = Ikev2Credentials.IDENTITY

        val servers = mutableListOf<VpnProfile>()
        var index = 0
        // Each profile's index is its position in connections, e.g. the third config gets index 2;
        // all share the same credentials and IKEV2_EAP type.
        connections?.forEach { connection ->
            val server = VpnProfile()
            server.index = index
            server.flags = 0
            server.type = VpnType.IKEV2_EAP
            server.username = username
            server.password = password
            server.identity = identity
            server.name = connection.name
            server.server = connection.server
            server.port = connection.port.toInt()
            servers.add(server)
            index++
        }

        // Cleared and refilled in place, and the iterator is recreated only after addAll so it
        // walks the new list from its first profile.
        ProfileQueue.getInstance().profiles.clear()
        ProfileQueue.getInstance().iterator = null
        ProfileQueue.getInstance().profiles.addAll(servers)
        ProfileQueue.getInstance().iterator = ProfileQueue.getInstance().profiles.iterator()

        val selectedVpnProfile = Bundle()
        selectedVpnProfile.putString("username", username)
        selectedVpnProfile.putString("password", password)
        // Only the first connection's name is sent; with null or empty connections PROFILE_NAME is
        // left out.
        if (connections?.isNotEmpty() == true) {
            selectedVpnProfile.putString("PROFILE_NAME", connections!![0].name)
        }
        (serviceHolder?.service)?.let {
            // Cleared before startVpn so the start counts as a manual one.
            VpnStateService.autoConnecting = false
            it.startVpn(selectedVpnProfile, true)
        }
    }

    override suspend fun disconnect() {
        val holder = serviceHolder ?: return
        if (!holder.isBound()) {
            bindService()
        }
        val service = serviceHolder?.service ?: return
        // Resets the error state on the service's handler before asking CharonVpnService to
        // disconnect through its action intent.
        service.handler.post(
            PostStateRunnable(
                service, ErrorStateUpdate(
                    service, VpnStateService.ErrorState.NO_ERROR
                )
            )
        )
        val context = service.applicationContext
        val intent = Intent(context, CharonVpnService::class.java)
        intent.action = "com.midadex.android.CharonVpnService.DISCONNECT"
        context.startService(intent)
    }

    fun stateOf(instance: VpnStateService): VPNState {
        var state = VPNState.NOT_CONNECTED
        // Any error wins over the service state, e.g. an error while CONNECTED yields
        // CONNECT_FAIL.
        if (instance.errorState != VpnStateService.ErrorState.NO_ERROR) {
            state = VPNState.CONNECT_FAIL
        } else {
            state = when (instance.serviceState) {
                VpnStateService.State.CONNECTING -> VPNState.CONNECTING
                VpnStateService.State.CONNECTED -> VPNState.CONNECTED
                VpnStateService.State.DISCONNECTING -> VPNState.DISCONNECTING
                else -> VPNState.NOT_CONNECTED
            }
        }
        return state
    }

    override fun isConnected(): Boolean {
        val service = serviceHolder?.service ?: return false
        return stateOf(service).isActive()
    }

    val currentState: VPNState?
        get() {
            val service = serviceHolder?.service
            if (service == null) {
                return null
            }
            return stateOf(service)
        }

    /**
     * Called by VpnStateService as a state listener; when unbound, state is null, which is still
     * written to stateData but nothing else runs.
     */
    override fun updateState() {
        val state = currentState
        stateData?.value = state
        if (state != null) {
            when (state) {
                // Traffic counting starts on CONNECTED and is told about DISCONNECTING; other
                // states leave it unchanged.
                VPNState.CONNECTED -> trafficMonitor.start()
                VPNState.DISCONNECTING -> trafficMonitor.markDisconnecting()
                else -> {}
            }
            statusService?.onStateChanged(state)
        }
    }

    override fun setConnections(connections: List<ConnectionConfig>) {
        this.connections = connections
    }

    /**
     * The bind lambda seeds stateData with the service's current state and registers as listener;
     * unbind removes the listener again.
     */
    override suspend fun onAttach(service: VpnStatusService) {
        statusService = service
        serviceHolder = ServiceBindHolder<VpnStateService>(service,
            bind = { binder ->
                return@ServiceBindHolder (binder as VpnStateService.LocalBinder).vpnService.also {
                    stateData = MutableStateFlow(
                        stateOf(it)
                    )
                    it.stateListeners.add(this@Ikev2)
                }
            },
            unbind = { instance ->
                instance.stateListeners.remove(this@Ikev2)
            })
        bindService()
    }

    override suspend fun onDetach() {
        // The listener is removed before unbinding, then all references are cleared so later
        // connect and disconnect calls return early.
        serviceHolder?.service?.stateListeners?.remove(this)
        serviceHolder?.unbind()
        stateData = null
        serviceHolder = null
        statusService = null
    }

    /**
     * Forwards cumulative and per-session byte counts; dropped after onDetach clears
     * statusService.
     */
    override fun reportTraffic(cumRx: Long, cumTx: Long, sessionRx: Long, sessionTx: Long) {
        statusService?.updateStatistics(cumRx, cumTx, sessionRx, sessionTx)
    }


    private suspend fun bindService() {
        // The status service serves as the Context for the bind intent, so it must be set by
        // onAttach before this runs.
        val intent = Intent(statusService, VpnStateService::class.java)
        serviceHolder?.bind(intent)
    }

}
