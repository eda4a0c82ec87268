/*
 * Exercises a running BeamServer from the ServerFixture base through real HTTP, TLS and socket
 * traffic. Each test compares what this device gets with what requests sent through lan get, with
 * or without the pairing key. JSON replies are decoded by Json, so numbers come back as Long and
 * maps compare by content.
 */
package dev.privonix.server

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.net.Socket
import java.net.URL
import java.security.cert.CertificateFactory
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

class BeamServerTest : ServerFixture() {

    /**
     * Sends hand-written request bytes on a plain socket and reads until the server closes, which
     * is why each raw request carries Connection: close. ISO_8859_1 maps every byte to one char,
     * so status lines and headers compare exactly.
     */
    private fun raw(request: String): String = Socket("127.0.0.1", server.httpPort).use { s ->
        s.getOutputStream().write(request.toByteArray())
        String(s.getInputStream().readBytes(), Charsets.ISO_8859_1)
    }

    @Test fun webShellServesFilesByTypeAndRefusesTheRest() {
        File(web, "stage").mkdirs(); File(web, "stage/index.html").writeText("<h1>stage</h1>")
        File(web, "app.js").writeText("1")
        assertEquals("/stage/", call("GET", "/").header("Location"))
        assertEquals("/phone/", lan("GET", "/").headers["Location"])
        call("GET", "/stage/").let { assertEquals("<h1>stage</h1>", it.text); assertEquals("text/html; charset=utf-8", it.header("Content-Type")) }
        assertEquals("text/javascript; charset=utf-8", call("GET", "/app.js").header("Content-Type"))
        assertEquals(404, call("GET", "/missing.css").status)
        assertEquals(405, call("POST", "/stage/").status)
        // A path that climbs out of the web root with .. is refused with 400 rather than looked
        // up.
        assertTrue(raw("GET /stage/../../x HTTP/1.1\r\nConnection: close\r\n\r\n").startsWith("HTTP/1.1 400 Bad Request"))
        val head = raw("HEAD /stage/ HTTP/1.1\r\nConnection: close\r\n\r\n")
        // HEAD reports the 14-byte length of <h1>stage</h1>, yet sends nothing after the blank
        // line that ends the headers.
        assertTrue(head.contains("Content-Length: 14\r\n") && head.endsWith("\r\n\r\n"))
    }

    @Test fun lanTrafficGoesToHttpsWithAKeptCertificate() {
        // A plain-HTTP request from the LAN is redirected to HTTPS on the host it named. The port
        // is swapped from 8080 to httpsPort and the path is kept.
        assertEquals("https://10.0.0.5:${server.httpsPort}/phone/", lan("GET", "/phone/", headers = mapOf("host" to "10.0.0.5:8080"), tls = false).headers["Location"])
        val certFile = File(data, "tls-cert.der")
        val c = URL("https://localhost:${server.httpsPort}/api/health").openConnection() as HttpsURLConnection
        c.sslSocketFactory = trusting(certFile).socketFactory
        assertEquals(200, c.responseCode)
        // A restart keeps the certificate; an unreadable one is made anew.
        val first = certFile.readBytes()
        SelfSignedCert.sslContext(data, emptyList())
        assertArrayEquals(first, certFile.readBytes())
        certFile.writeText("garbage")
        SelfSignedCert.sslContext(data, emptyList())
        assertNotEquals("garbage", certFile.readText(Charsets.ISO_8859_1))
        // Parsing the rewritten file as X.509 confirms it now holds a real certificate.
        CertificateFactory.getInstance("X.509").generateCertificate(certFile.inputStream())
    }

    @Test fun pairingKeyGuardsTheApiFromTheLan() {
        // The key may come as the k query parameter or the x-privonix-key header; a missing or
        // wrong key gives 403.
        assertEquals(403, lan("GET", "/api/info").status)
        assertEquals(403, lan("GET", "/api/info", mapOf("k" to "wrong")).status)
        assertEquals(200, lan("GET", "/api/info", mapOf("k" to server.token)).status)
        assertEquals(200, lan("GET", "/api/info", headers = mapOf("x-privonix-key" to server.token)).status)
    }

