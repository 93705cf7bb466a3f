/*
 * Declares the Retrofit suspend endpoints relative to the client's base URL: a map POSTed as the
 * body to info, and GETs of list and config decoded into data beans.
 */
package remote

import com.midadex.bytes.data.AppDataBean
import com.midadex.bytes.data.BaseData
import com.midadex.bytes.data.VpDataBean
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface ApiService {
    @POST("info")
    suspend fun postInfo(@Body map: Map<String, @JvmSuppressWildcards Any?>): BaseData

    @GET("list")
    suspend fun list(): VpDataBean

    @GET("config")
    suspend fun config(): AppDataBean
}
