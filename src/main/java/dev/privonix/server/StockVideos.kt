/*
 * Serves the stock/ routes: handle dispatches to config, search, prefetch and fetch. A search
 * turns request parameters into a Query, answers it from a least-recently-used cache of normalised
 * results, or makes one coalesced provider call through lookup and upstream, and then picks one
 * file per result at the requested size. Prefetch and next-page warming push lookups onto a
 * bounded deque that a single daemon thread drains with a minimum gap between jobs, while a second
 * daemon thread writes new results to disk in coalesced batches. Fetch downloads a chosen video,
 * checking the host on every redirect hop, into the asset directory, verifies the bytes, and
 * writes its metadata JSON beside it.
 */
package dev.privonix.server

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Stock video search (Pexels and Pixabay) and keeping a result video in the clip library.
 *
 * Searching is proxied through here so the API key stays on the server. Each provider returns
 * several downloads of the same footage at different sizes; they are normalised to one shape and
 * the largest file that fits 1280x720 is picked by default. Downloads are capped at MAX_BYTES.
 *
 * Keys live in the data dir (stock.json), not the asset library.
 */
class StockVideos(private val dataDir: File, private val assetDir: File, private val newId: () -> String) {

    /**
     * Read afresh by load() on every config, search and prefetch call, so a saved key takes effect
     * on the next request.
     */
    private val cfgFile get() = File(dataDir, "stock.json")

    // Providers are fixed: adding one means code to normalise its response. base() lets tests
    // point a provider at a local fake server.
    companion object {
        // Order matters: when a request names no usable provider, query() falls back to the first
        // entry here that has a key, so Pexels is chosen when both have keys.
        val PROVIDERS = listOf("pexels", "pixabay")
        // Results asked for per page. A page that returns at least this many results is taken to
        // have a next page, which search then warms in the background.
        const val PER_PAGE = 24
        // 200 MiB (209,715,200 bytes), checked against the declared Content-Length and again while
        // streaming.
        const val MAX_BYTES = 200L * 1024 * 1024
        // Returned by builtinPixabay when the privonix.stock.builtinPixabay property is absent;
        // config lists Pixabay as builtin whenever this path supplies the key.
        const val BUILTIN_PIXABAY_KEY = "YOUR_PIXABAY_API_KEY"
        // 24 hours in milliseconds. cached() expires an entry older than this, and loadCache drops
        // entries at this age or older.
        const val CACHE_MS = 86_400_000L

        // allowedHost compares base() against these values to tell whether a provider has been
        // pointed at a fake.
        private val DEFAULT_BASE = mapOf("pexels" to "https://api.pexels.com", "pixabay" to "https://pixabay.com")

        // Host suffixes Fetch will download from over https. Anything else is refused (except a
        // test fake base), so a crafted /fetch body cannot turn this into a request relay.
        private val CDN_SUFFIXES = listOf("pexels.com", "pixabay.com", "vimeo.com", "vimeocdn.com")

        // Cap on cached searches. Access order means the entry dropped is the one least recently
        // read or written.
        const val CACHE_ENTRIES = 400

        // Minimum gap between background lookups; overridable with privonix.stock.prefetchGapMs.
        val PREFETCH_GAP_MS: Long = (System.getProperty("privonix.stock.prefetchGapMs") ?: "1500").toLong()
    }

    /** Identified by provider, key hash, query, page and filters: the same search twice costs one provider call. */
    private class Query(val provider: String, val key: String, val q: String, val page: Int, val filters: String) {
        /**
         * Example: pexels, key k, query "Ocean", page 2, no filters gives "pexels|<12 hex
         * chars>|ocean|2|". The key appears only as a hash in ids and in stock-cache.json.
         * Changing the key misses earlier entries, and case variants of a query share one entry.
         */
        val id get() = listOf(provider, hash(key), q.lowercase(), page, filters).joinToString("|")
        /**
         * Used only for next-page warming; search stops asking at page 50, matching the page clamp
         * in query().
         */
        fun next() = Query(provider, key, q, page + 1, filters)
        companion object {
            // Hex of the first 6 digest bytes, 12 lowercase characters; %02x formats a negative
            // Byte as its unsigned value.
            fun hash(s: String): String =
                MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).take(6).joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * at is the wall-clock time the provider answered. body is the normalised result map, with
     * each result's full file list still attached so search can re-pick per request.
     */
    private class Cached(val at: Long, val body: Map<String, Any?>)