    @Test fun infoShowsTheKeyAndPhoneLinksOnlyToThisDevice() {
        val local = json("GET", "/api/info") as Map<*, *>
        assertEquals(server.token, local["token"])
        assertEquals(server.httpsPort.toLong(), local["httpsPort"])
        assertTrue((local["urls"] as List<*>).all { (it as String).endsWith(":${server.httpsPort}/phone/#k=${server.token}") })
        val remote = Json.parseObject(String(lan("GET", "/api/info", mapOf("k" to server.token)).body))
        // A LAN caller holding the key still gets neither the token nor the phone links.
        assertFalse("token" in remote || "urls" in remote)
    }

    @Test fun healthReportsWhatTheAppSupplies() {
        // Without a health callback only available false is reported. Once the callback is set,
        // its map is passed through, and the Int 7 comes back as 7L.
        assertEquals(mapOf("available" to false), json("GET", "/api/health"))
        server.health = { mapOf("threads" to 7) }
        assertEquals(mapOf("threads" to 7L), json("GET", "/api/health"))
    }

    @Test fun sceneRemoteReachesTheStage() {
        // With no stage connected the command cannot be delivered and gets 502.
        assertEquals(502, call("GET", "/api/scene?name=intro").status)
        val stage = ws("stage")
        assertEquals(1L, stage.next()["stage"])
        // Query text is typed on the way. fade=1.5 arrives as the Double 1.5, on=0 as false,
        // show=tour as action play and stop=1 as action stop.
        assertEquals(mapOf("ok" to true), json("GET", "/api/scene?name=intro&fade=1.5"))
        assertEquals(mapOf("type" to "scene", "name" to "intro", "fade" to 1.5), stage.next())
        json("GET", "/api/show?show=tour")
        assertEquals(mapOf("type" to "show", "action" to "play", "name" to "tour"), stage.next())
        json("GET", "/api/show?stop=1")
        assertEquals("stop", stage.next()["action"])
        json("GET", "/api/blackout?on=0")
        assertEquals(mapOf("type" to "blackout", "on" to false), stage.next())
        assertEquals(400, call("GET", "/api/scene").status)
        assertEquals(400, call("GET", "/api/show").status)
    }

    @Test fun webSocketPeersTalkOnlyToTheOtherRole() {
        val stage = ws("stage"); stage.next()
        val phone = ws("phone")
        // Each join sends a fresh peers count to the connected peers. The bare next() calls read
        // those notices off, so later reads see the test's own messages.
        assertEquals(mapOf("type" to "peers", "stage" to 1L, "phones" to 1L), stage.next())
        phone.next()
        val other = ws("phone"); stage.next(); phone.next(); other.next()
        // A phone's message reaches only the stage, and the stage's message reaches every phone.
        // The empty 300 ms poll shows the other phone never got the first phone's message.
        phone.send("""{"hi":1}""")
        assertEquals(mapOf("hi" to 1L), stage.next())
        stage.send("""{"to":"phones"}""")
        assertEquals("phones", phone.next()["to"]); assertEquals("phones", other.next()["to"])
        assertNull(other.inbox.poll(300, TimeUnit.MILLISECONDS))
        other.socket.sendClose(1000, "").join()
        assertEquals(1L, stage.next()["phones"])
    }

    @Test fun longPollChannelRoutesLikeTheWebSocket() {
        val stage = ws("stage"); stage.next()
        // A posted JSON array is split into separate messages. The first send with id p1 joins it
        // as a phone, so the stage first sees phones 1.
        json("POST", "/api/realtime/send?id=p1&role=phone", listOf(mapOf("a" to 1), mapOf("b" to 2)))
        assertEquals(1L, stage.next()["phones"])
        assertEquals(mapOf("a" to 1L), stage.next()); assertEquals(mapOf("b" to 2L), stage.next())
        stage.send("""{"c":3}"""); stage.send("""{"d":4}""")
        Thread.sleep(200)
        // A poll returns every queued message in order, the peers notice included.
        assertEquals(listOf(mapOf("type" to "peers", "stage" to 1L, "phones" to 1L), mapOf("c" to 3L), mapOf("d" to 4L)),
            json("GET", "/api/realtime/poll?id=p1&role=phone"))
        assertEquals(mapOf("ok" to true), json("POST", "/api/realtime/bye?id=p1"))
        assertEquals(0L, stage.next()["phones"])
        // An id with a character such as !, or no id at all, gives 400; an unknown action gives
        // 404.
        assertEquals(400, call("GET", "/api/realtime/poll?id=bad!id").status)
        assertEquals(400, call("GET", "/api/realtime/poll").status)
        assertEquals(404, call("GET", "/api/realtime/nope?id=p2").status)
    }

