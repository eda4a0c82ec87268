/*
 * Launches MainActivity under Robolectric and talks to its server on the fixed ports 8080 and
 * 8443. Plain HTTP to the root redirects to /stage/, a ten-character token is written to filesDir,
 * and the WebView loads localhost. HTTPS trusted through the saved certificate redirects to
 * /phone/, and POST /api/quit makes the activity finish.
 */
package dev.privonix.app

import android.os.Looper
import android.webkit.WebView
import dev.privonix.server.ServerFixture
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.Socket
import java.net.URL
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open(path: String, method: String = "GET") =
        (URL("http://127.0.0.1:8080$path").openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so the 302 and its Location can be checked.
            requestMethod = method; instanceFollowRedirects = false
        }

    @Test fun launchServesTheStageAndQuitStopsIt() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        open("/").let { assertEquals(302, it.responseCode); assertEquals("/stage/", it.getHeaderField("Location")) }
        assertTrue(File(activity.filesDir, "token.txt").readText().length == 10)
        assertEquals("http://localhost:8080/", shadowOf(shadowOf(activity).contentView as WebView).lastLoadedUrl)
        assertTrue(open("/stage/").inputStream.reader().readText().contains("/ws?role=stage"))
        val trust = ServerFixture.trusting(File(activity.filesDir, "tls-cert.der")).socketFactory
        fun tls(path: String) = (URL("https://localhost:8443$path").openConnection() as HttpsURLConnection)
            .apply { sslSocketFactory = trust; instanceFollowRedirects = false }
        assertEquals("/phone/", tls("/").getHeaderField("Location"))
        assertTrue(tls("/phone/").inputStream.reader().readText().contains("/ws?role=phone"))
        open("/api/quit", "POST").let { assertEquals(200, it.responseCode) }
        // The quit reaches finish through runOnUiThread, which here runs only once the main looper
        // is idled, so the loop idles it every 50 ms for up to 5 seconds.
        val until = System.currentTimeMillis() + 5000
        while (!activity.isFinishing && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50)
        }
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
        // After destroy, a refused connection shows that onDestroy closed the port.
        assertTrue(runCatching { Socket("127.0.0.1", 8080).close() }.exceptionOrNull() is ConnectException)
    }
}
