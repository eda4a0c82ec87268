package dev.privonix.server

private class StockIdSupplier(private val receiver: BeamServer) : () -> String {
    override fun invoke(): String {
        return receiver.newId()
    }
}
