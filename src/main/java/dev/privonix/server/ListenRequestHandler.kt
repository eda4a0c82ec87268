/*
 * Function object that forwards each request to server.handle.
 */
package dev.privonix.server

private class ListenRequestHandler(private val server: BeamServer) : (HttpRequest) -> HttpResponse {
    override fun invoke(req: HttpRequest): HttpResponse {
        return server.handle(req)
    }
}
