// Stand-in for TrueTime (com.github.instacart:truetime-android, served only by JitPack): one SNTP
// query over UDP to the NTP host, on the port of the system property truetime.ntp.port (default 123).
package com.instacart.library.truetime

import android.util.Log
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.nio.ByteBuffer
import java.util.Date

class TrueTime private constructor() {
    private var ntpHost = "1.us.pool.ntp.org"
    private var connectionTimeoutMillis = 30_000
    private var loggingEnabled = false

    fun withNtpHost(ntpHost: String): TrueTime = apply { this.ntpHost = ntpHost }

    fun withConnectionTimeout(timeoutInMillis: Int): TrueTime = apply { connectionTimeoutMillis = timeoutInMillis }

    fun withLoggingEnabled(isLoggingEnabled: Boolean): TrueTime = apply { loggingEnabled = isLoggingEnabled }

    /**
     * Asks the NTP host for the time and keeps it; after this, now() gives the host's time.
     */
    @Throws(IOException::class)
    fun initialize() {
        val port = System.getProperty("truetime.ntp.port", "123").toInt()
        DatagramSocket().use { socket ->
            socket.soTimeout = connectionTimeoutMillis
            val request = ByteArray(NTP_PACKET_SIZE)
            request[0] = 0x1B // leap indicator 0, version 3, mode 3 (client)
            val originateMillis = System.currentTimeMillis()
            val originateNanos = System.nanoTime()
            writeTimestamp(request, TRANSMIT_OFFSET, originateMillis)
            socket.send(DatagramPacket(request, request.size, InetAddress.getByName(ntpHost), port))

            val response = DatagramPacket(ByteArray(NTP_PACKET_SIZE), NTP_PACKET_SIZE)
            socket.receive(response)
            val responseNanos = System.nanoTime()
            val responseMillis = originateMillis + (responseNanos - originateNanos) / 1_000_000
            // Unlike TrueTime, which rejects replies with a bad mode, stratum, leap indicator,
            // root delay or root dispersion, this stub reads the timestamps from whatever reply
            // arrives without checking any of them.
            val data = response.data
            val receiveMillis = readTimestamp(data, RECEIVE_OFFSET)
            val transmitMillis = readTimestamp(data, TRANSMIT_OFFSET)
            // Clock offset as SNTP defines it: ((T2 - T1) + (T3 - T4)) / 2.
            val offsetMillis = ((receiveMillis - originateMillis) + (transmitMillis - responseMillis)) / 2
            synchronized(TrueTime) {
                syncedTimeMillis = responseMillis + offsetMillis
                syncedNanos = responseNanos
            }
            if (loggingEnabled) {
                Log.i(TAG, "SNTP time from $ntpHost: offset $offsetMillis ms")
            }
        }
    }

    companion object {
        private const val TAG = "TrueTime"
        private const val NTP_PACKET_SIZE = 48
        private const val RECEIVE_OFFSET = 32
        private const val TRANSMIT_OFFSET = 40

        /**
         * Seconds from 1900-01-01 (NTP's epoch) to 1970-01-01.
         */
        private const val NTP_EPOCH_OFFSET_SECONDS = 2_208_988_800L

        private val instance = TrueTime()

        private var syncedTimeMillis: Long? = null
        private var syncedNanos = 0L

        @JvmStatic
        fun build(): TrueTime = instance

        @JvmStatic
        fun isInitialized(): Boolean = synchronized(TrueTime) { syncedTimeMillis != null }

        /**
         * The NTP host's time, carried on with the monotonic clock since the query.
         */
        @JvmStatic
        fun now(): Date = synchronized(TrueTime) {
            val synced = syncedTimeMillis ?: throw IllegalStateException("You need to call init() on TrueTime at least once.")
            Date(synced + (System.nanoTime() - syncedNanos) / 1_000_000)
        }

        private fun readTimestamp(buffer: ByteArray, offset: Int): Long {
            val seconds = ByteBuffer.wrap(buffer, offset, 4).int.toLong() and 0xFFFFFFFFL
            val fraction = ByteBuffer.wrap(buffer, offset + 4, 4).int.toLong() and 0xFFFFFFFFL
            return (seconds - NTP_EPOCH_OFFSET_SECONDS) * 1000 + fraction * 1000 / 0x100000000L
        }

        private fun writeTimestamp(buffer: ByteArray, offset: Int, millis: Long) {
            val seconds = millis / 1000 + NTP_EPOCH_OFFSET_SECONDS
            val fraction = (millis % 1000) * 0x100000000L / 1000
            ByteBuffer.wrap(buffer, offset, 8).putInt(seconds.toInt()).putInt(fraction.toInt())
        }
    }
}
