package dev.privonix.server

private class ListenRequestHandler(private val receiver: BeamServer) : (HttpRequest) -> HttpResponse {
    override fun invoke(req: HttpRequest): HttpResponse {
        return receiver.handle(req)
    }
}
