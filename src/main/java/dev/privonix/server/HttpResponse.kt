/*
 * Holds an HTTP response, with factory helpers for JSON, raw JSON, plain text, errors and
 * redirects; text bodies are encoded as UTF-8.
 */
package dev.privonix.server

/** An HTTP response: status, content type, body and extra headers. */
public class HttpResponse(
    public val status: Int,
    public val contentType: String,
    public val body: ByteArray,
    public val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        /**
         * Serializes v with Json.stringify.
         */
        fun json(v: Any?, status: Int = 200): HttpResponse =
            HttpResponse(status, "application/json; charset=utf-8", Json.stringify(v).toByteArray())
        fun rawJson(text: String, status: Int = 200): HttpResponse =
            HttpResponse(status, "application/json; charset=utf-8", text.toByteArray())
        fun text(text: String, status: Int = 200): HttpResponse =
            HttpResponse(status, "text/plain; charset=utf-8", text.toByteArray())
        /**
         * Errors are JSON objects of the form {"error": message} with the given status.
         */
        fun error(status: Int, message: String): HttpResponse =
            json(mapOf("error" to message), status)
        /**
         * Redirects use status 302, an empty body and the target in Location.
         */
        fun redirect(location: String): HttpResponse =
            HttpResponse(302, "text/plain; charset=utf-8", ByteArray(0), mapOf("Location" to location))
    }
}
