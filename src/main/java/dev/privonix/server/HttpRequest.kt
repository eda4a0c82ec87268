package dev.privonix.server

/** One parsed HTTP request; header names are lower-cased. */
public class HttpRequest(
    public val method: String,
    public val path: String,
    public val query: Map<String, String>,
    public val headers: Map<String, String>,
    public val body: ByteArray,
    public val isLoopback: Boolean,
    public val isTls: Boolean,
) {
    fun bodyText(): String = String(body, Charsets.UTF_8)
}
