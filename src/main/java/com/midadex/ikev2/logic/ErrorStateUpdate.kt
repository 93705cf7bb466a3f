/*
 * Two Callables that each set one field of VpnStateService and return true only when the value
 * changed, so PostStateRunnable can skip listeners for repeated states.
 */
package com.midadex.ikev2.logic

import java.util.concurrent.Callable

class ErrorStateUpdate(private val service: VpnStateService, private val error: VpnStateService.ErrorState) : Callable<Boolean> {
    override fun call(): Boolean {
        if (service.errorState == error) return false
        service.errorState = error
        return true
    }
}

class StateUpdate(private val service: VpnStateService, private val state: VpnStateService.State) : Callable<Boolean> {
    override fun call(): Boolean {
        if (service.serviceState == state) return false
        service.serviceState = state
        return true
    }
}
