package dev.privonix.server

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The whole thing: plain HTTP to localhost, TLS to the LAN, the static web
 * shell, the API and the pairing WebSocket, on a few raw sockets.
 */
class BeamServer(
  private val web: WebSource,
  /** Holds the token, the JSON store, the asset library and the TLS material. */
  private val dataDir: File,
  val httpPort: Int = 8080,
  val httpsPort: Int = 8443,
  private val log: (String) -> Unit = {},
) {
  companion object {
    const val VERSION = "0.6.0"

    /** File type by extension, for the web shell and the asset library. */
    private val TYPES = mapOf(
      "html" to "text/html; charset=utf-8",
      "js" to "text/javascript; charset=utf-8", "mjs" to "text/javascript; charset=utf-8",
      "css" to "text/css; charset=utf-8", "json" to "application/json; charset=utf-8",
      "png" to "image/png", "jpg" to "image/jpeg", "jpeg" to "image/jpeg",
      "webp" to "image/webp", "gif" to "image/gif", "svg" to "image/svg+xml",
      "ico" to "image/x-icon", "txt" to "text/plain; charset=utf-8",
      "md" to "text/plain; charset=utf-8", "mp4" to "video/mp4",
      "webm" to "video/webm", "mov" to "video/quicktime", "mp3" to "audio/mpeg",
      "m4a" to "audio/mp4", "ogg" to "audio/ogg", "wav" to "audio/wav",
      "flac" to "audio/flac",
    )
  }

  /** Pairing key, created once and kept in token.txt. */
  lateinit var token: String
    private set

  /** Live health of the running app, sampled on demand by /api/health.
   *  Left null it reports nothing. */
  @Volatile var health: (() -> Map<String, Any?>)? = null

  /** Asks the hosting app to shut down; null (the default) leaves /api/quit unavailable. */
  @Volatile var onQuit: (() -> Unit)? = null

  @Volatile private var running = false
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "privonix-conn").apply { isDaemon = true } }
  private val sockets = CopyOnWriteArrayList<ServerSocket>()
  private val clients = CopyOnWriteArrayList<Peer>()
  /** Realtime-channel participants by id. */
  private val pollPeers = ConcurrentHashMap<String, PollPeer>()

  private val storeDir = File(dataDir, "store")
  private val assetDir = File(dataDir, "assets")

  private val stock by lazy { StockVideos(dataDir, assetDir, this::newId) }

  // ---- start / stop -------------------------------------------------------

  @Throws(IOException::class)
  fun start() {
    dataDir.mkdirs(); storeDir.mkdirs(); assetDir.mkdirs()
    val tokenFile = File(dataDir, "token.txt")
    if (!tokenFile.exists()) {
      val alphabet = "abcdefghjkmnpqrstuvwxyz23456789"  // no 0/o/1/l/i
      val rnd = SecureRandom()
      tokenFile.writeText((1..10).map { alphabet[rnd.nextInt(alphabet.length)] }.joinToString(""))
    }
    token = tokenFile.readText().trim()

    running = true
    listen(ServerSocket(httpPort), tls = false)
    try {
      val ctx = SelfSignedCert.sslContext(dataDir, lanAddresses())
      val ssl = ctx.serverSocketFactory.createServerSocket(httpsPort)
      listen(ssl, tls = true)
    } catch (e: Exception) {
      log("HTTPS unavailable: $e")
    }

    // Reap abandoned realtime-channel participants so the peer counts stay honest.
    Thread({
      while (running) {
        try { Thread.sleep(5000); reapPollPeers() } catch (_: InterruptedException) { return@Thread } catch (_: Exception) {}
      }
    }, "privonix-reaper").apply { isDaemon = true }.start()

    log("PrivoNix server on http:$httpPort https:$httpsPort")
  }

  fun stop() {
    running = false
    sockets.forEach { runCatching { it.close() } }
    clients.forEach { if (it is WsPeer) it.conn.close() }
    pool.shutdownNow()
  }

  private fun listen(server: ServerSocket, tls: Boolean) {
    sockets += server
    Thread({
      while (running) {
        try {
          val s = server.accept()
          pool.execute { HttpConnection(s, tls, this::handle, hub).run() }
        } catch (e: Exception) {
          if (running) log("accept failed: $e")
        }
      }
    }, "privonix-accept-${if (tls) "tls" else "http"}").apply { isDaemon = true }.start()
  }

  /**
   * Non-loopback, non-link-local IPv4 addresses, best candidates first:
   * physical adapters ahead of virtual/VPN/point-to-point ones, and within
   * each 192.168/16, then 10/8, then 172.16/12, then the rest.
   */
  fun lanAddresses(): List<InetAddress> {
    val virtual = Regex("docker|veth|vbox|virtualbox|vmnet|vmware|hyper-v|vethernet|virbr|utun|tun|tap|wg|tailscale|zerotier|vpn", RegexOption.IGNORE_CASE)
    val out = ArrayList<Pair<Int, InetAddress>>()
    try {
      for (ni in NetworkInterface.getNetworkInterfaces().iterator()) {
        if (!ni.isUp || ni.isLoopback) continue
        val isVirtual = virtual.containsMatchIn(ni.name) || virtual.containsMatchIn(ni.displayName ?: "")
            || ni.isVirtual || ni.isPointToPoint
        for (a in ni.inetAddresses.iterator()) {
          if (a !is Inet4Address || a.isLoopbackAddress || a.isLinkLocalAddress) continue
          val b = a.address
          val o0 = b[0].toInt() and 0xff
          val o1 = b[1].toInt() and 0xff
          val group = when {
            o0 == 192 && o1 == 168 -> 0
            o0 == 10 -> 1
            o0 == 172 && o1 in 16..31 -> 2
            else -> 3
          }
          out += (if (isVirtual) 10 else 0) + group to a
        }
      }
    } catch (_: Exception) {}
    return out.sortedBy { it.first }.map { it.second }
  }

  // ---- auth ---------------------------------------------------------------

  private fun authorized(req: HttpRequest) =
    req.isLoopback || req.query["k"] == token || req.headers["x-privonix-key"] == token

  // ---- WebSockets (one stream per connection: up phone->stage, down stage->phones)

  private interface Peer { val role: String; fun deliver(text: String) }
  /** A WebSocket pairing peer. */
  private class WsPeer(val conn: WsConnection, override val role: String) : Peer {
    override fun deliver(text: String) { conn.sendText(text) }
  }
  /**
   * A polling-realtime-channel pairing peer. Inbound messages arrive through the
   * send op; outbound messages queue here until the peer's next poll drains them.
   * Messages behave exactly like ws frames — opaque envelopes the server routes
   * and never reads.
   */
  private class PollPeer(override val role: String) : Peer {
    val queue = LinkedBlockingQueue<String>()
    @Volatile var lastSeen = System.currentTimeMillis()
    override fun deliver(text: String) { if (queue.size < 2000) queue.offer(text) }  // bounded: drop if not polling
  }
  private val hub: WsHandler = object : WsHandler {
    override fun accept(req: HttpRequest): Boolean =
      req.path == "/ws" && authorized(req)
    override fun onOpen(c: WsConnection) {
      val p = WsPeer(c, if (c.request.query["role"] == "stage") "stage" else "phone")
      c.tag = p
      clients += p
      announce()
    }
    override fun onText(c: WsConnection, text: String) = relay(c.tag as Peer, text)
    override fun onBinary(c: WsConnection, data: ByteArray) {}
    override fun onClose(c: WsConnection) {
      clients -= c.tag as Peer
      announce()
    }
  }

  /** Routes to the other side — a peer only ever talks to peers of the other role. */
  private fun relay(from: Peer, text: String) =
    clients.forEach { if (it !== from && it.role != from.role) it.deliver(text) }

  /** Tells every peer how many stages and phones are connected. */
  private fun announce() {
    val peers = Json.stringify(mapOf(
      "type" to "peers",
      "stage" to clients.count { it.role == "stage" },
      "phones" to clients.count { it.role == "phone" },
    ))
    clients.forEach { it.deliver(peers) }
  }

  /** Drop realtime-channel participants that stopped polling for 30 s. */
  private fun reapPollPeers() {
    val now = System.currentTimeMillis()
    var changed = false
    for ((id, p) in pollPeers) if (now - p.lastSeen > 30_000) { pollPeers.remove(id); clients.remove(p); changed = true }
    if (changed) announce()
  }

  /** The scene remote: phone buttons -> the projector, through the server. */
  private fun remote(req: HttpRequest, what: String): HttpResponse {
    val stage = clients.filter { it.role == "stage" }
    if (stage.isEmpty()) return HttpResponse.error(502, "The projector view is not running")
    val msg = mutableMapOf<String, Any>()
    when (what) {
      "scene" -> {
        msg["type"] = "scene"
        msg["name"] = req.query["name"] ?: req.query["scene"]
          ?: return HttpResponse.error(400, "Give the scene as ?name=")
        req.query["fade"]?.toDoubleOrNull()?.let { msg["fade"] = it }
      }
      "show" -> {
        msg["type"] = "show"
        if (req.query["stop"] == "1") msg["action"] = "stop"
        else { msg["action"] = "play"; msg["name"] = req.query["name"] ?: req.query["show"]
          ?: return HttpResponse.error(400, "Give the show as ?name= (or ?stop=1)") }
      }
      else -> { msg["type"] = "blackout"; msg["on"] = req.query["on"] != "0" }
    }
    val text = Json.stringify(msg)
    stage.forEach { it.deliver(text) }
    return HttpResponse.json(mapOf("ok" to true))
  }

  // ---- the full-screen playground ----------------------------------------
  // The playground on this computer streams its canvas as JPEG frames: it
  // POSTs each frame, and viewers long-poll GET for the next one.

  @Volatile private var simJpeg: ByteArray? = null
  @Volatile private var simPostedAt = 0L
  @Volatile private var simSeq = 0L
  /** When a viewer last asked for a frame; the POST reply tells the playground whether anyone watches. */
  @Volatile private var simWantedAt = 0L
  private val simLock = Object()

  private fun simFrame(req: HttpRequest): HttpResponse {
    val now = System.currentTimeMillis()
    if (req.method == "POST") {
      if (!req.isLoopback) return HttpResponse.error(403, "Only the playground on this computer can send frames")
      synchronized(simLock) {
        simJpeg = req.body
        simPattern = (req.headers["x-pattern"] ?: "0").filter(Char::isDigit).take(18).ifEmpty { "0" }
        simSeq++
        simPostedAt = now
        simLock.notifyAll()
      }
      return HttpResponse.json(mapOf("wanted" to (now - simWantedAt < 4000)))
    }
    simWantedAt = now
    val after = req.query["after"]?.toLongOrNull() ?: 0L
    var frame: ByteArray?
    var seq: Long
    var pattern: String
    synchronized(simLock) {
      // Hold the request up to ~1.5 s for a newer frame.
      val deadline = now + 1500
      while (simSeq <= after) {
        val wait = deadline - System.currentTimeMillis()
        if (wait <= 0) break
        simLock.wait(wait)
      }
      frame = simJpeg; seq = simSeq; pattern = simPattern
    }
    val f = frame
    return if (seq <= after || f == null)
      // No newer frame within the wait.
      HttpResponse(204, "text/plain", ByteArray(0))
    else HttpResponse(200, "image/jpeg", f,
      mapOf("X-Seq" to seq.toString(), "X-Pattern" to pattern, "Cache-Control" to "no-store"))
  }

  /** Build label reported by /api/info. */
  @Volatile var build = VERSION

  /** Digits from the newest frame's X-Pattern header ("0" when none). */
  @Volatile private var simPattern = "0"

  private fun info(req: HttpRequest): HttpResponse {
    val ips = lanAddresses().map { it.hostAddress }
    return HttpResponse.json(linkedMapOf<String, Any?>(
      "app" to "privonix",
      "version" to VERSION,
      "build" to build,
      "addresses" to ips,
      "httpPort" to httpPort,
      "httpsPort" to httpsPort,
      // Whether a playground posted a frame within the last 5 s.
      "playground" to (System.currentTimeMillis() - simPostedAt < 5000),
      "phones" to clients.count { it.role == "phone" },
    ).also {
      if (req.isLoopback) {
        it["token"] = token
        it["urls"] = ips.map { ip -> "https://$ip:$httpsPort/phone/#k=$token" }
      }
    })
  }

  // ---- JSON store: /api/store/<key> -------------------------------------
  // Projects are a flat map key -> JSON file, at most two key segments deep.
  // PUT is last-write-wins.

  private val keyRe = Regex("[A-Za-z0-9_-]{1,64}")

  private fun store(req: HttpRequest, key: String): HttpResponse {
    val parts = key.trimEnd('/').split('/')
    if (parts.size > 2 || parts.any { !keyRe.matches(it) })
      return HttpResponse.error(400, "Bad store key")
    // Group listing: the files under one prefix, newest first.
    if (key.endsWith("/")) {
      if (req.method != "GET") return HttpResponse.error(405, "Method not allowed")
      val entries = (File(storeDir, parts[0]).listFiles() ?: emptyArray())
        .filter { it.isFile && it.name.endsWith(".json") }
        .sortedByDescending { it.lastModified() }
        .map { mapOf("key" to it.name.removeSuffix(".json"), "size" to it.length(), "modified" to it.lastModified()) }
      return HttpResponse.json(entries)
    }
    val file = if (parts.size == 1) File(storeDir, "${parts[0]}.json")
      else File(File(storeDir, parts[0]), "${parts[1]}.json")
    when (req.method) {
      "GET" -> return if (file.isFile) HttpResponse(200, "application/json; charset=utf-8", file.readBytes())
        else HttpResponse.error(404, "No such key")
      "DELETE" -> { file.delete(); return HttpResponse.json(mapOf("ok" to true)) }
      "PUT", "POST" -> {
        file.parentFile.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(req.body)
        if (!tmp.renameTo(file)) { file.delete(); tmp.renameTo(file) }
        return HttpResponse.json(mapOf("ok" to true))
      }
      else -> return HttpResponse.error(405, "Method not allowed")
    }
  }

  // ---- chunked bake store: /api/bake/<name>[-N] -------------------------
  // Video chunks held in memory between upload and download. Bounded: once the
  // total passes BAKE_LIMIT the oldest chunks are dropped; DELETE clears a name
  // and its numbered parts.
  private val bakeChunks = LinkedHashMap<String, ByteArray>()
  private val bakeName = Regex("[A-Za-z0-9_-]{1,64}")
  private var bakeBytes = 0L
  private val BAKE_LIMIT = 96L shl 20  // 96 MB

  private fun bake(req: HttpRequest, name: String): HttpResponse {
    if (!bakeName.matches(name)) return HttpResponse.error(400, "Bad chunk name")
    when (req.method) {
      "PUT", "POST" -> synchronized(bakeChunks) {
        bakeChunks.remove(name)?.let { bakeBytes -= it.size }
        bakeChunks[name] = req.body; bakeBytes += req.body.size
        val it = bakeChunks.entries.iterator()
        while (bakeBytes > BAKE_LIMIT && bakeChunks.size > 1 && it.hasNext()) {
          bakeBytes -= it.next().value.size; it.remove()
        }
      }
      "GET" -> {
        val d = synchronized(bakeChunks) { bakeChunks[name] }
          ?: return HttpResponse.error(404, "No such chunk")
        return HttpResponse(200, "video/mp4", d, mapOf("Cache-Control" to "no-store"))
      }
      "DELETE" -> synchronized(bakeChunks) {
        val it = bakeChunks.entries.iterator()
        while (it.hasNext()) {
          val e = it.next()
          if (e.key == name || e.key.startsWith("$name-")) { bakeBytes -= e.value.size; it.remove() }
        }
        return HttpResponse.json(mapOf("ok" to true))
      }
      else -> return HttpResponse.error(405, "Method not allowed")
    }
    return HttpResponse.json(mapOf("ok" to true, "bytes" to req.body.size))
  }

  internal fun handle(req: HttpRequest): HttpResponse {
    val path = req.path

    // Everything that is not same-device traffic goes over TLS. A LAN request
    // that arrives on the plain port is sent to https rather than served in
    // the clear.
    if (!req.isTls && !req.isLoopback) {
      val host = req.headers["host"]?.substringBefore(':') ?: "localhost"
      return HttpResponse.redirect("https://$host:$httpsPort$path")
    }

    if (path.startsWith("/api/")) {
      if (!authorized(req)) return HttpResponse.error(403, "Missing or wrong pairing key. Re-scan the QR code on the projector.")
      return api(req, path.removePrefix("/api/"))
    }

    // Uploaded media files, served verbatim; HTTP Range lets players seek
    // without pulling a whole file.
    if (path.startsWith("/assets/")) return serveAsset(req, path.removePrefix("/assets/"))

    if (req.method != "GET" && req.method != "HEAD") return HttpResponse.error(405, "Method not allowed")

    // The shell: the stage page for a plain-HTTP browser on this computer,
    // the phone page for everyone else.
    if (path == "/") return HttpResponse.redirect(if (req.isLoopback && !req.isTls) "/stage/" else "/phone/")

    val rel = path.trimStart('/')
      .let { if (it.endsWith("/")) it + "index.html" else it }
    if (rel.contains("..")) return HttpResponse.error(400, "Bad path")
    val stream = web.open(rel) ?: return HttpResponse.error(404, "Not found: $rel")
    return HttpResponse(200, TYPES[rel.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream", stream.use { it.readBytes() })
  }

  // ---- API ----------------------------------------------------------------

  private fun api(req: HttpRequest, rest: String): HttpResponse {
    return when {
      rest == "info" -> info(req)
      rest == "health" -> HttpResponse.json(try { health?.invoke() } catch (e: Exception) { mapOf("error" to e.toString()) } ?: mapOf("available" to false))
      rest == "scene" || rest == "blackout" || rest == "show" -> remote(req, rest)
      // Full-screen playground: POST pushes the latest frame (loopback only —
      // only the playground on this computer may drive the projector); GET
      // long-polls for the next one.
      rest == "simframe" -> simFrame(req)
      rest == "quit" && req.method == "POST" -> {
        val q = onQuit
        if (!req.isLoopback || q == null) HttpResponse.error(403, "Not available")
        else {
          // Reply first, then quit.
          Thread { Thread.sleep(300); q() }.start()
          HttpResponse.json(mapOf("ok" to true))
        }
      }

      // Long-poll pairing channel.
      rest.startsWith("realtime/") -> realtime(req, rest.removePrefix("realtime/"))
      rest.startsWith("store/") -> store(req, rest.removePrefix("store/"))
      rest == "assets" || rest.startsWith("assets/") -> assets(req, rest.removePrefix("assets").trimStart('/'))
      rest == "ai/config" -> aiConfig(req)
      rest == "ai/images" && req.method == "POST" -> aiImages(req)
      rest == "ai/ideas" && req.method == "POST" -> aiIdeas(req)
      rest.startsWith("stock/") -> stock.handle(req, rest.removePrefix("stock/"))
      rest.startsWith("bake/") -> bake(req, rest.removePrefix("bake/"))
      else -> HttpResponse.error(404, "Unknown API: $rest")
    }
  }

  /** A short unique id: the time in base 36 plus a random base-36 suffix. */
  internal fun newId() = System.currentTimeMillis().toString(36) +
    SecureRandom().nextInt(46656).toString(36)

  /** One asset file from the library: range-aware and cached as immutable. */
  private fun serveAsset(req: HttpRequest, name: String): HttpResponse {
    if (name.contains('/') || name.contains("..")) return HttpResponse.error(400, "Bad asset name")
    val f = File(assetDir, name)
    if (!f.isFile || name.endsWith(".json")) return HttpResponse.error(404, "No such asset")
    val type = TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"
    val len = f.length()
    val range = req.headers["range"]
    if (range != null && range.startsWith("bytes=") && len > 0) {
      val spec = range.removePrefix("bytes=").substringBefore(',').trim()
      val fromS = spec.substringBefore('-')
      val toS = spec.substringAfter('-', "")
      val from = fromS.toLongOrNull()
      val to = toS.toLongOrNull()
      val start = from ?: (len - (to ?: 0L)).coerceAtLeast(0)
      if (start >= len) return HttpResponse(416, type, ByteArray(0), mapOf("Content-Range" to "bytes */$len"))
      // Cap each slice at 4 MB: an open-ended range on a large clip would
      // otherwise demand an oversized array, and the player asks for the
      // next slice anyway.
      val end = minOf(if (from == null || to == null) len - 1 else to, minOf(len - 1, start + (4 shl 20) - 1))
      val bytes = ByteArray((end - start + 1).toInt())
      // Read only the requested slice, not the whole file.
      RandomAccessFile(f, "r").use { raf -> raf.seek(start); raf.readFully(bytes) }
      return HttpResponse(206, type, bytes, mapOf(
        "Content-Range" to "bytes $start-$end/$len",
        "Accept-Ranges" to "bytes",
        "Cache-Control" to "max-age=31536000, immutable"))
    }
    return HttpResponse(200, type, f.readBytes(), mapOf(
      "Cache-Control" to "max-age=31536000, immutable", "Accept-Ranges" to "bytes"))
  }

  /** Stores one asset: the file plus the asset json describing it. */
  private fun saveAsset(bytes: ByteArray, ext: String, meta: Map<String, Any?>): Map<String, Any?> {
    val id = newId()
    val file = "$id.$ext"
    File(assetDir, file).writeBytes(bytes)
    val record = linkedMapOf<String, Any?>(
      "id" to id, "file" to file, "created" to System.currentTimeMillis(), "favorite" to false)
    record.putAll(meta)
    File(assetDir, "$id.json").writeText(Json.stringify(record))
    return record
  }

  /**
   * The media library. Every asset is a file plus a json record beside it.
   *
   *   GET  /api/assets                       -> [json, newest first]
   *   POST /api/assets   body = media bytes  -> json
   *   PUT/POST   /api/assets/<id>            json patch {favorite?, title?}
   *   DELETE     /api/assets/<id>
   *   PUT/POST   /api/assets/<id>/thumb      body = JPEG poster frame
   *   anything else on /api/assets/<id> returns its json
   */
  private fun assets(req: HttpRequest, rest: String): HttpResponse {
    if (rest.isEmpty()) return when (req.method) {
      "GET" -> HttpResponse.json((assetDir.listFiles() ?: emptyArray())
        .filter { it.name.endsWith(".json") }
        .mapNotNull { runCatching { Json.parseObject(it.readText()) }.getOrNull() }
        .sortedByDescending { (it["created"] as? Number)?.toLong() ?: 0L })
      "POST" -> {
        // The library takes what the stage can render: photos, clips and music.
        val ext = when (req.headers["content-type"]?.substringBefore(';')?.trim()?.lowercase()) {
          "image/jpeg" -> "jpg"; "image/png" -> "png"; "image/webp" -> "webp"; "image/gif" -> "gif"
          "video/mp4" -> "mp4"; "video/webm" -> "webm"; "video/quicktime" -> "mov"
          "audio/mpeg", "audio/mp3" -> "mp3"; "audio/mp4", "audio/x-m4a", "audio/aac" -> "m4a"
          "audio/ogg" -> "ogg"; "audio/wav", "audio/x-wav", "audio/wave" -> "wav"
          "audio/flac", "audio/x-flac" -> "flac"
          else -> return HttpResponse.error(400,
            "Upload an image (PNG, JPEG, WebP, GIF), a video (MP4, WebM) or a song (MP3, M4A, OGG, WAV, FLAC)")
        }
        if (req.body.isEmpty()) return HttpResponse.error(400, "Empty upload")
        val kind = when (ext) { "mp4", "webm", "mov" -> "video"
          "mp3", "m4a", "ogg", "wav", "flac" -> "audio" else -> "image" }
        HttpResponse.json(saveAsset(req.body, ext, mapOf(
          "source" to "upload", "kind" to kind, "title" to (req.query["name"] ?: "Upload"))))
      }
      else -> HttpResponse.error(405, "Method not allowed")
    }
    val id = rest.substringBefore('/')
    if (!keyRe.matches(id)) return HttpResponse.error(400, "Bad asset id")
    val meta = File(assetDir, "$id.json")
    if (!meta.isFile) return HttpResponse.error(404, "No such asset")
    val info = LinkedHashMap(Json.parseObject(meta.readText()))
    if (rest.substringAfter('/', "") == "thumb") {
      if (req.method != "PUT" && req.method != "POST") return HttpResponse.error(405, "Method not allowed")
      val b = req.body
      if (b.size !in 100..524_288 || b[0] != 0xFF.toByte() || b[1] != 0xD8.toByte())
        return HttpResponse.error(400, "A thumbnail is a JPEG of at most 512 KB")
      File(assetDir, "$id.thumb.jpg").writeBytes(b)
      info["thumb"] = "$id.thumb.jpg"
      meta.writeText(Json.stringify(info))
      return HttpResponse.json(info)
    }
    return when (req.method) {
      "PUT", "POST" -> {
        val patch = Json.parseObject(req.bodyText())
        for (k in listOf("favorite", "title")) if (patch.containsKey(k)) info[k] = patch[k]
        meta.writeText(Json.stringify(info))
        HttpResponse.json(info)
      }
      "DELETE" -> {
        File(assetDir, info["file"].toString()).delete()
        File(assetDir, "$id.thumb.jpg").delete()
        meta.delete()
        HttpResponse.json(mapOf("ok" to true))
      }
      else -> HttpResponse.json(info)
    }
  }

  // ---- Azure OpenAI image generation --------------------------------------
  // The key never touches the phone: generation runs here, and what comes back
  // lands directly in the library. Model names are deployments (free-form).
  // Two endpoint shapes are handled: the classic deployments/<name>/<op>?api-version=…
  // path, and the OpenAI v1 surface (…/openai/v1/<op>), where the model is
  // named in the request body instead.

  private val aiFile get() = File(dataDir, "ai.json")

  private fun loadAi(): Map<String, Any?> =
    if (aiFile.isFile) runCatching { Json.parseObject(aiFile.readText()) }.getOrDefault(emptyMap())
    else emptyMap()

  /**
   * Account settings for AI generation. GET returns them without the key, with
   * whether one is present; PUT merges the known fields that are sent.
   */
  private fun aiConfig(req: HttpRequest): HttpResponse {
    val cfg = loadAi().toMutableMap()
    if (req.method == "PUT" || req.method == "POST") {
      val patch = Json.parseObject(req.bodyText())
      for (k in listOf("endpoint", "imageDeployment", "imageApiVersion",
        "imageFamily", "chatDeployment", "chatApiVersion")) {
        if (k in patch) cfg[k] = patch[k]?.toString()?.trim()
      }
      patch["apiKey"]?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { cfg["apiKey"] = it }
      if (patch["clearKey"] == true) cfg.remove("apiKey")
      aiFile.writeText(Json.stringify(cfg))
    }
    val out = linkedMapOf<String, Any?>()
    out.putAll(cfg)
    out.remove("apiKey")
    out["hasKey"] = cfg["apiKey"].let { it is String && it.isNotEmpty() }
    return HttpResponse.json(out)
  }

  /**
   * Builds an Azure OpenAI REST URL from whichever endpoint shape was
   * configured. A v1 endpoint is the API root itself (it already carries
   * /openai/v1) and takes an api-version only when one is set; anything else
   * gets the deployments path plus the api-version.
   */
  private fun azureUrl(cfg: Map<String, Any?>, deployment: String, op: String, version: String): String {
    val endpoint = (cfg["endpoint"] as? String ?: "").trimEnd('/')
    return if (endpoint.contains("/openai/v1")) "$endpoint/$op" +
      (if (version.isNotEmpty()) "?api-version=$version" else "")
    else "$endpoint/openai/deployments/$deployment/$op?api-version=$version"
  }

  /** POSTs JSON to an Azure OpenAI URL and returns the status code and the body text. */
  @Throws(IOException::class)
  private fun httpJson(url: String, apiKey: String, body: String, timeoutMs: Int): Pair<Int, String> {
    val c = (URL(url).openConnection() as HttpURLConnection).apply {
      requestMethod = "POST"
      connectTimeout = 20_000
      readTimeout = timeoutMs
      doOutput = true
      setRequestProperty("Content-Type", "application/json")
      setRequestProperty("api-key", apiKey)
    }
    c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    val code = c.responseCode
    val text = (if (code in 200..299) c.inputStream else c.errorStream)
      ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    return code to text
  }

  /** Surfaces an Azure OpenAI error body as the 502 message the phone shows. */
  private fun azureError(code: Int, text: String): HttpResponse {
    val msg = runCatching {
      (Json.parseObject(text)["error"] as? Map<*, *>)?.get("message") as? String
    }.getOrNull()
    return HttpResponse.error(502, "Azure OpenAI returned $code: ${msg ?: text.take(400)}")
  }

  private fun aiReady(cfg: Map<String, Any?>, deploymentKey: String): String? = when {
    (cfg["endpoint"] as? String).isNullOrEmpty() -> "Azure OpenAI endpoint is not configured"
    (cfg["apiKey"] as? String).isNullOrEmpty() -> "Azure OpenAI API key is not configured"
    (cfg[deploymentKey] as? String).isNullOrEmpty() -> "Azure OpenAI deployment ($deploymentKey) is not configured"
    else -> null
  }

  /**
   * Generates pictures from a prompt and saves each one to the library.
   * Replies carry base64 images or a URL, which is fetched here so the key
   * never leaves this machine.
   */
  private fun aiImages(req: HttpRequest): HttpResponse {
    val cfg = loadAi()
    aiReady(cfg, "imageDeployment")?.let { return HttpResponse.error(400, it) }
    val inp = Json.parseObject(req.bodyText())
    val prompt = (inp["prompt"] as? String)?.trim().orEmpty()
    if (prompt.isEmpty()) return HttpResponse.error(400, "Prompt is empty")

    val deployment = cfg["imageDeployment"] as String
    // The configured family picks the parameter set; only dall-e-3 differs.
    val family = (cfg["imageFamily"] as? String)?.takeIf { it.isNotEmpty() } ?: "gpt-image"
    val body = linkedMapOf<String, Any?>(
      "prompt" to prompt,
      "n" to ((inp["n"] as? Number)?.toInt() ?: 1).coerceIn(1, 4),
      "size" to (inp["size"] as? String ?: if (family == "dall-e-3") "1792x1024" else "1536x1024"),
    )
    if (family == "dall-e-3") {
      body["response_format"] = "b64_json"
      // DALL-E 3 renders one image per request.
      body["n"] = 1
    }
    // Optional quality tier, passed through when given.
    (inp["quality"] as? String)?.takeIf { it.isNotEmpty() }?.let { body["quality"] = it }
    // The v1 surface picks the model per request, not per URL.
    if ((cfg["endpoint"] as String).contains("/openai/v1")) body["model"] = deployment

    val version = (cfg["imageApiVersion"] as? String)?.takeIf { it.isNotEmpty() } ?: "2025-04-01-preview"
    val (code, text) = try {
      httpJson(azureUrl(cfg, deployment, "images/generations", version), cfg["apiKey"] as String, Json.stringify(body), 300_000)
    } catch (e: Exception) {
      return HttpResponse.error(502, "Could not reach Azure OpenAI: $e")
    }
    if (code !in 200..299) return azureError(code, text)

    val data = (Json.parseObject(text)["data"] as? List<*>)
      ?: return HttpResponse.error(502, "Azure OpenAI response has no image data")
    val saved = data.mapNotNull { d ->
      val item = d as? Map<*, *> ?: return@mapNotNull null
      val bytes = when {
        item["b64_json"] is String -> Base64.getDecoder().decode(item["b64_json"] as String)
        item["url"] is String -> (URL(item["url"] as String).openStream().use { it.readBytes() })
        else -> return@mapNotNull null
      }
      // JPEG or PNG, told apart by the magic bytes.
      val ext = if (bytes.size > 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()) "jpg" else "png"
      saveAsset(bytes, ext, mapOf("source" to "ai", "prompt" to prompt,
        "title" to ((inp["title"] as? String)?.takeIf { it.isNotEmpty() } ?: prompt.take(60))))
    }
    if (saved.isEmpty()) return HttpResponse.error(502, "Azure OpenAI returned no usable images")
    return HttpResponse.json(saved)
  }

  /** Brainstorms prompt ideas via Azure OpenAI chat: {theme?, count?} -> [{title, prompt}]. */
  private fun aiIdeas(req: HttpRequest): HttpResponse {
    val cfg = loadAi()
    aiReady(cfg, "chatDeployment")?.let { return HttpResponse.error(400, it) }
    val inp = Json.parseObject(req.bodyText())
    val theme = (inp["theme"] as? String)?.trim().orEmpty()
    val count = ((inp["count"] as? Number)?.toInt() ?: 4).coerceIn(1, 8)

    val deployment = cfg["chatDeployment"] as String
    val sys = "You write image-generation prompts for projection mapping onto walls and objects. " +
      "Good projection art has a pure black background (black is 'no light'), bold luminous " +
      "shapes, high contrast, saturated colour, no text, no borders and no photographs of " +
      "rooms. Reply with a JSON object: {\"ideas\":[{\"title\":\"short name\",\"prompt\":\"full prompt\"}]}."
    val body = linkedMapOf<String, Any?>(
      "messages" to listOf(
        mapOf("role" to "system", "content" to sys),
        mapOf("role" to "user", "content" to "Give me $count distinct ideas for this theme: " +
          theme.ifEmpty { "surprise me" }),
      ),
      "response_format" to mapOf("type" to "json_object"),
    )
    if ((cfg["endpoint"] as String).contains("/openai/v1")) body["model"] = deployment
    val version = (cfg["chatApiVersion"] as? String).orEmpty()

    val (code, text) = try {
      httpJson(azureUrl(cfg, deployment, "chat/completions", version), cfg["apiKey"] as String, Json.stringify(body), 120_000)
    } catch (e: Exception) {
      return HttpResponse.error(502, "Could not reach Azure OpenAI: $e")
    }
    if (code !in 200..299) return azureError(code, text)

    return runCatching {
      val content = ((Json.parseObject(text)["choices"] as List<*>)[0] as Map<*, *>)["message"]
        .let { (it as Map<*, *>)["content"] as String }
      HttpResponse.json(mapOf("ideas" to (Json.parseObject(content)["ideas"] ?: emptyList<Any>())))
    }.getOrElse { HttpResponse.error(502, "Could not read the model's reply") }
  }

  /**
   * The long-poll pairing transport: every request is a plain GET/POST, with
   * the same semantics as a ws peer. Ops: poll (waits up to ~20 s and returns
   * a JSON array of queued messages), send (one envelope, or a JSON array to
   * batch) and bye (leave explicitly). Any op joins the channel first.
   */
  private fun realtime(req: HttpRequest, op: String): HttpResponse {
    val id = req.query["id"] ?: return HttpResponse.error(400, "Missing id")
    if (!keyRe.matches(id)) return HttpResponse.error(400, "Bad id")
    reapPollPeers()
    var created = false
    val p = pollPeers.getOrPut(id) { created = true; PollPeer(if (req.query["role"] == "stage") "stage" else "phone") }
    p.lastSeen = System.currentTimeMillis()
    if (created) { clients += p; announce() }
    return when (op) {
      "bye" -> {
        pollPeers.remove(id); clients.remove(p); announce()
        HttpResponse.json(mapOf("ok" to true))
      }
      "poll" -> {
        val out = mutableListOf<String>()
        p.queue.poll(20, TimeUnit.SECONDS)?.let { out += it; p.queue.drainTo(out, 200) }
        p.lastSeen = System.currentTimeMillis()
        HttpResponse.rawJson(out.joinToString(",", "[", "]"))
      }
      "send" -> {
        val text = req.bodyText()
        if (text.trimStart().startsWith("[")) {
          val list = runCatching { Json.parse(text) as? List<*> }.getOrNull()
          if (list == null) relay(p, text) else list.forEach { relay(p, Json.stringify(it)) }
        } else relay(p, text)
        HttpResponse.json(mapOf("ok" to true))
      }
      else -> HttpResponse.error(404, "Unknown realtime op")
    }
  }
}
