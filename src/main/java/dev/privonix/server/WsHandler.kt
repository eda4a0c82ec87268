package dev.privonix.server

/** Callbacks for one WebSocket endpoint. */
interface WsHandler {
    /** Whether to accept an upgrade request at all. */
    fun accept(req: HttpRequest): Boolean

    /**
     * The handler owns c.tag and may set per-connection state here.
     */
    fun onOpen(c: WsConnection)
    fun onText(c: WsConnection, text: String)
    fun onBinary(c: WsConnection, data: ByteArray)
    fun onClose(c: WsConnection)
}
