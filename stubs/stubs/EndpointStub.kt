// Stand-in for the VPN servers: on 127.0.0.1 it accepts TCP connections (OpenVPN over TCP) and
// echoes UDP datagrams (IKEv2 and OpenVPN over UDP) on the given ports.
package stubs

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread

object EndpointStub {
    val TCP_PORTS = listOf(11194)
    val UDP_PORTS = listOf(11195, 14500)

    fun start(tcpPorts: List<Int> = TCP_PORTS, udpPorts: List<Int> = UDP_PORTS) {
        val local = InetAddress.getLoopbackAddress()
        for (port in tcpPorts) {
            val server = ServerSocket(port, 50, local)
            // Closes each accepted connection at once, unlike an OpenVPN server.
            thread(isDaemon = true) { runCatching { while (true) server.accept().close() } }
        }
        for (port in udpPorts) {
            val socket = DatagramSocket(port, local)
            thread(isDaemon = true) {
                val packet = DatagramPacket(ByteArray(1500), 1500)
                runCatching { while (true) { packet.length = 1500; socket.receive(packet); socket.send(packet) } }
            }
        }
    }
}
