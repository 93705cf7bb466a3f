/*
 * Robolectric tests of the data layer: the server list and its selection screen, including
 * confirming and disconnecting before a change while connected; LocalData reads and writes over
 * MMKV; ApiManger's encrypting OkHttp interceptor and its two API clients; and the Moshi adapter
 * for VpDataBean. Each test ends with Host.finish().
 */
package com.midadex.bytes.data

import android.content.DialogInterface.BUTTON_POSITIVE
import android.widget.TextView
import com.midadex.bytes.R
import com.midadex.bytes.api.ApiManger
import com.midadex.bytes.app.NetApplication
import com.midadex.bytes.ui.SelectServerActivity
import com.midadex.bytes.util.LocalData
import com.midadex.openvpn.OpenVpn
import com.model1.CryptUtils
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.Moshi
import com.tencent.mmkv.MMKV
import connection.ConnectionConfig
import connection.ConnectionPlan
import host.Host
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import stubs.ApiServerStub
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @After fun end() = Host.finish()
    private fun screen() = Host.open(SelectServerActivity::class.java)
    /**
     * Only rows the RecyclerView has laid out can be reached by index.
     */
    private fun SelectServerActivity.row(i: Int) = binding.recyclerView.getChildAt(i)
    private fun SelectServerActivity.rows() =
        (0 until binding.recyclerView.childCount).map { row(it).findViewById<TextView>(R.id.server_name).text.toString() }

    @Test
    fun serverList() {
        Host.start()
        // With no stored name, the first pick comes from sorting.
        LocalData.put("netName", "")
        runBlocking { VpDataTool.requestData() }
        Host.idle()
        assertEquals(listOf("us-1", "jp-1"), VpDataTool.getNetList().map { it.name })
        // us-1 comes first in the list and is the sorted pick, flagged isRequestSort.
        assertTrue(VpDataTool.netItem.value!!.run { name == "us-1" && isRequestSort })
        assertEquals(true, VpDataTool.getRequestState().value)
        // An unknown country yields null.
        assertNull(VpDataTool.getNet("Nowhere", true))

        val a = screen()
        // Rows show country names rather than server names.
        assertEquals(listOf("United States", "Japan"), a.rows())
        assertEquals("United States", a.binding.item.serverName.text)
        // Refresh shows the spinner until reloading ends and the button is enabled again.
        a.binding.refresh.performClick()
        assertTrue(a.binding.refreshLayout.isRefreshing)
        assertTrue(Host.waitFor { !a.binding.refreshLayout.isRefreshing && a.binding.refresh.isEnabled })
        // Choosing the Japan row selects it, clears isRequestSort and closes the screen.
        a.row(1).performClick()
        Host.idle()
        assertTrue(a.isFinishing)
        assertTrue(VpDataTool.netItem.value!!.run { name == "jp-1" && !isRequestSort })
        runBlocking { VpDataTool.requestData() } // the choice is kept (LocalData)
        Host.idle()
        assertEquals("jp-1", VpDataTool.netItem.value!!.name)

        // While connected a row click asks first (ServerConfirm), disconnects, then selects.
        val vpn = NetApplication.instance.vpnHelper
        val plan = ConnectionPlan(OpenVpn.TYPE, listOf(ConnectionConfig("us-1", "127.0.0.1", "11194", false, 3)))
        // autoConnect suspends, so it runs in a main-dispatcher coroutine while the test polls
        // isConnected.
        CoroutineScope(Dispatchers.Main).launch { vpn.autoConnect(a, listOf(plan)) }
        assertTrue(Host.waitFor { vpn.isConnected() })
        val b = screen()
        b.row(0).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick()
        assertTrue(Host.waitFor { b.isFinishing })
        assertFalse(vpn.isConnected())
        assertEquals("us-1", VpDataTool.netItem.value!!.name)
        // Restores the empty stored name the test started with.
        LocalData.put("netName", "")
    }

    @Test
    fun localData() {
        Host.start()
        val bytes = byteArrayOf(1, 2, 3)
        // One put call handles every value type shown here.
        listOf("s" to "v", "i" to 7, "b" to true, "l" to 8L, "y" to bytes).forEach { LocalData.put(it.first, it.second) }
        // Each read passes a default of the same type as the stored value.
        assertEquals(listOf("v", 7, true, 8L), listOf(LocalData["s", ""], LocalData["i", 0], LocalData["b", false], LocalData["l", 0L]))
        assertArrayEquals(bytes, LocalData["y", ByteArray(0)])
        val kv = MMKV.defaultMMKV() // a new process reads what was written
        assertEquals(listOf("v", 7, true, 8L), listOf(kv.decodeString("s", ""), kv.decodeInt("i", 0), kv.decodeBool("b", false), kv.decodeLong("l", 0)))
        assertArrayEquals(bytes, kv.decodeBytes("y", null))
        // A missing key returns the default.
        assertEquals(5, LocalData["none", 5])
        // The config.dat asset decrypts to JSON that Moshi parses into AppDataBean.
        val cfg = Moshi.Builder().build().adapter(AppDataBean::class.java).fromJson(LocalData.readEncryptedAsset("config.dat"))!!
        assertEquals(2, cfg.modelParents1!!.size)
    }

    /**
     * pack encrypts with AES and then gzips, the form the interceptor decodes from replies; unpack
     * undoes these steps in reverse order.
     */
    private fun pack(s: String) = Buffer().also { b -> GZIPOutputStream(b.outputStream()).use { it.write(CryptUtils.encryptAESData(s.toByteArray())) } }
    private fun unpack(b: Buffer) = String(CryptUtils.decryptAESData(GZIPInputStream(b.inputStream()).readBytes()))

    @Test
    fun apiClient() {
        val server = MockWebServer()
        // The three queued replies answer the three calls in order.
        server.enqueue(MockResponse().setBody(pack("""{"a":1}""")))
        server.enqueue(MockResponse().setResponseCode(500).setBody("plain"))
        server.enqueue(MockResponse().setBody(pack("ok")))
        val client = OkHttpClient.Builder().addInterceptor(ApiManger.EncryptInterceptor()).build()
        fun call(r: Request.Builder) = client.newCall(r.url(server.url("/x")).build()).execute()
        // A PUT of hi leaves as a POST whose body is encrypted and gzipped, with a domain header
        // added, and the packed reply comes back as plain JSON.
        assertEquals("""{"a":1}""", call(Request.Builder().put("hi".toRequestBody())).body!!.string())
        server.takeRequest().run { assertEquals("POST" to "hi", method to unpack(body)); assertNotNull(getHeader("domain")) }
        // Non-200 passes undecoded; a request without a body goes out unchanged.
        call(Request.Builder().post("x".toRequestBody())).run { assertEquals(500 to "plain", code to body!!.string()) }
        // Drains the second request so that the next takeRequest returns the GET.
        server.takeRequest()
        assertEquals("ok", call(Request.Builder().get()).body!!.string())
        server.takeRequest().run { assertEquals("GET" to 0L, method to bodySize); assertNull(getHeader("domain")) }
        server.shutdown()

        Host.start()
        // true and false give separate clients.
        assertNotSame(ApiManger.getApi(true), ApiManger.getApi(false))
        runBlocking {
            // The true client returns two servers from list; the false one posts info, which
            // ApiServerStub records.
            assertEquals(2, ApiManger.getApi(true).list().netList1.size)
            assertEquals(200, ApiManger.getApi(false).postInfo(mapOf("k" to "t3")).code)
        }
        assertTrue(ApiServerStub.posts.last().contains("t3"))
    }

    @Test
    fun vpDataBeanAdapter() {
        val ad = Moshi.Builder().build().adapter(VpDataBean::class.java)
        // Unknown keys such as x are skipped, and absent fields take their defaults.
        assertEquals(VpDataBean(netList1 = listOf(NetItem(name = "a"))), ad.fromJson("""{"x":{"y":[1]},"netList1":[{"name":"a"}]}"""))
        assertEquals(VpDataBean(2, "h", emptyList(), null), ad.fromJson("""{"certCode":2,"certHttps":"h","netList1":[],"netList2":null}"""))
        val bean = VpDataBean(1, "h", listOf(NetItem(name = "a").apply { isRequestSort = true }), listOf(NetItem(name = "b")))
        val json = ad.toJson(bean)
        // isRequestSort is not written, yet the round trip still equals bean, so the flag takes no
        // part in equality.
        assertFalse(json.contains("isRequestSort"))
        assertEquals(bean, ad.fromJson(json))
        // netList1 is required and non-null, while certCode may be absent but not null; each case
        // here breaks one of these rules.
        for (bad in listOf("""{"certCode":1}""", """{"netList1":null}""", """{"certCode":null,"netList1":[]}"""))
            assertThrows(JsonDataException::class.java) { ad.fromJson(bad) }
    }
}