    @Test fun playgroundFramesReachViewers() {
        assertEquals(204, call("GET", "/api/simframe?after=0").status)
        val jpeg = byteArrayOf(-1, -40, 1, 2)
        // The pattern header p12 is read back as 12 in X-Pattern, and the first frame gets
        // sequence 1.
        assertEquals(mapOf("wanted" to true), call("POST", "/api/simframe", jpeg, mapOf("x-pattern" to "p12")).json)
        call("GET", "/api/simframe?after=0").let {
            assertArrayEquals(jpeg, it.body); assertEquals("1", it.header("X-Seq")); assertEquals("12", it.header("X-Pattern"))
        }
        assertEquals(403, lan("POST", "/api/simframe", mapOf("k" to server.token)).status)
    }

    @Test fun quitIsForThisDeviceOnly() {
        assertEquals(403, call("POST", "/api/quit").status)
        val quit = CountDownLatch(1)
        server.onQuit = { quit.countDown() }
        // Only a request from this device fires onQuit, even a keyed LAN request is refused; the
        // latch waits up to 3 seconds for the callback.
        assertEquals(403, lan("POST", "/api/quit", mapOf("k" to server.token)).status)
        assertEquals(mapOf("ok" to true), json("POST", "/api/quit"))
        assertTrue(quit.await(3, TimeUnit.SECONDS))
    }

    @Test fun storeKeepsJsonUnderOneOrTwoSegments() {
        assertEquals(mapOf("ok" to true), json("PUT", "/api/store/projects/a", mapOf("n" to 1)))
        // Backdating a.json to 1000 ms after the epoch makes it older than b, so the listing below
        // orders b before a, newest first.
        File(data, "store/projects/a.json").setLastModified(1000)
        json("PUT", "/api/store/projects/b", mapOf("n" to 2))
        json("PUT", "/api/store/top", listOf(1))
        assertEquals(mapOf("n" to 2L), json("GET", "/api/store/projects/b"))
        assertEquals(listOf(1L), json("GET", "/api/store/top"))
        assertEquals(listOf("b", "a"), (json("GET", "/api/store/projects/") as List<*>).map { (it as Map<*, *>)["key"] })
        json("DELETE", "/api/store/projects/b")
        assertEquals(404, call("GET", "/api/store/projects/b").status)
        // Three segments or an encoded space in a key give 400; a PUT to a folder or an
        // unsupported method gives 405.
        assertEquals(400, call("GET", "/api/store/a/b/c").status)
        assertEquals(400, call("GET", "/api/store/b%20d").status)
        assertEquals(405, call("PUT", "/api/store/projects/", ByteArray(1)).status)
        assertEquals(405, call("OPTIONS", "/api/store/top").status)
    }

