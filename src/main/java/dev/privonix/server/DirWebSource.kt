package dev.privonix.server

import java.io.File
import java.io.FileInputStream
import java.io.InputStream

/** Serves files straight out of a directory. */
public class DirWebSource(private val root: File) : WebSource {
    override fun open(path: String): InputStream? {
        val f = File(root, path)
        // Keep traversal confined to root.
        return if (f.canonicalFile.toPath().startsWith(root.canonicalFile.toPath()) && f.isFile)
            FileInputStream(f) else null
    }
}
