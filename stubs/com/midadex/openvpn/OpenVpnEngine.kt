// Stand-in for the OpenVPN engine (the native openvpn process on a device): it "connects" when a
// TCP connect (tcp) or a UDP round trip (udp) to the config's server:port succeeds within its timeout.
package com.midadex.openvpn

import android.os.Handler
import android.os.Looper
import connection.ConnectionConfig
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread

/** Reports each attempt's result to [listener] on the main thread; results of stopped attempts are dropped. */
class OpenVpnEngine(private val listener: (connected: Boolean) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private var attempt = 0

    fun start(config: ConnectionConfig) {
        val id = ++attempt
        thread {
            val ok = reachable(config.server, config.port.toInt(), config.udp, config.timeout * 1000)
            handler.post { if (id == attempt) listener(ok) }
        }
    }

    fun stop() {
        attempt++
    }
}

/** A TCP connect, or a UDP datagram sent and echoed back, within [timeoutMs]. */
fun reachable(host: String, port: Int, udp: Boolean, timeoutMs: Int): Boolean = try {
    if (udp) DatagramSocket().use {
        it.soTimeout = timeoutMs
        it.connect(InetSocketAddress(host, port))
        it.send(DatagramPacket(ByteArray(1), 1))
        it.receive(DatagramPacket(ByteArray(1), 1))
    } else Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
    true
} catch (e: Exception) {
    false
}
