/*
 * requestTime sends one SNTP client packet that carries the device's wall time in its transmit
 * field, then waits up to timeoutMs for a single reply. It drops a reply that fails any validity
 * check and computes the server time with the standard offset formula. ntpTime and
 * ntpTimeReference are written together and only on success, so a caller can add elapsedRealtime
 * minus ntpTimeReference to ntpTime to get the current time. The round trip is measured on
 * elapsedRealtime, so a wall-clock change during the request does not skew it. Network and
 * argument errors return false instead of throwing.
 */
package com.mk.skyalarms

import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

/** Simple SNTP client (RFC 4330) over UDP. A host may carry a port as "host:port". */
class SntpClient {
    /** Server time in epoch ms, corrected for the round trip, as of [ntpTimeReference]. */
    var ntpTime = 0L
        /**
         * Only requestTime writes it, on success.
         */
        private set
    /** [SystemClock.elapsedRealtime] at the moment [ntpTime] was measured. */
    var ntpTimeReference = 0L
        private set

    fun requestTime(host: String, timeoutMs: Int): Boolean {
        // For "name:1234" this gives port 1234 and name "name"; text without a numeric suffix
        // gives a null port, the whole string as the name, and NTP_PORT.
        val port = host.substringAfterLast(':', "").toIntOrNull()
        val name = if (port != null) host.substringBeforeLast(':') else host
        return try {
            DatagramSocket().use { socket ->
                socket.soTimeout = timeoutMs
                val request = ByteArray(PACKET_SIZE)
                // Sets leap 0, version 3 in bits 3 to 5 and client mode 3 in the low bits, which
                // makes the first byte 27.
                request[0] = (VERSION shl 3 or MODE_CLIENT).toByte()
                val requestTime = System.currentTimeMillis()
                val requestTicks = SystemClock.elapsedRealtime()
                writeTime(request, TRANSMIT_OFFSET, requestTime)
                socket.send(DatagramPacket(request, PACKET_SIZE, InetAddress.getByName(name), port ?: NTP_PORT))

                val reply = ByteArray(PACKET_SIZE)
                val packet = DatagramPacket(reply, PACKET_SIZE)
                socket.receive(packet)
                val responseTicks = SystemClock.elapsedRealtime()
                // The response's wall time is the request's wall time plus the monotonic elapsed
                // time, so both ends of the round trip sit on one timeline.
                val responseTime = requestTime + (responseTicks - requestTicks)

                // Leap value 3 marks a server whose clock is unsynchronized.
                val leap = (reply[0].toInt() shr 6) and 3
                val mode = reply[0].toInt() and 7
                val stratum = reply[1].toInt() and 0xff
                val transmit = readTime(reply, TRANSMIT_OFFSET)
                // The reply must be a server's answer to this very request.
                val answersUs = (0 until 8).all { reply[ORIGINATE_OFFSET + it] == request[TRANSMIT_OFFSET + it] }
                if (packet.length < PACKET_SIZE || leap == 3 || (mode != MODE_SERVER && mode != MODE_BROADCAST) ||
                    stratum !in 1..15 || transmit == 0L || !answersUs
                ) return false

                val receive = readTime(reply, RECEIVE_OFFSET)
                // Offset = ((T2 - T1) + (T3 - T4)) / 2; for example, request 1000, server receive
                // 1600, server transmit 1610 and response 1210 give (600 + 400) / 2 = 500, so
                // ntpTime = 1710.
                val clockOffset = ((receive - requestTime) + (transmit - responseTime)) / 2
                ntpTime = responseTime + clockOffset
                ntpTimeReference = responseTicks
                true
            }
        } catch (e: IOException) {
            false
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    private companion object {
        const val PACKET_SIZE = 48
        const val NTP_PORT = 123
        const val VERSION = 3
        const val MODE_CLIENT = 3
        const val MODE_SERVER = 4
        const val MODE_BROADCAST = 5
        const val ORIGINATE_OFFSET = 24
        const val RECEIVE_OFFSET = 32
        const val TRANSMIT_OFFSET = 40
        // Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01.
        const val OFFSET_1900_TO_1970 = 2_208_988_800L

        /**
         * Reads 4 bytes big-endian as an unsigned value; masking each byte with 0xff keeps the
         * sign bit from spreading into the Long.
         */
        fun read32(b: ByteArray, at: Int): Long =
            (0 until 4).fold(0L) { acc, i -> (acc shl 8) or (b[at + i].toLong() and 0xff) }

        fun readTime(b: ByteArray, at: Int): Long {
            val seconds = read32(b, at)
            val fraction = read32(b, at + 4)
            // An all-zero timestamp means unset; returning 0 here is what lets requestTime reject
            // a reply whose transmit time is 0.
            if (seconds == 0L && fraction == 0L) return 0L
            // The fraction counts units of 1/2^32 of a second; for example, 0x80000000 gives 500
            // ms.
            return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x1_0000_0000L
        }

        fun writeTime(b: ByteArray, at: Int, epochMs: Long) {
            val seconds = epochMs / 1000 + OFFSET_1900_TO_1970
            // For example, epochMs 1500 gives 1 second plus the 1900 offset, and a fraction of 500
            // * 2^32 / 1000 = 2^31.
            val fraction = (epochMs % 1000) * 0x1_0000_0000L / 1000
            for (i in 0 until 4) {
                // Writes each value big-endian; toByte keeps only the low 8 bits of each shift.
                b[at + i] = (seconds shr (24 - 8 * i)).toByte()
                b[at + 4 + i] = (fraction shr (24 - 8 * i)).toByte()
            }
        }
    }
}
