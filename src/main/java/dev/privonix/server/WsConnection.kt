/*
 * Writes unfragmented server-side WebSocket frames to one socket, locking on the output stream so
 * that concurrent sends from this object do not interleave. Any write failure closes the
 * connection, and later sends are silently dropped.
 */
package dev.privonix.server

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.Socket

/** Server-side handle for one accepted WebSocket connection (lightweight, blocking). */
class WsConnection internal constructor(
    private val socket: Socket,
    private val out: OutputStream,
    val request: HttpRequest,
) {
    /** Arbitrary per-connection state owned by the handler. */
    var tag: Any? = null

    /**
     * Volatile so that a close on one thread is seen by sendFrame's check on other threads.
     */
    @Volatile
    var open: Boolean = true
        private set

    fun sendText(s: String) = sendFrame(0x1, s.toByteArray(Charsets.UTF_8))

    fun sendBinary(b: ByteArray) = sendFrame(0x2, b)

    internal fun sendFrame(opcode: Int, payload: ByteArray) {
        if (!open) return
        val header = ByteArrayOutputStream(10)
        header.write(0x80 or opcode) // FIN = 1
        val n = payload.size
        when {
            n < 126 -> header.write(n) // mask bit 0 for server→client
            // Lengths from 126 to 65535 use the 16-bit extended form; for example, 300 bytes gives
            // 126, 0x01, 0x2C.
            n < 65536 -> { header.write(126); header.write(n shr 8); header.write(n and 0xff) }
            else -> {
                header.write(127)
                // Writes the length as eight big-endian bytes, most significant first.
                for (s in 56 downTo 0 step 8) header.write(((n.toLong() shr s) and 0xff).toInt())
            }
        }
        try {
            synchronized(out) {
                out.write(header.toByteArray())
                out.write(payload)
                out.flush()
            }
        } catch (_: Exception) {
            close()
        }
    }

    fun close() {
        open = false
        try {
            socket.close()
        } catch (_: Exception) {
        }
    }
}
