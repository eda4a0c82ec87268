/*
 * Starts a BeamServer before each JUnit test, over fresh web and data folders taken from a
 * TemporaryFolder rule, and stops it after the test. Tests reach the server in three ways. call,
 * send and json go over plain HTTP to the loopback httpPort. lan hands an HttpRequest straight to
 * server.handle, with no socket. ws opens a WebSocket whose text frames collect in a queue. JUnit
 * 4 applies the rule around the @Before and @After methods, so the folder exists before
 * startServer runs and is deleted only after stopServer.
 */
package dev.privonix.server

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.net.URL
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** A real BeamServer on free loopback ports, over a temporary web folder and data dir. */
abstract class ServerFixture {
    @get:Rule val tmp = TemporaryFolder()
    lateinit var web: File
    lateinit var data: File
    lateinit var server: BeamServer

    class Reply(val status: Int, val headers: Map<String?, List<String>>, val body: ByteArray) {
        val text get() = String(body, Charsets.UTF_8)
        val json get() = Json.parse(text)
        /**
         * HttpURLConnection lists the status line under a null key, which never matches here. The
         * match ignores case and gives only the first value, or null when the header is absent.
         */
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.first()
    }

    @Before fun startServer() {
        web = tmp.newFolder("web"); data = tmp.newFolder("data")
        server = BeamServer(DirWebSource(web), data, freePort(), freePort())
        server.start()
    }

    @After fun stopServer() = server.stop()

    companion object {
        /** A TLS context that trusts exactly the server certificate kept in [certFile]. */
        fun trusting(certFile: File): SSLContext {
            val trust = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                // The keystore is loaded empty, from null, and then holds one certificate under
                // the alias "s". The trust managers built from it therefore accept that
                // certificate alone.
                load(null, null); setCertificateEntry("s", CertificateFactory.getInstance("X.509").generateCertificate(certFile.inputStream()))
            }
            return SSLContext.getInstance("TLS").apply { init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null) }
        }
    }

    /**
     * Port 0 makes the OS pick a free ephemeral port. The socket is closed on return and only the
     * number is kept.
     */
    fun freePort() = ServerSocket(0).use { it.localPort }

    fun call(method: String, path: String, body: ByteArray? = null, headers: Map<String, String> = emptyMap()): Reply {
        val c = URL("http://127.0.0.1:${server.httpPort}$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        // Redirects are not followed, so tests see the 3xx status and its Location header
        // themselves.
        c.instanceFollowRedirects = false
        headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body) } }
        val s = c.responseCode
        // For a status of 400 or more, reading inputStream throws, so the body comes from
        // errorStream. That stream can be null when there is no body, which gives an empty array.
        val b = (if (s < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
        return Reply(s, c.headerFields, b)
    }

    /** A call whose body, if any, is [body] written as JSON. */
    fun send(method: String, path: String, body: Any?) = call(method, path, body?.let { Json.stringify(it).toByteArray() })

    fun json(method: String, path: String, body: Any? = null) = send(method, path, body).json

    /** A request from another machine on the LAN, handed to the server as its connection would. */
    fun lan(method: String, path: String, query: Map<String, String> = emptyMap(), headers: Map<String, String> = emptyMap(),
            tls: Boolean = true, body: ByteArray = ByteArray(0)) =
        server.handle(HttpRequest(method, path, query, headers, body, false, tls))

    class Ws(val socket: WebSocket, val inbox: LinkedBlockingQueue<String>) {
        // Waits up to 5 seconds for a frame and throws IllegalStateException if none arrives.
        fun next(): Map<String, Any?> = Json.parseObject(inbox.poll(5, TimeUnit.SECONDS) ?: error("no message"))
        fun send(text: String) { socket.sendText(text, true).join() }
    }

    fun ws(role: String): Ws {
        val inbox = LinkedBlockingQueue<String>()
        val socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://127.0.0.1:${server.httpPort}/ws?role=$role"), object : WebSocket.Listener {
                override fun onText(w: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
                    // The default onOpen requests only the first message. Requesting one more
                    // after each frame keeps messages coming. A message split into parts (last
                    // false) is queued as separate entries.
                    inbox += data.toString(); w.request(1); return null
                }
            }).join()
        return Ws(socket, inbox)
    }
}
