package flags

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.midadex.bytes.app.NetApplication
import java.io.IOException

object CountryFlags {
    // The flag bytes of assets country/<code>.webp, or null when there is none.
    fun loadFlag(code: String): ByteArray? = try {
        // use closes the asset stream even when reading throws.
        NetApplication.instance.assets.open("country/$code.webp").use { it.readBytes() }
    } catch (e: IOException) {
        null
    }

    /**
     * Returns null when the bytes do not decode as an image, such as an empty array.
     */
    fun prepareFlag(flag: ByteArray): Bitmap? = BitmapFactory.decodeByteArray(flag, 0, flag.size)
}
