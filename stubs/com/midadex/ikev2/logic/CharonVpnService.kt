// Stand-in for strongSwan's charon engine behind CharonVpnService: a start takes the ProfileQueue's
// next profile and "connects" when a UDP round trip (IKE runs over UDP) to its server:port succeeds.
package com.midadex.ikev2.logic

import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.midadex.openvpn.reachable
import profiles.ProfileQueue
import kotlin.concurrent.thread

class CharonVpnService : Service() {
    private var stateService: VpnStateService? = null
    private val pending = mutableListOf<(VpnStateService) -> Unit>()
    private var attempt = 0

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as VpnStateService.LocalBinder).vpnService
            stateService = service
            pending.forEach { it(service) }
            pending.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            stateService = null
        }
    }

    /**
     * Returns null for every intent, unlike the real strongSwan service, a VpnService, which
     * returns the system's binder when bound with VpnService.SERVICE_INTERFACE.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start or disconnect makes the results of earlier attempts stale
        val id = ++attempt
        val work = { service: VpnStateService -> handle(service, intent?.action == DISCONNECT, id) }
        stateService?.let(work) ?: run {
            if (pending.isEmpty()) bindService(Intent(this, VpnStateService::class.java), connection, BIND_AUTO_CREATE)
            pending.add(work)
        }
        return START_NOT_STICKY
    }

    private fun handle(service: VpnStateService, disconnect: Boolean, id: Int) {
        fun post(update: java.util.concurrent.Callable<Boolean>) = service.handler.post(PostStateRunnable(service, update))
        if (disconnect) {
            post(StateUpdate(service, VpnStateService.State.DISCONNECTING))
            post(StateUpdate(service, VpnStateService.State.DISABLED))
            return
        }
        val profile = ProfileQueue.getInstance().iterator?.takeIf { it.hasNext() }?.next() ?: return
        post(ErrorStateUpdate(service, VpnStateService.ErrorState.NO_ERROR))
        post(StateUpdate(service, VpnStateService.State.CONNECTING))
        thread {
            val ok = reachable(profile.server, profile.port, true, 3000)
            service.handler.post {
                if (id == attempt) PostStateRunnable(service,
                    if (ok) StateUpdate(service, VpnStateService.State.CONNECTED)
                    else ErrorStateUpdate(service, VpnStateService.ErrorState.UNREACHABLE)).run()
            }
        }
    }

    companion object {
        const val DISCONNECT = "com.midadex.android.CharonVpnService.DISCONNECT"
    }
}
