/*
 * Robolectric tests for three things: how Ikev2 turns a VpnStateService's state and error into a
 * VPNState, how autoConnect walks its plans, and how binding and unbinding release the IKEv2 state
 * service. autoConnect is run against loopback ports and a local socket that never replies. The
 * endpoint stub is started once per JVM by Host.start, and Host.waitFor drives the looper while
 * the coroutines run. After every test a disconnect is launched, and the test waits up to 5
 * seconds for VpnMonitor to leave its active state, so each test begins idle.
 */
package com.midadex.vpncore

import android.content.Intent
import android.os.Looper
import com.midadex.bytes.app.NetApplication
import com.midadex.ikev2.Ikev2
import com.midadex.ikev2.logic.VpnStateService
import com.midadex.ikev2.logic.VpnStateService.ErrorState
import com.midadex.ikev2.logic.VpnStateService.State
import com.midadex.openvpn.OpenVpn
import com.midadex.vpncore.base.VPN.VPNState.*
import com.midadex.vpncore.util.ServiceBindHolder
import connection.ConnectionConfig
import connection.ConnectionPlan
import host.Host
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import monitor.VpnMonitor
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

/** The rules VpnStatusService, Ikev2 and ServiceBindHolder rest on. */
@RunWith(RobolectricTestRunner::class)
class VpnCoreTest {
    /**
     * NetApplication.instance is read on each access, not stored.
     */
    private val app get() = NetApplication.instance

    @After
    fun end() {
        MainScope().launch { app.vpnHelper.disconnect() }
        Host.waitFor(5000) { !VpnMonitor.state.isActive() }
    }

    @Test
    fun anIkev2ErrorWinsOverTheServiceState() {
        val service = Robolectric.buildService(VpnStateService::class.java).create().get()
        val ikev2 = Ikev2()
        service.serviceState = State.CONNECTED
        assertEquals(CONNECTED, ikev2.stateOf(service))
        service.errorState = ErrorState.UNREACHABLE
        // A set error state overrides the CONNECTED service state and gives CONNECT_FAIL.
        assertEquals(CONNECT_FAIL, ikev2.stateOf(service))
        service.errorState = ErrorState.NO_ERROR
        service.serviceState = State.DISABLED
        // With the error cleared, DISABLED maps to NOT_CONNECTED.
        assertEquals(NOT_CONNECTED, ikev2.stateOf(service))
    }

    @Test
    fun plansRunInOrderPastFailuresAndTimeoutsUntilOneConnects() {
        Host.start()
        // Publishing NOT_CONNECTED first makes the run start from the idle state.
        VpnMonitor.publish(NOT_CONNECTED)
        // A port that never answers: only the config's timeout (on the looper's clock) ends its attempt
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use { silent ->
            fun config(port: Int, udp: Boolean, timeout: Int = 3) = ConnectionConfig("t", "127.0.0.1", "$port", udp, timeout)
            // The first plan tries IKEv2 on UDP port 15001. The second tries OpenVPN on the silent
            // port (60-second timeout), on TCP 15000, on TCP 11194 and on UDP 11195.
            val plans = listOf(ConnectionPlan(Ikev2.TYPE, listOf(config(15001, true))), ConnectionPlan(OpenVpn.TYPE,
                listOf(config(silent.localPort, true, 60), config(15000, false), config(11194, false), config(11195, true))))
            // autoConnect runs as a coroutine on MainScope, which advances only while Host.waitFor
            // idles the main looper.
            MainScope().launch { app.vpnHelper.autoConnect(app, plans) }
            assertTrue(Host.waitFor { VpnMonitor.serverEntries.size == 1 })
            // The main looper's clock is advanced by 60 seconds, which matches the silent config's
            // timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
            assertTrue(Host.waitFor { VpnMonitor.state == CONNECTED })
            // One entry is recorded per attempt, and the search stops at the first success: 11194
            // connects over TCP, so 11195 never appears.
            assertEquals(listOf("ikev2 15001 false", "openvpn ${silent.localPort} false", "openvpn 15000 false", "openvpn 11194 true"),
                VpnMonitor.serverEntries.map { "${it.type} ${it.port} ${it.connected}" })
        }
        assertTrue(app.vpnHelper.isConnected())
    }

    @Test
    fun unbindLetsGoOfTheServiceAndIkev2StopsListening() {
        Host.start()
        val unbound = mutableListOf<VpnStateService>()
        // The first lambda turns the binder into the service; the second records each service
        // handed back on unbind.
        val holder = ServiceBindHolder(app, { (it as VpnStateService.LocalBinder).vpnService }, { unbound += it })
        val status = Robolectric.buildService(VpnStatusService::class.java).create().get()
        val ikev2 = Ikev2()
        // Both calls run in one coroutine, so onAttach runs only after bind has returned.
        MainScope().launch { holder.bind(Intent(app, VpnStateService::class.java)); ikev2.onAttach(status) }
        // A non-null currentState shows that Ikev2 has registered on the bound service and
        // received a state.
        assertTrue(Host.waitFor { ikev2.currentState != null })
        val service = holder.service!!
        assertTrue(ikev2 in service.stateListeners)
        MainScope().launch { ikev2.onDetach() }
        Host.idle()
        // After onDetach, Ikev2 is no longer among the service's listeners, and its state is
        // cleared.
        assertFalse(ikev2 in service.stateListeners)
        assertNull(ikev2.currentState)
        holder.unbind()
        assertFalse(holder.isBound())
        // The unbind callback received exactly the bound service, once.
        assertEquals(listOf(service), unbound)
        assertEquals(2, shadowOf(app).unboundServiceConnections.size) // Ikev2's and this one
    }
}