    @Test fun mediaLibraryUploadsPatchesServesAndDeletes() {
        val png = ByteArray(200) { it.toByte() }
        // The name parameter becomes the title and the id doubles as the file stem, so the file is
        // <id>.png.
        val a = call("POST", "/api/assets?name=Dot", png, mapOf("Content-Type" to "image/png")).json as Map<*, *>
        assertEquals("image", a["kind"]); assertEquals("Dot", a["title"]); assertEquals("${a["id"]}.png", a["file"])
        // The 5 ms pause keeps the two created times apart, so the listing puts b, the newer,
        // first.
        Thread.sleep(5)
        val b = call("POST", "/api/assets", byteArrayOf(1), mapOf("Content-Type" to "audio/x-m4a")).json as Map<*, *>
        // Kind and extension follow the Content-Type, so audio/x-m4a gives audio and m4a.
        assertEquals("audio", b["kind"]); assertEquals("m4a", (b["file"] as String).substringAfter('.'))
        assertEquals(listOf(b["id"], a["id"]), (json("GET", "/api/assets") as List<*>).map { (it as Map<*, *>)["id"] })
        // A PUT patch sets favorite, and the created time survives it.
        assertEquals(true, (json("PUT", "/api/assets/${a["id"]}", mapOf("favorite" to true, "file" to "x")) as Map<*, *>)["favorite"])
        assertEquals(a["created"], (json("GET", "/api/assets/${a["id"]}") as Map<*, *>)["created"])
        // The PNG body is refused as a thumbnail. The 120-byte body starting with -1, -40 is
        // accepted and stored as <id>.thumb.jpg.
        assertEquals(400, call("PUT", "/api/assets/${a["id"]}/thumb", png).status)
        val jpeg = ByteArray(120).also { it[0] = -1; it[1] = -40 }
        assertEquals("${a["id"]}.thumb.jpg", (call("PUT", "/api/assets/${a["id"]}/thumb", jpeg).json as Map<*, *>)["thumb"])
        // Since png[i] equals i, range 10-12 returns 10, 11 and 12 with status 206 and
        // Content-Range bytes 10-12/200.
        call("GET", "/assets/${a["file"]}", headers = mapOf("Range" to "bytes=10-12")).let {
            assertEquals(206, it.status); assertArrayEquals(byteArrayOf(10, 11, 12), it.body); assertEquals("bytes 10-12/200", it.header("Content-Range"))
        }
        // A suffix range takes the last three bytes, 197 to 199, which as signed bytes are -59 to
        // -57.
        assertArrayEquals(byteArrayOf(-59, -58, -57), call("GET", "/assets/${a["file"]}", headers = mapOf("Range" to "bytes=-3")).body)
        // A start past the 200-byte end gives 416, and the metadata file beside the asset is not
        // served.
        assertEquals(416, call("GET", "/assets/${a["file"]}", headers = mapOf("Range" to "bytes=500-")).status)
        assertEquals("image/png", call("GET", "/assets/${a["file"]}").header("Content-Type"))
        assertEquals(404, call("GET", "/assets/${a["id"]}.json").status)
        assertEquals(400, call("POST", "/api/assets", png, mapOf("Content-Type" to "text/plain")).status)
        // A non-media Content-Type or an empty body gives 400. Deleting then removes both the file
        // and its record.
        assertEquals(400, call("POST", "/api/assets", ByteArray(0), mapOf("Content-Type" to "image/png")).status)
        json("DELETE", "/api/assets/${a["id"]}")
        assertEquals(404, call("GET", "/assets/${a["file"]}").status)
        assertEquals(404, call("GET", "/api/assets/${a["id"]}").status)
        assertEquals(400, call("GET", "/api/assets/no.pe").status)
    }

    @Test fun bakeChunksAreHeldAndTheOldestDropped() {
        assertEquals(mapOf("ok" to true, "bytes" to 3L), call("PUT", "/api/bake/clip", byteArrayOf(1, 2, 3)).json)
        call("PUT", "/api/bake/clip-1", byteArrayOf(4))
        call("PUT", "/api/bake/clipper", byteArrayOf(5))
        assertArrayEquals(byteArrayOf(4), call("GET", "/api/bake/clip-1").body)
        // Deleting clip also removes clip-1 but leaves clipper. A name that continues with a dash
        // is covered; one that merely shares the prefix is not.
        json("DELETE", "/api/bake/clip")
        assertEquals(404, call("GET", "/api/bake/clip").status); assertEquals(404, call("GET", "/api/bake/clip-1").status)
        assertEquals(200, call("GET", "/api/bake/clipper").status)
        // 40 shl 20 is 41,943,040 bytes. After three such chunks the oldest entries, clipper and
        // big-1, are gone while big-3 is kept whole.
        val big = ByteArray(40 shl 20)
        for (i in 1..3) lan("PUT", "/api/bake/big-$i", mapOf("k" to server.token), body = big)
        assertEquals(404, call("GET", "/api/bake/clipper").status)
        assertEquals(404, call("GET", "/api/bake/big-1").status)
        assertEquals(big.size, lan("GET", "/api/bake/big-3", mapOf("k" to server.token)).body.size)
        assertEquals(400, call("GET", "/api/bake/a.b").status)
        assertEquals(405, call("OPTIONS", "/api/bake/x").status)
    }
}
