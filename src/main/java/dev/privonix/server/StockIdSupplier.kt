/*
 * Supplier that returns a fresh server.newId() on every call.
 */
package dev.privonix.server

private class StockIdSupplier(private val server: BeamServer) : () -> String {
    override fun invoke(): String {
        return server.newId()
    }
}
