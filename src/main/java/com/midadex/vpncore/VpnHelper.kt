/*
 * Gives app code access to VpnStatusService: disconnect and autoConnect bind it on first use and
 * call it on the main thread, while state is read from VpnMonitor rather than from the service.
 */
package com.midadex.vpncore

import android.content.Context
import android.content.Intent
import com.midadex.vpncore.base.VPN
import com.midadex.vpncore.util.ServiceBindHolder
import connection.ConnectionPlan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import monitor.VpnMonitor

class VpnHelper(private val context: Context) {
    private val holder = ServiceBindHolder<VpnStatusService>(context,
        bind = { (it as VpnStatusService.LocalBinder).service }, unbind = {})

    fun isConnected() = getState() == VPN.VPNState.CONNECTED

    fun getState(): VPN.VPNState = VpnMonitor.state

    suspend fun disconnect() = withContext(Dispatchers.Main) { service()?.disconnect() }

    suspend fun autoConnect(context: Context, plans: List<ConnectionPlan>) =
        withContext(Dispatchers.Main) { service()?.autoConnect(plans) }

    private suspend fun service(): VpnStatusService? {
        // If binding is refused, service stays null and the call is skipped, returning null.
        if (!holder.isBound()) holder.bind(Intent(context, VpnStatusService::class.java))
        return holder.service
    }
}
