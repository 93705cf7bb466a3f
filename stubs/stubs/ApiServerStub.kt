// Stand-in for the app's API server (api.service.example): a MockWebServer speaking
// ApiManger.EncryptInterceptor's protocol (bodies AES-encrypted with CryptUtils, then gzipped).
// GET /list and /config serve stubs/data/servers.json and config.json; POST /info is recorded.
package stubs

import com.model1.CryptUtils
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.File
import java.util.Collections
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ApiServerStub {
    /** Each postInfo body, decoded to its JSON string. */
    @JvmField
    val posts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Starts the server and sets `bytes.api.url`; returns that base URL (ends with '/'). */
    fun start(): String {
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val json = when (request.requestUrl?.encodedPath) {
                    "/list" -> File("stubs/data/servers.json").readBytes()
                    "/config" -> File("stubs/data/config.json").readBytes()
                    "/info" -> {
                        val body = GZIPInputStream(request.body.inputStream()).use { it.readBytes() }
                        posts += String(CryptUtils.decryptAESData(body))
                        """{"code":200,"info":"ok"}""".toByteArray()
                    }
                    else -> return MockResponse().setResponseCode(404)
                }
                val out = Buffer()
                GZIPOutputStream(out.outputStream()).use { it.write(CryptUtils.encryptAESData(json)) }
                return MockResponse().setBody(out)
            }
        }
        server.start()
        return server.url("/").toString().also { System.setProperty("bytes.api.url", it) }
    }
}
