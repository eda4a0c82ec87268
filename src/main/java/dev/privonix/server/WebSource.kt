package dev.privonix.server

import java.io.InputStream

/** Abstraction over where web assets are loaded from. */
interface WebSource {
    /**
     * A caller must handle a null result as well as a stream.
     */
    fun open(path: String): InputStream?
}