    // Search results, kept for CACHE_MS and persisted to stock-cache.json; the least recently
    // used entries beyond CACHE_ENTRIES are evicted.
    private val cache = object : LinkedHashMap<String, Cached>(64, 0.75f, true) {
        /**
         * The true flag turns on access order, so get() refreshes recency. LinkedHashMap is not
         * thread-safe, and even a read reorders it, so every access goes through
         * synchronized(cache).
         */
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>?) = size > CACHE_ENTRIES
    }
    /**
     * Replaced via a .tmp sibling and a rename in saveCacheSoon.
     */
    private val cacheFile get() = File(dataDir, "stock-cache.json")
    /**
     * One-time lazy load flag. It is checked outside the lock for speed and again inside, so two
     * first callers never both read the file.
     */
    @Volatile private var loaded = false
    /**
     * Set by the caller that schedules a save and cleared as the save starts. Calls in between add
     * nothing, and a result cached after the clear schedules a new save.
     */
    @Volatile private var saveQueued = false
    // Only one thread asks the provider for a given query id at a time; the others wait for its result.
    private val inFlight = ConcurrentHashMap<String, CompletableFuture<Pair<Map<String, Any?>?, HttpResponse?>>>()

    // Background lookups (next pages, prefetch) run one at a time, at least PREFETCH_GAP_MS apart.
    private val background = LinkedBlockingDeque<() -> Unit>(64)
    /**
     * Finish time of the previous background job, so the gap is measured from the end of one job
     * to the start of the next.
     */
    @Volatile private var lastBackground = 0L
    /**
     * One daemon thread, so saves never run at the same time and a pending save never keeps the
     * JVM alive.
     */
    private val saver: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "stock-cache").apply { isDaemon = true } }
    init {
        // Consumer for the background deque. Jobs go in with offerLast and come out with take from
        // the head, so they run in FIFO order. Each job's exceptions are swallowed so one failed
        // lookup cannot stop the loop, and an interrupt ends the thread.
        Thread({
            while (true) {
                val job = try { background.take() } catch (_: InterruptedException) { return@Thread }
                // Example: the last job ended at t=10,000, the gap is 1500 and now is t=10,400, so
                // wait is 1100 ms. A job taken at t=11,600 gets a negative wait and runs at once.
                val wait = lastBackground + PREFETCH_GAP_MS - System.currentTimeMillis()
                if (wait > 0) try { Thread.sleep(wait) } catch (_: InterruptedException) { return@Thread }
                try { job() } catch (_: Exception) {}
                lastBackground = System.currentTimeMillis()
            }
        }, "stock-prefetch").apply { isDaemon = true; start() }
    }

    /**
     * Fills the cache from stock-cache.json the first time cached() runs. A missing or unparsable
     * file leaves the cache empty, and because loaded is already true the read is never retried.
     */
    private fun loadCache() {
        if (loaded) return
        synchronized(cache) {
            if (loaded) return
            loaded = true
            if (!cacheFile.isFile) return
            try {
                val now = System.currentTimeMillis()
                val raw = Json.parseObject(cacheFile.readText())
                // Malformed entries (not a map, no numeric at, or a body that is not a map) are
                // skipped one by one instead of failing the whole load.
                for ((id, v) in raw) {
                    @Suppress("UNCHECKED_CAST")
                    val e = v as? Map<String, Any?> ?: continue
                    val at = (e["at"] as? Number)?.toLong() ?: continue
                    @Suppress("UNCHECKED_CAST")
                    val body = e["body"] as? Map<String, Any?> ?: continue
                    // Expired entries are dropped here rather than carried forward.
                    if (now - at >= CACHE_MS) continue
                    // If the file holds more than CACHE_ENTRIES live entries, removeEldestEntry
                    // trims the earliest-inserted ones as later ones arrive.
                    cache[id] = Cached(at, body)
                }
            } catch (_: Exception) {}
        }
    }
    // Coalesced: during a prefetch burst many searches land within moments, and one rewrite
    // of the whole file per burst is plenty.
    private fun saveCacheSoon() {
        if (saveQueued) return
        saveQueued = true
        // Runs 2 seconds later on the saver thread, so every search cached during that window
        // lands in one write.
        saver.schedule({
            saveQueued = false
            // The copy is made under the lock, so serialisation and file I/O happen without
            // holding it. The body maps are shared, not copied, and nothing in this class modifies
            // them.
            val snapshot = synchronized(cache) { cache.entries.associate { it.key to mapOf("at" to it.value.at, "body" to it.value.body) } }
            try {
                val tmp = File(dataDir, "stock-cache.json.tmp"); tmp.writeText(Json.stringify(snapshot))
                // renameTo can fail when the target already exists, so the old file is deleted and
                // the rename retried. Any failure is ignored, and the next scheduled save writes
                // the whole map again.
                if (!tmp.renameTo(cacheFile)) { cacheFile.delete(); tmp.renameTo(cacheFile) }
            } catch (_: Exception) {}
        }, 2, TimeUnit.SECONDS)
    }
    /**
     * Returns the body while the entry is at most CACHE_MS old, and removes an older entry on
     * sight. Example: stored at t=0, a read at t=86,400,000 still hits, while one at 86,400,001
     * misses.
     */
    private fun cached(id: String): Map<String, Any?>? { loadCache(); synchronized(cache) {
        val e = cache[id] ?: return null
        return if (System.currentTimeMillis() - e.at > CACHE_MS) { cache.remove(id); null } else e.body
    } }

    /** Drop every cached result; the next search goes to the provider. Keys and library untouched. */
    fun clearCache() { synchronized(cache) { cache.clear() }; cacheFile.delete() }

    /** Test seam: the privonix.stock.<provider> property or BW_STOCK_<PROVIDER> redirects a provider to a local fake. */
    fun base(provider: String): String =
        System.getProperty("privonix.stock.$provider") ?: System.getenv("BW_STOCK_${provider.uppercase()}") ?: DEFAULT_BASE.getValue(provider)

    /**
     * A missing or unparsable stock.json counts as no keys at all.
     */
    private fun load(): Map<String, Any?> =
        if (cfgFile.isFile) try { Json.parseObject(cfgFile.readText()) } catch (_: Exception) { emptyMap() } else emptyMap()

    // The key you entered, or empty. When no Pixabay key is entered, a built-in one is used
    // (overridable with the privonix.stock.builtinPixabay property).
    private fun savedKey(cfg: Map<String, Any?>, provider: String) = cfg[provider + "Key"] as? String ?: ""
    /**
     * The key actually used for calls: the saved one, or for Pixabay alone the built-in one. Any
     * other provider without a saved key gets an empty string, which query() reports as missing.
     */
    private fun key(cfg: Map<String, Any?>, provider: String) = savedKey(cfg, provider).ifEmpty { if (provider == "pixabay") builtinPixabay() else "" }
    private fun builtinPixabay(): String = System.getProperty("privonix.stock.builtinPixabay") ?: BUILTIN_PIXABAY_KEY

    /** Routes stock/<rest>; prefetch and fetch need POST. */
    fun handle(req: HttpRequest, rest: String): HttpResponse = when {
        // config and search answer any method; config writes only on PUT or POST.
        rest == "config" -> config(req)
        rest == "search" -> search(req)
        // A non-POST prefetch or fetch falls through to the 404 branch.
        rest == "prefetch" && req.method == "POST" -> prefetch(req)
        rest == "fetch" && req.method == "POST" -> fetch(req)
        else -> HttpResponse.error(404, "Unknown API: stock/$rest")
    }

    private fun config(req: HttpRequest): HttpResponse {
        // Copied into a mutable map so the edits below can be written back in one piece, keeping
        // any other fields the file already had.
        val cfg = LinkedHashMap(load())
        if (req.method == "PUT" || req.method == "POST") {
            val body = Json.parseObject(req.bodyText())
            for (p in PROVIDERS) {
                // A blank or whitespace-only key is ignored rather than erasing the saved one;
                // erasing needs clearPexels or clearPixabay set to true. The clear check runs
                // after the set, so a body with both a key and clear=true ends with no key.
                body[p + "Key"]?.toString()?.trim()?.let { if (it.isNotEmpty()) cfg[p + "Key"] = it }
                if (body["clear" + p.replaceFirstChar { it.uppercase() }] == true) cfg.remove(p + "Key")
            }
            cfgFile.writeText(Json.stringify(cfg))
        }
        // No provider is called here: this only reports which keys are present.
        return HttpResponse.json(LinkedHashMap<String, Any?>().apply {
            // Reports the effective key, so Pixabay shows true with no saved key whenever the
            // built-in key is non-empty.
            for (p in PROVIDERS) put(p, key(cfg, p).isNotEmpty())
            // Providers searching on the bundled key rather than one the user supplied.
            put("builtin", PROVIDERS.filter { savedKey(cfg, it).isEmpty() && key(cfg, it).isNotEmpty() })
        })
    }

    /**
     * Plain GET with fixed timeouts. It returns the status and the body from the normal or error
     * stream, or empty text when there is no error stream. Connection exceptions propagate to
     * upstream, which turns them into a 502.
     */
    private fun get(url: String, headers: Map<String, String>): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 8000; c.readTimeout = 15000
        c.setRequestProperty("User-Agent", "PrivoNix")
        for ((k, v) in headers) c.setRequestProperty(k, v)
        val code = c.responseCode
        // String(bytes) decodes with the platform default charset.
        val body = ((if (code in 200..299) c.inputStream else c.errorStream)?.use { String(it.readBytes()) }) ?: ""
        return code to body
    }

    /**
     * Returns a Query or an error response, never both, and callers branch on which side is null.
     */
    private fun query(req: HttpRequest, q: String, page: Int): Pair<Query?, HttpResponse?> {
        val cfg = load()
        if (q.isEmpty()) return null to HttpResponse.error(400, "Type something to search for")
        // A provider name that is not in PROVIDERS is ignored and the fallback applies. A known
        // provider that has no key gets its own error below instead of a fallback.
        val provider = req.query["provider"]?.takeIf { it in PROVIDERS }
            ?: PROVIDERS.firstOrNull { key(cfg, it).isNotEmpty() }
            ?: return null to HttpResponse.error(400, "Add a free Pexels or Pixabay API key in Setup first")
        val k = key(cfg, provider)
        if (k.isEmpty()) return null to HttpResponse.error(400, "No ${provider.replaceFirstChar { it.uppercase() }} API key yet - add one in Setup")
        // The page is clamped, so page=0 becomes 1 and page=99 becomes 50. Filters apply only to
        // Pixabay, so Pexels searches that differ only in filter parameters share one cache id.
        return Query(provider, k, q, page.coerceIn(1, 50), if (provider == "pixabay") pixabayFilters(req) else "") to null
    }

    private fun search(req: HttpRequest): HttpResponse {
        val q = (req.query["q"] ?: "").trim()
        // A missing or non-numeric page becomes 1.
        val page = req.query["page"]?.toIntOrNull() ?: 1
        val (query, err) = query(req, q, page); query ?: return err!!
        val hit = cached(query.id)
        // A cache hit skips lookup entirely. On a miss, lookup returns either a body or an error
        // response, and only the error case returns early.
        val (body, fail) = hit?.let { it to null } ?: lookup(query); body ?: return fail!!
        // Kick the next page off so it is warm when the click comes, not while the user waits.
        // A page shorter than PER_PAGE has no next page.
        if ((body["results"] as? List<*>)?.size ?: 0 >= PER_PAGE && query.page < 50) queueFetch(query.next())
        // Pick the file per card at the caller's target size, not at whatever size the cache was
        // filled at.
        val (fitMax, fitMin) = if (req.query["hd"] == "1") 1920 to 1080 else 1280 to 720
        // Cached results still carry their full file lists. Each one is replaced by the single
        // file picked at the caller's size, which overrides the url, width and height picked at
        // 1280x720 when the result was normalised. Results that are not maps pass through
        // unchanged.
        val results = (body["results"] as? List<*> ?: emptyList<Any?>()).map { r ->
            @Suppress("UNCHECKED_CAST") val v = r as? Map<String, Any?> ?: return@map r
            // If files is absent, or pick finds nothing usable, the url, width and height from
            // normalisation stay in place.
            val files = v["files"] as? List<*>
            val sized = files?.mapNotNull { f -> (f as? Map<*, *>)?.let { Triple(it["url"] as? String ?: "", num(it["width"]), num(it["height"])) } }
                ?.let { pick(it, fitMax, fitMin) }
            v - "files" + (sized?.let { mapOf("url" to it.first, "width" to it.second, "height" to it.third) } ?: emptyMap())
        }
        // cached tells the client whether this answer came from the cache; provider and page from
        // the stored body pass through.
        return HttpResponse.json(body + mapOf("results" to results, "cached" to (hit != null)))
    }

    /** Queue background lookups for up to 30 queries; reports how many were already cached
     *  and how many were queued. */
    private fun prefetch(req: HttpRequest): HttpResponse {
        // Queries are trimmed, blanks and ones over 100 characters are dropped, and the rest are
        // capped at 30. A missing or non-list queries field means nothing is done.
        @Suppress("UNCHECKED_CAST")
        val queries = (Json.parseObject(req.bodyText())["queries"] as? List<Any?>)?.mapNotNull { (it as? String)?.trim() }
            ?.filter { it.isNotEmpty() && it.length <= 100 }?.take(30) ?: emptyList()
        var haveIt = 0; var queued = 0
        for (q in queries) {
            // Each query uses this request's provider and filter parameters at page 1. A query
            // that fails validation, such as one with no key, is skipped and counted nowhere.
            val query = query(req, q, 1).first ?: continue
            if (cached(query.id) != null) { haveIt++; continue }
            // Not counted when the query is already in flight or the 64-slot deque is full.
            if (queueFetch(query)) queued++
        }
        return HttpResponse.json(mapOf("cached" to haveIt, "queued" to queued))
    }

    /** Run the lookup at the background pace. Declines queries already cached or in flight,
     *  and returns false when the queue is full. */
    private fun queueFetch(query: Query): Boolean {
        // Cheap early rejection before taking a queue slot.
        if (cached(query.id) != null || inFlight.containsKey(query.id)) return false
        // The job checks the cache again when it finally runs, because a foreground search may
        // have filled it while the job waited. offerLast returns false once 64 jobs are waiting.
        return background.offerLast { if (cached(query.id) == null) lookup(query) }
    }

    /**
     * Coalesces lookups of one id: the first caller registers a future and calls the provider, and
     * later callers block on that future.
     */
    private fun lookup(query: Query): Pair<Map<String, Any?>?, HttpResponse?> {
        val mine = CompletableFuture<Pair<Map<String, Any?>?, HttpResponse?>>()
        // putIfAbsent returns the existing future when another thread got there first, and null
        // when this call now owns the lookup.
        inFlight.putIfAbsent(query.id, mine)?.let {
            // Another thread is already asking; wait for its result, up to 25 seconds.
            return try { it.get(25, TimeUnit.SECONDS) } catch (_: Exception) {
                // Covers a timeout, an interrupt and a failed future alike. The waiter gets a 504
                // while the owning thread carries on and may still cache the result.
                null to HttpResponse.error(504, "The search is taking too long - try again")
            }
        }
        // upstream already turns network, status and parse problems into responses; this catch
        // covers anything else it throws.
        val out = try { upstream(query) } catch (e: Exception) { null to HttpResponse.error(502, "Search failed: ${e.message}") }
        // Only a real result is cached; an error is not.
        out.first?.let { synchronized(cache) { cache[query.id] = Cached(System.currentTimeMillis(), it) }; saveCacheSoon() }
        // Complete whatever we found before the map entry goes, so the waiter always unblocks.
        mine.complete(out)
        // Removed only after completion. A caller arriving after this starts a fresh lookup
        // instead of waiting.
        inFlight.remove(query.id)
        return out
    }

    /**
     * Calls one provider and normalises its reply into provider, page and results, or returns a
     * 502 saying why not.
     */
    private fun upstream(query: Query): Pair<Map<String, Any?>?, HttpResponse?> {
        val provider = query.provider
        val enc = URLEncoder.encode(query.q, "UTF-8")
        val (code, body) = try {
            // Pexels gets the key in the Authorization header and is limited to landscape. Pixabay
            // gets the key as a URL-encoded parameter, always with safesearch, followed by the
            // already-validated filter string.
            if (provider == "pexels")
                get("${base(provider)}/videos/search?query=$enc&per_page=$PER_PAGE&page=${query.page}&orientation=landscape", mapOf("Authorization" to query.key))
            else
                get("${base(provider)}/api/videos/?key=${URLEncoder.encode(query.key, "UTF-8")}&q=$enc&per_page=$PER_PAGE&page=${query.page}&safesearch=true${query.filters}", emptyMap())
        } catch (e: Exception) {
            return null to HttpResponse.error(502, "Could not reach $provider: ${e.message}")
        }
        when {
            // Every failure becomes a 502. 401 or 403 means the key was refused, 429 means rate
            // limiting, and any other non-2xx status includes the first 300 characters of the
            // body.
            code == 401 || code == 403 -> return null to HttpResponse.error(502, "$provider refused the API key ($code) - check it in Setup")
            code == 429 -> return null to HttpResponse.error(502, "$provider says too many searches - wait a minute")
            code !in 200..299 -> return null to HttpResponse.error(502, "$provider returned $code: ${body.take(300)}")
        }
        return try {
            val root = Json.parseObject(body)
            // A video entry that is not a map makes the cast throw, and the catch below then fails
            // the whole reply.
            @Suppress("UNCHECKED_CAST")
            val videos: List<Map<String, Any?>> = if (provider == "pexels") {
                (root["videos"] as? List<*> ?: emptyList<Any>()).mapNotNull { pexels(it as Map<String, Any?>) }
            } else {
                (root["hits"] as? List<*> ?: emptyList<Any>()).mapNotNull { pixabay(it as Map<String, Any?>) }
            }
            // Entries that normalise to null, having no usable https file, are dropped. A full
            // provider page can therefore yield fewer than PER_PAGE results, which stops next-page
            // warming.
            mapOf("provider" to provider, "page" to query.page, "results" to videos) to null
        } catch (_: Exception) { null to HttpResponse.error(502, "Could not read the $provider reply") }
    }

    /** Translate the panel's controls into Pixabay's parameters. Validated here so a stray query
     *  string can't reach the provider: only the values listed here get through. */
    private fun pixabayFilters(req: HttpRequest): String {
        // Example: type=film&order=latest&minWidth=1920 gives
        // "&video_type=film&order=latest&min_width=1920", while type=3d or minWidth=5000 add
        // nothing.
        val out = StringBuilder()
        val type = req.query["type"]; if (type in listOf("film", "animation")) out.append("&video_type=").append(type)
        val order = req.query["order"]; if (order in listOf("popular", "latest")) out.append("&order=").append(order)
        val minWidth = req.query["minWidth"]?.toIntOrNull()
        // Only widths from 1 to 3840 pass; anything else is left out.
        if (minWidth != null && minWidth in 1..3840) out.append("&min_width=").append(minWidth)
        return out.toString()
    }

    /**
     * A missing or non-numeric value counts as 0, which pick then treats as unusable.
     */
    private fun num(v: Any?) = (v as? Number)?.toInt() ?: 0

    /** Largest file whose long side fits maxW and short side fits maxH; failing that, the smallest. */
    private fun pick(files: List<Triple<String, Int, Int>>, maxW: Int = 1280, maxH: Int = 720): Triple<String, Int, Int>? {
        // Area is computed as a Long so large dimensions cannot overflow an Int.
        fun area(f: Triple<String, Int, Int>) = f.second.toLong() * f.third
        // Only https links with a positive width and height are eligible.
        val good = files.filter { it.first.startsWith("https://") && it.second > 0 && it.third > 0 }
        // Works for either orientation: the long side is checked against maxW and the short side
        // against maxH. With 1280x720, files of 1920x1080, 1280x720 and 640x360 give 1280x720, and
        // a portrait 720x1280 also fits. With only 1920x1080 and 3840x2160 nothing fits, so the
        // smaller 1920x1080 is returned; no eligible file gives null.
        return good.filter { maxOf(it.second, it.third) <= maxW && minOf(it.second, it.third) <= maxH }
            .maxByOrNull(::area)
            ?: good.minByOrNull(::area)
    }

    /**
     * Keeps every https file regardless of size, so search can re-pick for HD later.
     */
    private fun filesJson(files: List<Triple<String, Int, Int>>) =
        files.filter { it.first.startsWith("https://") }.map { mapOf("url" to it.first, "width" to it.second, "height" to it.third) }

    /**
     * Normalises one Pexels video, returning null when no file is usable so upstream drops it.
     */
    private fun pexels(v: Map<String, Any?>): Map<String, Any?>? {
        @Suppress("UNCHECKED_CAST")
        val files = (v["video_files"] as? List<Map<String, Any?>> ?: emptyList()).mapNotNull {
            // A file with no file_type is treated as mp4; any other type is skipped.
            if ((it["file_type"] as? String ?: "video/mp4") != "video/mp4") return@mapNotNull null
            Triple(it["link"] as? String ?: "", num(it["width"]), num(it["height"]))
        }
        val best = pick(files) ?: return null
        @Suppress("UNCHECKED_CAST")
        val user = v["user"] as? Map<String, Any?> ?: emptyMap()
        val page = v["url"] as? String ?: ""
        // The title comes from the page URL's last segment: trailing slash removed, trailing
        // number and its hyphen removed, hyphens turned into spaces. Example:
        // .../video/waves-on-a-beach-1234567/ gives "waves on a beach", capitalised to "Waves on a
        // beach".
        val slug = page.trimEnd('/').substringAfterLast('/').replace(Regex("-?\\d+\$"), "").replace('-', ' ').trim()
        val author = (user["name"] as? String) ?: "a Pexels creator"
        return mapOf("provider" to "pexels", "id" to v["id"].toString(),
            "title" to (slug.ifEmpty { "Pexels video" }).replaceFirstChar { it.uppercase() },
            "thumb" to (v["image"] as? String ?: ""), "duration" to num(v["duration"]),
            "width" to best.second, "height" to best.third, "url" to best.first,
            "page" to page, "author" to author, "credit" to "Video by $author on Pexels",
            "files" to filesJson(files))
    }

    /**
     * Normalises one Pixabay hit. Renditions sit under fixed size names, and any absent name is
     * skipped.
     */
    private fun pixabay(v: Map<String, Any?>): Map<String, Any?>? {
        @Suppress("UNCHECKED_CAST")
        val vids = v["videos"] as? Map<String, Any?> ?: return null
        val files = listOf("large", "medium", "small", "tiny").mapNotNull { size ->
            @Suppress("UNCHECKED_CAST")
            val f = vids[size] as? Map<String, Any?> ?: return@mapNotNull null
            Triple(f["url"] as? String ?: "", num(f["width"]), num(f["height"]))
        }
        val best = pick(files) ?: return null
        // Thumbnail preference is medium, then small, then large, taking the first non-empty one.
        val thumb = listOf("medium", "small", "large").firstNotNullOfOrNull {
            ((vids[it] as? Map<*, *>)?.get("thumbnail") as? String)?.takeIf { t -> t.isNotEmpty() }
        } ?: ""
        val author = (v["user"] as? String) ?: "a Pixabay creator"
        // The title is built from up to three comma-separated tags: "sea, waves, beach, sunset"
        // gives "Sea, waves, beach".
        val tags = ((v["tags"] as? String) ?: "").split(',').map { it.trim() }.filter { it.isNotEmpty() }.take(3).joinToString(", ")
        return mapOf("provider" to "pixabay", "id" to v["id"].toString(),
            "title" to (tags.ifEmpty { "Pixabay video" }).replaceFirstChar { it.uppercase() },
            "thumb" to thumb, "duration" to num(v["duration"]),
            "width" to best.second, "height" to best.third, "url" to best.first,
            "page" to (v["pageURL"] as? String ?: ""), "author" to author,
            "credit" to "Video by $author on Pixabay", "files" to filesJson(files))
    }

    /** Hosts Fetch may download from: the CDN suffixes over https, or a test fake base, so the
     *  suffix list can never lock the tests out. Checked on EVERY redirect hop, not just the
     *  first URL. */
    fun allowedHost(url: URL): Boolean {
        // Hostnames are compared lowercased. Example: media.vimeocdn.com over https passes by
        // suffix, but xpexels.com fails, since a match needs the whole suffix or a dot before it.
        val host = url.host.lowercase()
        // A provider counts as faked only when base() differs from its default, and a fake host is
        // accepted over any protocol and port.
        val fakes = PROVIDERS.mapNotNull { base(it).takeIf { b -> b != DEFAULT_BASE[it] } }
            .mapNotNull { try { URL(it).host.lowercase() } catch (_: Exception) { null } }
        if (host in fakes) return true
        // Suffix matches require https.
        return url.protocol == "https" && CDN_SUFFIXES.any { host == it || host.endsWith(".$it") }
    }

    /**
     * Imports one stock video. It checks the URL, follows redirects by hand for up to six
     * responses, streams the body to <id>.mp4 under the size cap, and checks that the file looks
     * like MP4. It then writes <id>.json and, when a frame can be had, <id>.thumb.jpg.
     */
    private fun fetch(req: HttpRequest): HttpResponse {
        val body = Json.parseObject(req.bodyText())
        val src = body["url"] as? String ?: return HttpResponse.error(400, "No video address")
        var url = try { URL(src) } catch (_: Exception) { return HttpResponse.error(400, "Bad video address") }
        var conn: HttpURLConnection? = null
        // Follow redirects ourselves so the FINAL host gets the same scrutiny as the first.
        // Bounded: a redirect loop must not tie this thread up.
        for (hop in 0..5) {
            if (!allowedHost(url)) return HttpResponse.error(400, "Videos can only be downloaded from Pexels or Pixabay")
            val c = url.openConnection() as HttpURLConnection
            // Without this, the connection would follow redirects internally and the later hosts
            // would never reach allowedHost.
            c.instanceFollowRedirects = false
            c.connectTimeout = 15000; c.readTimeout = 60000
            c.setRequestProperty("User-Agent", "PrivoNix")
            val code = try { c.responseCode } catch (e: Exception) { return HttpResponse.error(502, "Could not download the video: ${e.message}") }
            if (code in 300..399) {
                // Location is resolved against the current URL, so a relative redirect works; a
                // missing header ends the download.
                url = URL(url, c.getHeaderField("Location") ?: return HttpResponse.error(502, "Bad redirect from the video server"))
                // Closes the redirect response before the next hop opens a new connection.
                c.disconnect(); continue
            }
            if (code !in 200..299) { c.disconnect(); return HttpResponse.error(502, "The video server returned $code") }
            conn = c
            break
        }
        // All six responses were redirects.
        if (conn == null) return HttpResponse.error(502, "Too many redirects")
        // contentLengthLong is -1 when the length is unknown, which passes this check; the
        // streaming loop still enforces the cap.
        if (conn.contentLengthLong > MAX_BYTES) { conn.disconnect(); return HttpResponse.error(400, "That video is too large (over 200 MB)") }
        // One id names every file written for this import: the video, its metadata and its
        // thumbnail.
        val id = newId()
        val file = "$id.mp4"
        val out = File(assetDir, file)
        assetDir.mkdirs()
        try {
            conn.inputStream.use { input ->
                out.outputStream().use { output ->
                    val buf = ByteArray(65536); var total = 0L
                    while (true) {
                        val n = input.read(buf); if (n < 0) break
                        total += n
                        // Stops once the running total passes MAX_BYTES; the catch matches this
                        // message to pick the size error.
                        if (total > MAX_BYTES) throw IllegalStateException("too large")
                        output.write(buf, 0, n)
                    }
                }
            }
        } catch (e: Exception) {
            // Deletes the partial file so a failed download leaves nothing in the asset directory.
            out.delete()
            return HttpResponse.error(502, if (e.message == "too large") "That video is too large" else "The download failed: ${e.message}")
        }
        // Check the bytes, not the content-type: a CDN is allowed to answer a request with anything.
        File(assetDir, file).inputStream().use {
            val head = it.readNBytes(12)
            // MP4-family files carry the box type "ftyp" at bytes 4 to 7. A file shorter than 12
            // bytes is rejected too.
            if (head.size < 12 || String(head, 4, 4, Charsets.ISO_8859_1) != "ftyp") {
                File(assetDir, file).delete(); return HttpResponse.error(502, "That download was not a video")
            }
        }
        // The source is the provider name only when it is one of PROVIDERS, otherwise "stock", and
        // the title is cut to 80 characters.
        val m = linkedMapOf<String, Any?>("id" to id, "file" to file, "created" to System.currentTimeMillis(),
            "favorite" to false, "kind" to "video",
            "source" to ((body["provider"] as? String)?.takeIf { it in PROVIDERS } ?: "stock"),
            "title" to ((body["title"] as? String) ?: "Stock video").take(80))
        // Optional attribution fields are copied only when they are strings, each cut to 200
        // characters.
        listOf("author", "page", "credit").forEach { k -> (body[k] as? String)?.let { m[k] = it.take(200) } }
        (body["thumb"] as? String)?.let { // best-effort: a missing frame must not fail the import
            // The thumb field is set only after the frame file has been written.
            fetchThumb(it)?.let { bytes -> File(assetDir, "$id.thumb.jpg").writeBytes(bytes); m["thumb"] = "$id.thumb.jpg" }
        }
        // The metadata is written last, once the video and any thumbnail already exist.
        File(assetDir, "$id.json").writeText(Json.stringify(m))
        return HttpResponse.json(m)
    }

    /** A library frame is only worth having if it actually decoded, so check the JPEG magic bytes
     *  arrived - not a content-type, which a CDN may send with anything. Any failure becomes
     *  "no frame", never a failed import. Capped so a hostile host can't stream an unbounded body. */
    private fun fetchThumb(src: String): ByteArray? {
        // Any exception while opening, including a malformed URL or a refused connection, means no
        // frame.
        val conn = try {
            val url = URL(src)
            if (!allowedHost(url)) return null
            val c = url.openConnection() as HttpURLConnection
            // Redirects are not followed: their target host was never checked.
            c.instanceFollowRedirects = false
            c.connectTimeout = 8000; c.readTimeout = 10000
            c.setRequestProperty("User-Agent", "PrivoNix")
            // A redirect arrives here as a non-2xx status, so a redirected thumbnail is dropped.
            if (c.responseCode !in 200..299) { c.disconnect(); return null }
            c.inputStream
        } catch (_: Exception) { return null }
        // Reads one byte past 1 MiB, so an oversized body shows up without reading all of it.
        val bytes = try { conn.use { it.readNBytes(1024 * 1024 + 1) } } catch (_: Exception) { return null }
        // Accepts 100 to 1,048,576 bytes. A read of 1,048,577 bytes means the body was larger, and
        // it is rejected.
        if (bytes.size !in 100..(1024 * 1024)) return null
        // The mask turns the signed bytes into 0 to 255 before they are compared with the JPEG
        // start marker.
        if (bytes[0].toInt() and 0xFF != 0xFF || bytes[1].toInt() and 0xFF != 0xD8) return null
        return bytes
    }
}
