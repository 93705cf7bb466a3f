/*
 * On confirmation, disconnects the VPN, waits for it to reach NOT_CONNECTED, then selects the new
 * server in the adapter on the main thread.
 */
package com.midadex.bytes.ui.adapter

import android.content.Context
import com.midadex.bytes.data.NetItem
import com.midadex.vpncore.VpnHelper
import com.midadex.vpncore.base.VPN
import app.ui.servers.ServerAdapter
import dialog.ContextSuspendImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class ServerConfirm(val vpnHelper: VpnHelper, val adapter: ServerAdapter, val netItem: NetItem, val holder: ServerAdapter.ViewHolder, context: Context) : ContextSuspendImpl(context) {

    override suspend fun confirm() {
        vpnHelper.disconnect()
        // Polls every 100 ms, so the server is only selected once the disconnect has finished.
        while (vpnHelper.getState() != VPN.VPNState.NOT_CONNECTED) delay(100)
        withContext(Dispatchers.Main) {
            adapter.selectServer(netItem, holder)
        }
    }

}
