// Stand-in NTP server, not part of the app. This machine has no network, so TimeSync's public NTP
// hosts can't answer; tests and the start command run this instead and point TimeSync at it with
// the system property "skyalarms.ntp.server". It answers SNTP requests over UDP on 127.0.0.1 from
// this machine's clock, shifted by offsetMs.
package stubs

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Instant

class NtpStub(private val offsetMs: Long = 0) : AutoCloseable {
    private val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())

    /** "host:port" to give TimeSync. */
    val address: String = "127.0.0.1:${socket.localPort}"

    init {
        Thread(::serve, "ntp-stub").apply { isDaemon = true }.start()
    }

    private fun serve() {
        val request = ByteArray(48)
        while (!socket.isClosed) {
            val packet = DatagramPacket(request, request.size)
            try {
                socket.receive(packet)
                val received = now()
                val reply = ByteArray(48)
                // Version is fixed at 4, where a real SNTP server copies the client's; root delay,
                // dispersion and reference ID stay zero.
                reply[0] = (4 shl 3 or 4).toByte() // no leap warning, version 4, mode 4 (server)
                reply[1] = 1 // stratum 1: a primary reference
                System.arraycopy(request, 40, reply, 24, 8) // originate = the client's transmit time
                writeTime(reply, 16, received) // reference time
                writeTime(reply, 32, received) // receive time
                writeTime(reply, 40, now()) // transmit time
                socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
            } catch (e: IOException) {
                return
            }
        }
    }

    private fun now(): Long = Instant.now().toEpochMilli() + offsetMs

    private fun writeTime(b: ByteArray, at: Int, epochMs: Long) {
        val seconds = epochMs / 1000 + 2_208_988_800L // NTP counts from 1900
        val fraction = (epochMs % 1000) * 0x1_0000_0000L / 1000
        for (i in 0 until 4) {
            b[at + i] = (seconds shr (24 - 8 * i)).toByte()
            b[at + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
        }
    }

    override fun close() = socket.close()
}
