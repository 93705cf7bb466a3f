package profiles

import com.midadex.ikev2.data.VpnProfile

/** The profiles the engine takes next, in order. */
object ProfileQueue {
    val profiles = mutableListOf<VpnProfile>()
    var iterator: MutableIterator<VpnProfile>? = null

    /**
     * Returns the object itself, so every caller shares the one queue.
     */
    fun getInstance() = this
}
