/*
 * Keeps the latest VPN state and byte counters in volatile fields that any thread may read, and
 * fans each change out to listeners on the main thread. Each value is stored before listeners are
 * told, so a listener that reads the fields sees at least that update.
 */
package monitor

import android.os.Handler
import android.os.Looper
import com.midadex.vpncore.base.VPN
import java.util.concurrent.CopyOnWriteArrayList

object VpnMonitor {
    val byteCountListeners: MutableList<VPN.ByteCountListener> = CopyOnWriteArrayList()
    val stateListeners: MutableList<VPN.VpnStateListener> = CopyOnWriteArrayList()
    val serverEntries: MutableList<VPN.VpnServerEntry> = CopyOnWriteArrayList()

    @Volatile var state = VPN.VPNState.NOT_CONNECTED
        private set
    @Volatile var downSpeed = 0L
        private set
    @Volatile var upSpeed = 0L
        private set
    @Volatile var downTotal = 0L
        private set
    @Volatile var upTotal = 0L
        private set

    fun publish(state: VPN.VPNState) {
        this.state = state
        onMain { stateListeners.forEach { it.onVpnStateChanged(state) } }
    }

    fun updateBytes(downSpeed: Long, upSpeed: Long, downTotal: Long, upTotal: Long) {
        this.downSpeed = downSpeed
        this.upSpeed = upSpeed
        this.downTotal = downTotal
        this.upTotal = upTotal
        onMain { byteCountListeners.forEach { it.onByteCountUpdate(downSpeed, upSpeed, downTotal, upTotal) } }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread, listeners run before publish or updateBytes returns; from other
        // threads they are queued and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
    }
}
