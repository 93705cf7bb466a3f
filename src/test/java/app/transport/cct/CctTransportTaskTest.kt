/*
 * Robolectric tests. The first checks that the success screen follows the selected server. The
 * rest run CctTransportTask over each kind of object it wraps (an HTTP transport backend, a map
 * fed from a cursor, store calls and queries, a context scheduler, a component holder, a report
 * uploader and a latch) and assert the effect of each.
 */
package app.transport.cct

import android.database.MatrixCursor
import android.graphics.drawable.BitmapDrawable
import com.google.android.gms.tasks.Tasks
import com.google.firebase.crashlytics.internal.common.CrashlyticsReportWithSessionId
import com.midadex.bytes.data.NetItem
import com.midadex.bytes.data.VpDataTool
import com.midadex.bytes.ui.SuccessActivity
import component.Component
import component.ComponentHolder
import host.Host
import json.JsonRequestEncoder
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import persistence.EventStore.Entry
import persistence.StoreCall
import persistence.StoreQuery
import reports.ReportUploader
import runtime.TransportContext
import scheduling.ContextScheduler
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class CctTransportTaskTest {
    @Test
    fun successPageShowsServer() {
        Host.start()
        Host.waitFor { VpDataTool.netItem.value != null } // the first fetch is over
        val b = Host.open(SuccessActivity::class.java).binding
        // The drawable before the change, so the test can tell whether the flag was replaced.
        val flag = b.flagImage.drawable
        // Setting the LiveData value directly notifies the open screen's observers at once on this
        // thread, so the text can be checked without idling.
        VpDataTool.netItem.value = NetItem("jp-9", "Tokyo", "jp", "10.0.0.9")
        assertEquals(listOf("10.0.0.9", "Tokyo"), listOf(b.ipText.text.toString(), b.listNameText.text.toString()))
        val shown = b.flagImage.drawable as BitmapDrawable
        assertNotSame(flag, shown)
        assertNotNull(shown.bitmap)
        VpDataTool.netItem.value = NetItem("x", "Nowhere", "zz", "10.0.0.8") // no flag asset: image kept
        assertEquals("Nowhere", b.listNameText.text.toString())
        assertSame(shown, b.flagImage.drawable)
        Host.finish()
    }

    @Test
    fun httpSend() {
        val server = MockWebServer()
        val task = CctTransportTask(TransportBackend(JsonRequestEncoder(), 5000))
        // Posts to the mock server's /log path with API key "key" and casts the result; the
        // default body is the map a to 1.
        fun send(body: Any = mapOf("a" to 1)) =
            task.apply(TransportBackend.HttpRequest(server.url("/log").toUrl(), "key", body)) as TransportBackend.HttpResponse
        // The reply is gzipped JSON marked with Content-Encoding gzip, so the task must inflate it
        // to read nextRequestWaitMillis as nextRequestDelay 1234.
        val gz = Buffer().apply { GZIPOutputStream(outputStream()).use { it.write("""{"nextRequestWaitMillis":1234}""".toByteArray()) } }
        server.enqueue(MockResponse().setBody(gz).setHeader("Content-Encoding", "gzip"))
        val ok = send()
        val req = server.takeRequest()
        assertEquals(listOf("gzip", "application/json", "key"), listOf("Content-Encoding", "Content-Type", "X-Goog-Api-Key").map { req.getHeader(it) })
        // The request body itself is gzipped and holds the JSON encoding of the map.
        assertEquals("""{"a":1}""", GZIPInputStream(req.body.inputStream()).reader().readText())
        assertEquals(listOf(200L, 1234L), listOf(ok.code.toLong(), ok.nextRequestDelay))
        for (code in listOf(301, 302, 307)) {
            server.enqueue(MockResponse().setResponseCode(code).setHeader("Location", "http://x.test/$code"))
            // Each redirect code surfaces its Location header as the response's redirect URL.
            assertEquals(URL("http://x.test/$code"), send().redirect)
        }
        server.enqueue(MockResponse().setResponseCode(404))
        assertEquals(404, send().code)
        assertEquals(400, send(File("x")).code) // Moshi cannot encode it
        server.shutdown()
        assertEquals(500, send().code) // refused
    }

    @Test
    fun otherKinds() {
        val map = HashMap<Any, Any>()
        // Two rows share id 4, so they must end up grouped in one set under that key.
        val cursor = MatrixCursor(arrayOf("id", "name", "value")).apply {
            addRow(arrayOf<Any>(4L, "a", "x")); addRow(arrayOf<Any>(4L, "b", "y")); addRow(arrayOf<Any>(7L, "c", "z"))
        }
        CctTransportTask(map).apply(cursor)
        cursor.close()
        assertEquals(mapOf(4L to setOf(Entry("a", "x", null), Entry("b", "y", null)), 7L to setOf(Entry("c", "z", null))), map)
        // flush returns whatever the wrapped call or query returns.
        assertEquals("c", CctTransportTask(StoreCall { "c" }).flush())
        assertEquals("q", CctTransportTask(StoreQuery { "q" }).flush())
        val contexts = listOf(TransportContext(), TransportContext())
        val scheduled = ArrayList<Any>()
        // The scheduler gets every context from the supplier, each paired with 1.
        CctTransportTask(ContextScheduler({ contexts }, { c, n -> scheduled += c to n })).flush()
        assertEquals(contexts.map { it to 1 }, scheduled)
        val holder = ComponentHolder()
        val component = Component()
        CctTransportTask(holder).onComplete { component }
        assertSame(component, holder.reference.get())
        val file = File.createTempFile("report", ".json")
        val uploader = CctTransportTask(ReportUploader())
        // A successful task deletes the report's file and yields true; a failed task yields false.
        assertEquals(true, uploader.then(Tasks.forResult(CrashlyticsReportWithSessionId(file, "s"))))
        assertFalse(file.exists())
        assertEquals(false, uploader.then(Tasks.forException<Any>(Exception("no"))))
        val latch = CountDownLatch(1)
        // Calling then on a completed task counts the latch down.
        CctTransportTask(latch).then(Tasks.forResult(null))
        assertEquals(0L, latch.count)
    }
}
