package com.midadex.ikev2.logic

import java.util.concurrent.Callable

/** Applies [update] and, if it changed the state, tells every listener. */
class PostStateRunnable(private val service: VpnStateService, private val update: Callable<Boolean>) : Runnable {
    override fun run() {
        // Iterates a copy, so listeners may unregister during updateState.
        if (update.call()) service.stateListeners.toList().forEach { it.updateState() }
    }
}
