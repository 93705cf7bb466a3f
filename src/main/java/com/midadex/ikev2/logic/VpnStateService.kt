/*
 * Bound service holding the IKEv2 connection and error state that listeners are told about;
 * startVpn passes a profile bundle on as extras when starting CharonVpnService.
 */
package com.midadex.ikev2.logic

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper

/** Holds the IKEv2 engine's state; changes arrive as PostStateRunnables on [handler]. */
class VpnStateService : Service() {
    inner class LocalBinder : Binder() {
        val vpnService: VpnStateService get() = this@VpnStateService
    }

    interface StateListener {
        fun updateState()
    }

    enum class State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    enum class ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR }

    private val binder = LocalBinder()
    /**
     * Insertion-ordered set: listeners hear updates in the order they were added, and adding one
     * twice has no effect.
     */
    val stateListeners = LinkedHashSet<StateListener>()
    /**
     * Created on the main looper, so runnables posted to it, state updates included, run on the
     * main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    var serviceState = State.DISABLED
    var errorState = ErrorState.NO_ERROR

    override fun onBind(intent: Intent?): IBinder = binder

    /** Starts the engine (CharonVpnService) with the profile in [profileInfo]. */
    fun startVpn(profileInfo: Bundle, fromScratch: Boolean) {
        applicationContext.startService(Intent(applicationContext, CharonVpnService::class.java).putExtras(profileInfo))
    }

    companion object {
        /**
         * Kept in the companion, so there is one value per process, not per service instance.
         */
        var autoConnecting = false
    }
}
