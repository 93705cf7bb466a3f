/*
 * After start(), a main-looper loop reads this UID's received and sent byte counters each second.
 * It gives listeners the counters plus their growth since the baseline taken at start(). Calling
 * start() while running keeps the old baseline; after markDisconnecting(), the next start() takes
 * a new one.
 */
package monitor

import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import android.os.Process

/** Polls the app's traffic every second while started; reports totals and bytes since start(). */
class TrafficMonitor {
    interface TrafficListener {
        fun reportTraffic(cumRx: Long, cumTx: Long, sessionRx: Long, sessionTx: Long)
    }

    val listeners = mutableListOf<TrafficListener>()
    private val handler = Handler(Looper.getMainLooper())
    private var startRx = 0L
    private var startTx = 0L
    private var running = false

    private val poll = object : Runnable {
        override fun run() {
            val rx = rx()
            val tx = tx()
            // Iterating a copy lets listeners unsubscribe from inside the callback.
            listeners.toList().forEach { it.reportTraffic(rx, tx, rx - startRx, tx - startTx) }
            handler.postDelayed(this, 1000)
        }
    }

    fun start() {
        if (running) return
        running = true
        startRx = rx()
        startTx = tx()
        handler.post(poll)
    }

    fun markDisconnecting() {
        running = false
        handler.removeCallbacks(poll)
    }

    /**
     * The platform's -1 for unsupported counts becomes 0.
     */
    private fun rx() = TrafficStats.getUidRxBytes(Process.myUid()).coerceAtLeast(0)
    private fun tx() = TrafficStats.getUidTxBytes(Process.myUid()).coerceAtLeast(0)
}
