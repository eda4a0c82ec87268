/*
 * Runs the AI and stock-video routes against stubs/StubServices.java, started once for the class
 * as a separate Java process on a free loopback port. startStub waits until that port accepts
 * connections and then points every provider in StockVideos.PROVIDERS at it through
 * privonix.stock.<provider> system properties. The ai helper points the AI endpoint at it through
 * the config API instead. The tests check saved settings, generated pictures and ideas, search
 * caching and filters, prefetching, and imports into the media library.
 */
package dev.privonix.server

import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** Jobs 15 to 21 against the stand-in in stubs/, started here on a free loopback port. */
class OutsideServicesTest : ServerFixture() {
    companion object {
        private lateinit var stub: Process
        private var port = 0
        val stubBase get() = "https://127.0.0.1:$port"

        @BeforeClass @JvmStatic fun startStub() {
            // Port 0 makes the system pick a free port. The socket is closed at once so the child
            // process can bind that number.
            port = java.net.ServerSocket(0).use { it.localPort }
            // The java launcher under java.home runs the single source file directly, resolved
            // from the working directory, and shares this console.
            stub = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path, "stubs/StubServices.java", "$port")
                .inheritIO().start()
            val until = System.currentTimeMillis() + 60_000
            // Polls every 200 ms until a connection succeeds. The check fails after 60 seconds, or
            // as soon as the process has exited.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
                check(System.currentTimeMillis() < until && stub.isAlive) { "stand-in did not start" }
                Thread.sleep(200)
            }
            for (p in StockVideos.PROVIDERS) System.setProperty("privonix.stock.$p", stubBase)
        }

        @AfterClass @JvmStatic fun stopStub() { stub.destroy() }
    }

    private fun map(v: Any?) = v as Map<*, *>
    private fun results(path: String) = map(json("GET", path))["results"] as List<*>
    /**
     * Saves a full AI config aimed at the stub. The extra pairs are added last, so a key given in
     * settings replaces the default, as endpoint and apiKey do below.
     */
    private fun ai(vararg settings: Pair<String, Any?>) =
        json("PUT", "/api/ai/config", mapOf("endpoint" to stubBase, "apiKey" to "stub-key", "imageDeployment" to "pics",
            "chatDeployment" to "chat", "chatApiVersion" to "2024-10-21") + settings)
    /**
     * Folds bytes 16 to 19 of the saved file into a big-endian int, so bytes 0, 0, 6, 0 give 6 ×
     * 256 = 1536.
     */
    private fun pngWidth(asset: Any?) = File(data, "assets/${map(asset)["file"]}").readBytes()
        .let { b -> (16..19).fold(0) { acc, i -> (acc shl 8) or (b[i].toInt() and 0xff) } }

    @Test fun aiSettingsHideTheKey() {
        val saved = map(ai("imageFamily" to "dall-e-3", "unknown" to 1))
        // The reply reports hasKey instead of the key and drops the unknown setting.
        assertEquals(true, saved["hasKey"]); assertFalse("apiKey" in saved || "unknown" in saved)
        assertEquals("dall-e-3", map(json("GET", "/api/ai/config"))["imageFamily"])
        // A blank apiKey leaves the stored key in place. clearKey removes it, and image requests
        // then get 400.
        assertEquals(true, map(json("PUT", "/api/ai/config", mapOf("apiKey" to " ")))["hasKey"])
        assertEquals(false, map(json("PUT", "/api/ai/config", mapOf("clearKey" to true)))["hasKey"])
        assertEquals(400, send("POST", "/api/ai/images", mapOf("prompt" to "x")).status)
    }

    @Test fun aiPicturesLandInTheLibrary() {
        ai()
        // The default family yields two assets 1536 wide for n=2. The dall-e-3 family yields a
        // single asset 1792 wide even for n=3.
        val made = json("POST", "/api/ai/images", mapOf("prompt" to "blue spiral", "n" to 2)) as List<*>
        assertEquals(listOf("ai", "ai"), made.map { map(it)["source"] })
        assertEquals(1536, pngWidth(made[0]))
        assertEquals(2, (json("GET", "/api/assets") as List<*>).size)
        ai("imageFamily" to "dall-e-3")
        val one = json("POST", "/api/ai/images", mapOf("prompt" to "red moon", "n" to 3)) as List<*>
        assertEquals(1, one.size); assertEquals(1792, pngWidth(one[0]))
        ai("endpoint" to "$stubBase/openai/v1/", "imageFamily" to "gpt-image")
        assertEquals(1, (json("POST", "/api/ai/images", mapOf("prompt" to "v1 path", "size" to "64x64")) as List<*>).size)
        assertEquals(400, send("POST", "/api/ai/images", mapOf("prompt" to " ")).status)
        ai("apiKey" to "wrong")
        send("POST", "/api/ai/images", mapOf("prompt" to "x")).let {
            // An upstream 401 surfaces as 502, with that status in the reply text.
            assertEquals(502, it.status); assertTrue(it.text.contains("Azure OpenAI returned 401"))
        }
    }

    @Test fun aiIdeasFollowTheTheme() {
        ai()
        val ideas = map(json("POST", "/api/ai/ideas", mapOf("theme" to "jellyfish", "count" to 3)))["ideas"] as List<*>
        assertEquals(3, ideas.size)
        assertTrue(ideas.all { (map(it)["prompt"] as String).contains("jellyfish") && map(it)["title"] is String })
        ai("endpoint" to "$stubBase/openai/v1")
        assertEquals(4, (map(json("POST", "/api/ai/ideas", mapOf<String, Any>()))["ideas"] as List<*>).size)
    }

    @Test fun stockSettingsPerProvider() {
        // Without keys only pixabay is usable, through a built-in key listed under builtin. Saving
        // both keys empties builtin, and clearing the pixabay key restores it.
        assertEquals(mapOf("pexels" to false, "pixabay" to true, "builtin" to listOf("pixabay")), json("GET", "/api/stock/config"))
        assertEquals(mapOf("pexels" to true, "pixabay" to true, "builtin" to emptyList<Any>()),
            json("PUT", "/api/stock/config", mapOf("pexelsKey" to "k1", "pixabayKey" to "k2")))
        assertEquals(false, map(json("PUT", "/api/stock/config", mapOf("clearPexels" to true)))["pexels"])
        assertEquals(listOf("pixabay"), map(json("PUT", "/api/stock/config", mapOf("clearPixabay" to true)))["builtin"])
    }

    @Test fun stockSearchIsNormalisedCachedAndSized() {
        assertEquals(400, call("GET", "/api/stock/search?q=sea&provider=pexels").status)
        json("PUT", "/api/stock/config", mapOf("pexelsKey" to "stub-key"))
        // With a pexels key saved and no provider given, the search goes to pexels.
        val first = map(json("GET", "/api/stock/search?q=background"))
        assertEquals("pexels", first["provider"]); assertEquals(false, first["cached"])
        val r = map((first["results"] as List<*>).also { assertEquals(24, it.size) }[0])
        assertTrue((r["url"] as String).startsWith("$stubBase/files/")); assertTrue(r["title"] is String && r["credit"] is String)
        // Results are reshaped: the raw files list is dropped, and each result gets one url under
        // the stub's /files/.
        assertFalse("files" in r)
        assertEquals(true, map(json("GET", "/api/stock/search?q=Background"))["cached"])
        // hd=1 lets 1920-wide files through; without it every width stays at or below 1280. The
        // cache also ignores the query's letter case.
        assertTrue(results("/api/stock/search?q=background&hd=1").any { (map(it)["width"] as Long) == 1920L })
        assertTrue(results("/api/stock/search?q=background").all { (map(it)["width"] as Long) <= 1280L })
        // Waiting past PREFETCH_GAP_MS lets page 2 be fetched in the background, so it is already
        // cached when asked for.
        Thread.sleep(StockVideos.PREFETCH_GAP_MS + 1500)
        map(json("GET", "/api/stock/search?q=background&page=2")).let { assertEquals(true, it["cached"]); assertEquals(12, (it["results"] as List<*>).size) }
        assertEquals(400, call("GET", "/api/stock/search?q=%20").status)
        json("PUT", "/api/stock/config", mapOf("pexelsKey" to "refused"))
        call("GET", "/api/stock/search?q=rain&provider=pexels").let { assertEquals(502, it.status); assertTrue(it.text.contains("refused the API key (401)")) }
    }

    @Test fun pixabayFiltersReachTheProvider() {
        assertEquals(502, call("GET", "/api/stock/search?q=ocean").status)  // the built-in key is not the stand-in's
        json("PUT", "/api/stock/config", mapOf("pixabayKey" to "stub-key"))
        assertEquals("pixabay", map(json("GET", "/api/stock/search?q=ocean"))["provider"])
        assertEquals(6, results("/api/stock/search?q=ocean&type=3d&minWidth=9000").size)
        assertEquals(1, results("/api/stock/search?q=ocean&type=animation").size)
        assertEquals(2, results("/api/stock/search?q=ocean&minWidth=3840").size)
        val latest = results("/api/stock/search?q=background&order=latest").map { (map(it)["id"] as String).toInt() }
        // order=latest returns ids in descending order.
        assertEquals(latest.sortedDescending(), latest)
        assertTrue(results("/api/stock/search?q=ocean").all { (map(it)["thumb"] as String).endsWith("-medium.jpg") })
    }

    @Test fun prefetchCountsCachedAndQueued() {
        json("PUT", "/api/stock/config", mapOf("pixabayKey" to "stub-key"))
        json("GET", "/api/stock/search?q=fire")
        // fire is already cached, " city " is trimmed and queued, and the empty string is skipped.
        // A plain string instead of a list later counts nothing.
        assertEquals(mapOf("cached" to 1L, "queued" to 1L), json("POST", "/api/stock/prefetch", mapOf("queries" to listOf("fire", " city ", ""))))
        Thread.sleep(StockVideos.PREFETCH_GAP_MS + 1500)
        assertEquals(true, map(json("GET", "/api/stock/search?q=city"))["cached"])
        assertEquals(mapOf("cached" to 0L, "queued" to 0L), json("POST", "/api/stock/prefetch", mapOf("queries" to "fire")))
    }

    @Test fun stockImportSavesACheckedVideo() {
        json("PUT", "/api/stock/config", mapOf("pexelsKey" to "stub-key"))
        val r = map(results("/api/stock/search?q=forest")[0])
        // A search result posted back is downloaded into the media library, with its provider as
        // source and its title kept.
        val saved = map(json("POST", "/api/stock/fetch", r))
        assertEquals("pexels", saved["source"]); assertEquals(r["title"], saved["title"])
        assertEquals(saved["id"], map((json("GET", "/api/assets") as List<*>)[0])["id"])
        assertEquals("ftyp", String(call("GET", "/assets/${saved["file"]}").body, 4, 4))
        assertEquals("image/jpeg", call("GET", "/assets/${saved["thumb"]}").header("Content-Type"))
        // A thumbnail URL fails upstream with 502, and a URL on another host gives 400.
        assertEquals(502, send("POST", "/api/stock/fetch", mapOf("url" to r["thumb"])).status)
        assertEquals(400, send("POST", "/api/stock/fetch", mapOf("url" to "https://example.com/a.mp4")).status)
        // A host of this machine that redirects elsewhere, and one that sends too much.
        val local = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A loopback helper server. /hop redirects to another host, and /huge declares 300 shl
            // 20 = 314,572,800 bytes; both imports must be refused with 400.
            createContext("/hop") { it.responseHeaders.add("Location", "https://example.net/v.mp4"); it.sendResponseHeaders(302, -1); it.close() }
            createContext("/huge") { it.sendResponseHeaders(200, 300L shl 20); it.close() }
            start()
        }
        try {
            for (path in listOf("/hop", "/huge"))
                assertEquals(400, send("POST", "/api/stock/fetch", mapOf("url" to "http://127.0.0.1:${local.address.port}$path")).status)
        } finally { local.stop(0) }
        // The refused imports added no asset, so only the first one remains.
        assertEquals(1, (json("GET", "/api/assets") as List<*>).size)
    }
}
