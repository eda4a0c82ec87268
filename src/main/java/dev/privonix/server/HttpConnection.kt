/*
 * Serves one accepted socket: it parses HTTP/1.1 requests from a shared buffered stream, passes
 * each to the handler function and writes its response, looping while the client keeps the
 * connection alive. A request with an Upgrade: websocket header switches the same stream to
 * WebSocket framing. Frames are then decoded, reassembled into messages and dispatched to the
 * WsHandler until close or EOF. maxBody caps both HTTP bodies and WebSocket messages, any
 * exception ends the connection, and the socket is closed when run returns.
 */
package dev.privonix.server

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64

/** Per-connection loop: keep-alive HTTP requests, then a WebSocket upgrade if asked. */
public class HttpConnection(
    private val socket: Socket,
    private val isTls: Boolean,
    private val handler: (HttpRequest) -> HttpResponse,
    private val ws: WsHandler,
    private val maxBody: Int = 48 * 1024 * 1024,
) {
    fun run() {
        try {
            socket.tcpNoDelay = true
            // Idle keep-alive connections time out after 60 s without input; the resulting
            // exception is swallowed below and the socket is closed.
            socket.soTimeout = 60_000
            // One buffered stream is reused for every request and for the WebSocket phase, so
            // bytes read ahead past one request are not lost.
            val input = BufferedInputStream(socket.getInputStream(), 16 * 1024)
            val out = socket.getOutputStream()
            serve(input, out)
        } catch (_: Exception) {
            // disconnects / malformed framing end the connection
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    private fun serve(input: BufferedInputStream, out: OutputStream) {
        while (true) {
            // Null means EOF or an unusable request line, which ends the loop.
            val req = readRequest(input) ?: return
            if (req.headers["upgrade"]?.lowercase() == "websocket") {
                serveWebSocket(req, input, out)
                return
            }
            val res = try {
                handler(req)
            } catch (e: Exception) {
                // A handler exception becomes a JSON 500 whose error text is the exception message
                // or, if there is none, its class name.
                HttpResponse.error(500, e.message ?: e.javaClass.simpleName)
            }
            // HEAD responses carry the full headers, including the body's Content-Length, but no
            // body bytes.
            writeResponse(out, res, headOnly = req.method == "HEAD")
            // Without Connection: close the loop waits for the next request on the same socket.
            if (req.headers["connection"]?.lowercase() == "close") return
        }
    }

    // ---- HTTP request parsing -------------------------------------------

    private fun readLine(input: InputStream): String? {
        val sb = ByteArrayOutputStream(128)
        while (true) {
            val b = input.read()
            // At EOF a partial line is still returned; null comes back only when nothing was read.
            if (b < 0) return if (sb.size() == 0) null else sb.toString("ISO-8859-1")
            if (b == '\n'.code) return sb.toString("ISO-8859-1")
            // Every CR is dropped, so both CRLF and a bare LF end a line.
            if (b != '\r'.code) sb.write(b)
            // A line over 16 KiB throws, which run turns into a closed connection.
            if (sb.size() > 16 * 1024) error("Header line too long")
        }
    }

    private fun readRequest(input: InputStream): HttpRequest? {
        var line = readLine(input) ?: return null
        // Blank lines before the request line are skipped.
        while (line.isEmpty()) line = readLine(input) ?: return null
        val parts = line.split(' ')
        // A request line without a target, such as a lone GET, ends the connection.
        if (parts.size < 2) return null
        val headers = HashMap<String, String>()
        while (true) {
            // EOF inside the headers is treated like the blank line that ends them.
            val h = readLine(input) ?: break
            if (h.isEmpty()) break
            val c = h.indexOf(':')
            // Names are lowercased, so lookups elsewhere use lowercase keys; a repeated header
            // keeps its last value, and lines with nothing before the colon are dropped.
            if (c > 0) headers[h.substring(0, c).trim().lowercase()] = h.substring(c + 1).trim()
        }
        val target = parts[1]
        val q = target.indexOf('?')
        val rawPath = if (q >= 0) target.substring(0, q) else target
        val query = HashMap<String, String>()
        if (q >= 0) {
            for (kv in target.substring(q + 1).split('&')) {
                if (kv.isEmpty()) continue
                val e = kv.indexOf('=')
                val k = if (e >= 0) kv.substring(0, e) else kv
                val v = if (e >= 0) kv.substring(e + 1) else ""
                // URLDecoder turns + into a space here, and a malformed percent escape throws and
                // ends the connection; a repeated key keeps its last value.
                query[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
            }
        }
        // A missing or non-numeric Content-Length means an empty body.
        val len = headers["content-length"]?.toIntOrNull() ?: 0
        if (len < 0 || len > maxBody) error("Body too large")
        val body = ByteArray(len)
        var off = 0
        // read may return fewer bytes than asked for, so this loops until the declared length has
        // arrived.
        while (off < len) {
            val n = input.read(body, off, len - off)
            if (n < 0) throw EOFException()
            off += n
        }
        // The path is decoded with + protected as %2B, so /a+b%20c becomes /a+b c rather than /a b
        // c; the loopback flag comes from the peer address.
        return HttpRequest(
            parts[0].uppercase(),
            URLDecoder.decode(rawPath.replace("+", "%2B"), "UTF-8"),
            query,
            headers,
            body,
            socket.inetAddress?.isLoopbackAddress == true,
            isTls,
        )
    }

    // ---- HTTP response writing ------------------------------------------

    private fun writeResponse(out: OutputStream, res: HttpResponse, headOnly: Boolean) {
        // Statuses outside this table get the generic reason phrase Status.
        val reason = when (res.status) {
            200 -> "OK"; 204 -> "No Content"; 206 -> "Partial Content"; 302 -> "Found"; 400 -> "Bad Request"
            403 -> "Forbidden"; 404 -> "Not Found"; 405 -> "Method Not Allowed"
            416 -> "Range Not Satisfiable"
            500 -> "Internal Server Error"; 502 -> "Bad Gateway"; else -> "Status"
        }
        val head = buildString {
            append("HTTP/1.1 ").append(res.status).append(' ').append(reason).append("\r\n")
            append("Content-Type: ").append(res.contentType).append("\r\n")
            append("Content-Length: ").append(res.body.size).append("\r\n")
            // no-cache is added only when the response has no header spelled exactly
            // Cache-Control.
            if (!res.headers.containsKey("Cache-Control")) append("Cache-Control: no-cache\r\n")
            for ((k, v) in res.headers) append(k).append(": ").append(v).append("\r\n")
            append("\r\n")
        }
        out.write(head.toByteArray(Charsets.ISO_8859_1))
        if (!headOnly) out.write(res.body)
        out.flush()
    }

    // ---- WebSocket -------------------------------------------------------

    private fun serveWebSocket(req: HttpRequest, input: InputStream, out: OutputStream) {
        val key = req.headers["sec-websocket-key"]
        // A missing Sec-WebSocket-Key or a refusal from ws.accept yields a 403, after which serve
        // returns and the socket closes.
        if (key == null || !ws.accept(req)) {
            writeResponse(out, HttpResponse.error(403, "WebSocket rejected"), false); return
        }
        // The accept value is the Base64 of the SHA-1 of the client key joined with the fixed
        // WebSocket handshake GUID.
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray(Charsets.ISO_8859_1))
        )
        out.write(
            ("HTTP/1.1 101 Switching Protocols\r\n" +
                "Upgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept" + "\r\n\r\n").toByteArray(Charsets.ISO_8859_1)
        )
        out.flush()
        socket.soTimeout = 0 // no read timeout once upgraded
        socket.keepAlive = true

        // onOpen runs before any frame is read.
        val conn = WsConnection(socket, out, req)
        ws.onOpen(conn)
        var fragOpcode = 0
        var fragBuf = ByteArrayOutputStream()
        try {
            while (conn.open) {
                // Each frame starts with two bytes: FIN and the opcode in the first, the mask bit
                // and a 7-bit length in the second.
                val b0 = input.read(); val b1 = input.read()
                if (b0 < 0 || b1 < 0) break
                val fin = b0 and 0x80 != 0
                val opcode = b0 and 0x0F
                val masked = b1 and 0x80 != 0
                var len = (b1 and 0x7F).toLong()
                // Length 126 means a 16-bit big-endian length follows, and 127 means a 64-bit one;
                // for example b1 = 0xFE is masked with 126, and next bytes 0x01 0x00 give 256.
                if (len == 126L) len = ((readByte(input) shl 8) or readByte(input)).toLong()
                else if (len == 127L) { len = 0; repeat(8) { len = (len shl 8) or readByte(input).toLong() } }
                // A 64-bit length with the top bit set reads as negative and, like anything above
                // maxBody, closes the connection.
                if (len < 0 || len > maxBody) break
                val mask = ByteArray(4)
                if (masked) readFully(input, mask)
                val payload = ByteArray(len.toInt())
                readFully(input, payload)
                // Client payloads are unmasked by XORing byte i with mask[i mod 4].
                if (masked) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i and 3].toInt()).toByte()

                when (opcode) {
                    0x8 -> { conn.sendFrame(0x8, ByteArray(0)); break } // close
                    0x9 -> conn.sendFrame(0xA, payload)                 // ping -> pong
                    0xA -> { /* pong: ignore */ }
                    0x0, 0x1, 0x2 -> {
                        // A text or binary frame starts a new message and resets the buffer;
                        // continuation frames append and keep the earlier opcode.
                        if (opcode != 0x0) { fragOpcode = opcode; fragBuf = ByteArrayOutputStream(payload.size) }
                        // A message whose fragments exceed maxBody in total closes the connection.
                        if (fragBuf.size() + payload.size <= maxBody) fragBuf.write(payload) else break
                        if (fin) {
                            val data = fragBuf.toByteArray(); fragBuf = ByteArrayOutputStream()
                            try {
                                // Text messages are decoded as UTF-8 for onText; any other opcode
                                // goes to onBinary.
                                if (fragOpcode == 0x1) ws.onText(conn, String(data, Charsets.UTF_8))
                                else ws.onBinary(conn, data)
                            } catch (_: Exception) { /* keep the socket alive */ }
                        }
                    }
                    else -> break
                }
            }
        } finally {
            // Reached on close frames, unknown opcodes, EOF and read errors alike, so onClose is
            // called however the frame loop ends.
            conn.close()
            ws.onClose(conn)
        }
    }

    /**
     * Throws EOFException instead of returning -1, so a truncated frame header leaves the loop
     * through the exception path.
     */
    private fun readByte(input: InputStream): Int {
        val b = input.read(); if (b < 0) throw EOFException(); return b
    }

    /**
     * Loops because read may deliver fewer bytes than requested; EOF before the buffer is full
     * throws.
     */
    private fun readFully(input: InputStream, buf: ByteArray) {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) throw EOFException()
            off += n
        }
    }
}
