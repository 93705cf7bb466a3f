/*
 * The contract each VPN type implements for VpnStatusService, with the shared state enum, listener
 * interfaces and the record of one connection attempt.
 */
package com.midadex.vpncore.base

import com.midadex.vpncore.VpnStatusService
import connection.ConnectionConfig
import vpntype.VpnTypeBase

interface VPN {
    val type: VpnTypeBase
    suspend fun connect()
    suspend fun disconnect()
    fun isConnected(): Boolean
    fun updateState()
    fun setConnections(connections: List<ConnectionConfig>)
    suspend fun onAttach(service: VpnStatusService)
    suspend fun onDetach()

    enum class VPNState {
        NOT_CONNECTED, CONNECTING, CONNECTED, DISCONNECTING, CONNECT_FAIL;

        // CONNECTING counts as active, so isActive is true before the tunnel is up.
        fun isActive() = this == CONNECTING || this == CONNECTED
    }

    fun interface ByteCountListener {
        fun onByteCountUpdate(downSpeed: Long, upSpeed: Long, downTotal: Long, upTotal: Long)
    }

    fun interface VpnStateListener {
        fun onVpnStateChanged(state: VPNState)
    }

    /**
     * time holds the milliseconds an attempt took, as VpnStatusService measures it.
     */
    data class VpnServerEntry(
        val ip: String, val port: String, val connected: Boolean, val time: Long,
        val type: VpnTypeBase, val udp: Boolean
    )
}
