/*
 * Builds two Retrofit ApiService instances on one base URL, and getApi chooses between them. They
 * differ only in their OkHttp clients, which use 30-second and 60-second timeouts. Each client
 * runs EncryptInterceptor ahead of a body-level logging interceptor. Outgoing bodies are therefore
 * AES-encrypted through CryptUtils and gzipped, and 200 responses are gunzipped and decrypted
 * before Moshi parses them. Clients and services are created lazily on first access, and the base
 * URL comes from the bytes.api.url system property or its default.
 */
package com.midadex.bytes.api

import com.model1.CryptUtils
import com.squareup.moshi.Moshi
import remote.ApiService
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import okio.Buffer
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

object ApiManger {

    /**
     * A null here would leave the rewritten request and response bodies with no content type.
     */
    val jsonMediaType = try {
        "application/json; charset=utf-8".toMediaType()
    } catch (e: IllegalArgumentException) {
        null
    }

    /**
     * Encrypts and gzips request bodies, then gunzips and decrypts successful responses.
     */
    class EncryptInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            val requestBody: RequestBody? = request.body;

            // Any request with a body is read fully into memory, encrypted and gzipped. It is then
            // resent as POST whatever its original method, with a domain header added and the JSON
            // media type kept even though the bytes are gzip.
            if(requestBody!=null){
                val buffer = Buffer();
                requestBody.writeTo(buffer);
                val body = buffer.readByteArray();
                val encryptBody = CryptUtils.encryptAESData(body);
                val fis = ByteArrayInputStream(encryptBody)
                val bos = ByteArrayOutputStream()
                val gzipStream = GZIPOutputStream(bos)
                val buf = ByteArray(1024)
                var len: Int
                while (fis.read(buf, 0, buf.size).also { len = it } != -1) {
                    gzipStream.write(buf, 0, len)
                }
                // finish writes the gzip trailer; without it the bytes would not form a complete
                // gzip stream.
                gzipStream.finish()
                gzipStream.flush()
                gzipStream.close()
                val gzipData = bos.toByteArray()
                fis.close()
                bos.close()
                val requestBuild = request.newBuilder();
                requestBuild.method("POST",gzipData.toRequestBody(jsonMediaType, 0 ,gzipData.size));
                requestBuild.addHeader("domain", "api.service.example")
                request = requestBuild.build();
            }
            val response = chain.proceed(request);
            // Non-200 responses, including other 2xx codes, and responses without a body are
            // returned unchanged. Callers therefore see the server's raw bytes in those cases.
            if (response.code != 200) return response;
            val responseBody = response.body ;
            if (responseBody == null) return response;
            val contentLength = responseBody.contentLength()
            // An unknown length is -1, which passes both this check and the length comparison
            // below.
            if (contentLength > Int.MAX_VALUE) {
                throw IOException("Cannot buffer entire body for content length: $contentLength")
            }
            val  bodyBytes  = responseBody.source().use{ buffer ->
                buffer.readByteArray()
            }
            val realBodyLength = bodyBytes.size
            if (contentLength != -1L && contentLength != realBodyLength.toLong()) {
                throw IOException("Content-Length ($contentLength) and stream length ($realBodyLength) disagree")
            }

            val fis = ByteArrayInputStream(bodyBytes)
            val bos = ByteArrayOutputStream()
            // Assumes every 200 body is gzip. Any other body makes this stream throw an
            // IOException out of the call.
            val gzipStream = GZIPInputStream(fis)
            val buf = ByteArray(1024)
            var len: Int
            while (gzipStream.read(buf, 0, buf.size).also { len = it } != -1) {
                bos.write(buf, 0, len)
            }
            bos.flush()
            gzipStream.close()
            fis.close()
            val encryptedBody = bos.toByteArray();
            bos.close();
            val content = CryptUtils.decryptAESData(encryptedBody);
            val responseBuffer = Buffer();
            responseBuffer.write(content);
            // Swaps in the decrypted bytes with their own length, so the converter reads plain
            // JSON.
            return response.newBuilder()
                .body(responseBuffer.asResponseBody(jsonMediaType, content.size.toLong()))
                .build()
        }

    }


    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(30, TimeUnit.SECONDS)
            writeTimeout(30, TimeUnit.SECONDS)
            readTimeout(30, TimeUnit.SECONDS)
            callTimeout(30, TimeUnit.SECONDS)
            // Interceptors run in the order added, so the logger sits nearer the network. It sees
            // the encrypted, gzipped request and the raw response before decryption.
            addInterceptor(EncryptInterceptor())
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            })

        }.build()
    }

    private val upClient: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(60, TimeUnit.SECONDS)
            writeTimeout(60, TimeUnit.SECONDS)
            readTimeout(60, TimeUnit.SECONDS)
            callTimeout(60, TimeUnit.SECONDS)
            addInterceptor(EncryptInterceptor())
            addInterceptor(HttpLoggingInterceptor().apply {
                level = HttpLoggingInterceptor.Level.BODY
            })
        }.build()
    }

    private  val normalApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("bytes.api.url", "https://api.service.example"))
            .client(client)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
            .build()
            .create(ApiService::class.java)
    }
    private val upApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("bytes.api.url", "https://api.service.example"))
            .client(upClient)
            .addConverterFactory(MoshiConverterFactory.create(Moshi.Builder().build()))
            .build()
            .create(ApiService::class.java)
    }

    /**
     * true selects the 30-second client and false the 60-second one.
     */
    fun getApi(normal: Boolean ): ApiService{
        if(normal){
            return normalApi;
        }else{
            return upApi;
        }
    }
}
