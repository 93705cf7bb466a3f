/*
 * End-to-end Robolectric tests of connecting from the main screen. open() loads the server list,
 * applies any config tweak, marks the guide seen, selects the server and starts MainActivity, then
 * records every vpnState value the view model emits. Tests wait on that history, on started
 * activities and dialogs, and on the reports posted to ApiServerStub. Each open resets VpnMonitor
 * to NOT_CONNECTED, and the teardown disconnects and waits for an inactive state so no connection
 * carries into the next test.
 */
package com.midadex.bytes

import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_POSITIVE
import android.os.Looper
import com.midadex.bytes.app.NetApplication
import com.midadex.bytes.data.AppDataTool
import com.midadex.bytes.data.NetItem
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.ui.FailedActivity
import com.midadex.bytes.ui.MainActivity
import com.midadex.bytes.ui.SuccessActivity
import com.midadex.bytes.util.LocalData
import com.midadex.bytes.viewmodel.MainViewModel
import com.midadex.ikev2.Ikev2
import com.midadex.openvpn.OpenVpn
import com.midadex.vpncore.base.VPN.VPNState.*
import host.Host
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import monitor.VpnMonitor
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ApiServerStub
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration

/** Jobs 4-9 through MainActivity, the real view model, VpnHelper and services, against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ConnectFlowTest {
    private lateinit var main: ActivityController<MainActivity>
    /**
     * Every emitted state in order, starting with the value held when observing begins.
     */
    private val states = mutableListOf<Any?>()
    private val helper get() = NetApplication.instance.vpnHelper
    /**
     * With auto true, the opened screen connects on its own with no tap on the switch (outside the
     * China case); with false, the switch starts it. The !! fails fast if the list lacks Japan.
     */
    private fun japan(auto: Boolean) = VpDataTool.getNet("Japan", !auto)!!

    /** Opens MainActivity (guide seen) on [item]; an item not picked by sorting connects by itself. */
    private fun open(config: () -> Unit = {}, item: () -> NetItem): MainActivity {
        Host.start()
        VpnMonitor.publish(NOT_CONNECTED)
        // The list must be loaded before config() and item() can use it.
        runBlocking { VpDataTool.requestData() }
        config()
        LocalData.put("guide", false)
        Host.idle()
        // Selecting before the activity starts means setup sees this item.
        VpDataTool.setNet(item())
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // observeForever needs no lifecycle owner and delivers the current value at once.
        main.get().model.vpnState.observeForever { states += it }
        return main.get()
    }

    /**
     * The failure message shows the whole history when the last state never reaches the target in
     * time.
     */
    private fun reach(state: Any) = assertTrue("$state in $states", Host.waitFor { states.last() == state })

    /** The last report about [name] posted since [from]. */
    private fun report(from: Int, name: String): JSONObject? = ApiServerStub.posts.drop(from).map { JSONObject(it) }
        .lastOrNull { it.getJSONObject("infoList").getString("name") == name }

    /**
     * Sorting makes the check independent of the order in which the entries were tried.
     */
    private fun childs(post: JSONObject) = post.getJSONObject("infoList").getJSONArray("childs")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it).run { "${getInt("code")}:${getInt("status")}" } }.sorted() }

    @After
    fun end() {
        // Waiting up to 5000 for an inactive state keeps a connection from outliving the test
        // before the activity is torn down.
        MainScope().launch { helper.disconnect() }
        Host.waitFor(5000) { !VpnMonitor.state.isActive() }
        main.pause().stop().destroy()
    }

    @Test
    fun switchAsksPermissionThenConnectsOverOpenVpnAfterIkev2Fails() {
        val a = open { japan(auto = false) }
        // The switch's listener finds that a VPN permission prompt is needed and starts it for a
        // result.
        a.binding.connectSwitch.performClick()
        val asked = shadowOf(a).nextStartedActivityForResult
        assertNotNull(asked)
        // Granting the prompt reaches onActivityResult, which starts the connection.
        shadowOf(a).receiveResult(asked.intent, RESULT_OK, null)
        reach(CONNECTED)
        assertEquals(listOf(NOT_CONNECTED, CONNECTING, CONNECTED), states)
        assertEquals("Connected", a.binding.statusText.text.toString())
        assertTrue(a.binding.connectSwitch.isChecked && helper.isConnected() && helper.getState() == CONNECTED)
        assertEquals(SuccessActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // IKEv2 was tried first and did not connect; the OpenVPN entry did.
        assertEquals(listOf(Ikev2.TYPE to false, OpenVpn.TYPE to true), VpnMonitor.serverEntries.map { it.type to it.connected })
        var updates = 0
        VpnMonitor.byteCountListeners.add { _, _, _, _ -> updates++ }
        // Advancing the main clock two seconds gives the byte-count updates time to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(updates > 0)
    }

    @Test
    fun everyConfigFailingOpensFailedActivity() {
        val from = ApiServerStub.posts.size
        val a = open { NetItem("closed-1", "Closed", "JP", "127.0.0.1", 1, "tcp:15000", "udp:15001") }
        reach(CONNECT_FAIL)
        assertEquals(FailedActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(a.binding.connectSwitch.isChecked)
        assertTrue(Host.waitFor { report(from, "closed-1") != null })
        // The report carries one code:status pair for each of the two tried entries.
        assertEquals(listOf("1:1", "3:1"), childs(report(from, "closed-1")!!))
    }

    @Test
    fun tapAsksBeforeDisconnectingAndCancelsWhileConnecting() {
        val a = open { japan(auto = true) }
        reach(CONNECTED)
        // While connected, a tap asks first instead of disconnecting at once.
        a.binding.connectSwitch.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        reach(NOT_CONNECTED)
        assertFalse(helper.isConnected())
        // An IKEv2 port that never answers keeps the attempt in CONNECTING
        DatagramSocket(0, InetAddress.getByName("127.0.0.1")).use {
            // Choosing a server starts an attempt without a tap.
            VpDataTool.setNet(NetItem("silent-1", "Silent", "JP", "127.0.0.1", 1, "tcp:11194", "udp:${it.localPort}"))
            reach(CONNECTING)
            assertEquals("Connecting...", a.binding.statusText.text.toString())
            // A tap during CONNECTING stops the attempt, with no dialog to confirm.
            a.binding.connectSwitch.performClick()
            reach(NOT_CONNECTED)
        }
        assertEquals(NOT_CONNECTED, helper.getState())
    }

    @Test
    fun chinaGetsTheNoticeAndNoConnection() {
        NetApplication.instance.countryCode = "CN"
        val a = open { japan(auto = true) }
        Host.idle()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(a.getString(R.string.notice_text), dialog.message.toString())
        // Only the initial state was recorded: nothing tried to connect.
        assertEquals(listOf(NOT_CONNECTED), states)
    }

    @Test
    fun flowTimeAndFlowSizeDisconnect() {
        // The timer: flowTime 0 minutes ends the connection as soon as it is up
        val field = AppDataTool::class.java.getDeclaredField("data").apply { isAccessible = true }
        open({ field.set(null, AppDataTool.get()!!.copy(flowTime = 0)) }) { japan(auto = true) }
        try {
            assertTrue("$states", Host.waitFor { CONNECTED in states && states.last() == NOT_CONNECTED })
        } finally {
            field.set(null, null)
        }
        // The daily size: a new model replays 20 MB against the GB limit, and keeps connected
        VpDataTool.setNet(japan(auto = true))
        reach(CONNECTED)
        LocalData.put("useFlow", 0L)
        // 20 shl 20 is 20 MB, given as both the speed and the session total.
        VpnMonitor.updateBytes(20L shl 20, 0, 20L shl 20, 0)
        val late = MainViewModel()
        assertFalse("$states", Host.waitFor(1000) { states.last() != CONNECTED })
        // The constructed model had registered itself for both kinds of update, so it is removed
        // to stop it acting on later ones.
        VpnMonitor.byteCountListeners.remove(late)
        VpnMonitor.stateListeners.remove(late)
        // Each update counts its new bytes once: 1 + 1 GB of a 7 GB session total, then 11 GB over the 10 GB flowSize
        val model = main.get().model.apply { usedFlow = 0 }
        model.onByteCountUpdate(1L shl 30, 0, 6L shl 30, 0)
        model.onByteCountUpdate(1L shl 30, 0, 7L shl 30, 0)
        assertEquals(2L shl 30, model.usedFlow)
        // Adding 9 GB takes usedFlow from 2 to 11 GB, which ends the connection.
        model.onByteCountUpdate(9L shl 30, 0, 16L shl 30, 0)
        reach(NOT_CONNECTED)
    }

    @Test
    fun connectionIsReportedWithTheTriedEntries() {
        val from = ApiServerStub.posts.size
        open { japan(auto = true) }
        reach(CONNECTED)
        assertTrue(Host.waitFor { report(from, "jp-1") != null })
        val post = report(from, "jp-1")!!
        assertEquals(NetApplication.instance.packageName, post.getString("pkgCode"))
        assertEquals("127.0.0.1", post.getJSONObject("infoList").getString("ipCode"))
        assertEquals(listOf("1:0", "3:1"), childs(post))
    }
}
