/*
 * Starts a BeamServer when the activity is created, serving web files from the app's assets (a
 * missing asset yields null) and keeping its data in filesDir. It then shows the server's root
 * page in a WebView with JavaScript on, and onDestroy stops the server before the activity goes.
 */
package dev.privonix.app

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.webkit.WebView
import dev.privonix.server.BeamServer
import dev.privonix.server.WebSource
import java.io.IOException
import java.io.InputStream

/** The projector's screen: starts the server and shows its stage page full screen. */
class MainActivity : Activity() {
    private lateinit var server: BeamServer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val web = object : WebSource {
            override fun open(path: String): InputStream? =
                try { assets.open(path) } catch (_: IOException) { null }
        }
        server = BeamServer(web, filesDir, log = { Log.i("PrivoNix", it) })
        // finish is posted with runOnUiThread, so it runs on the main thread whichever thread
        // calls onQuit.
        server.onQuit = { runOnUiThread { finish() } }
        server.health = {
            val rt = Runtime.getRuntime()
            mapOf("heapUsed" to rt.totalMemory() - rt.freeMemory(), "heapMax" to rt.maxMemory(),
                "threads" to Thread.activeCount())
        }
        server.start()
        val view = WebView(this)
        view.settings.javaScriptEnabled = true
        setContentView(view)
        view.loadUrl("http://localhost:${server.httpPort}/")
    }

    override fun onDestroy() {
        server.stop()
        super.onDestroy()
    }
}
