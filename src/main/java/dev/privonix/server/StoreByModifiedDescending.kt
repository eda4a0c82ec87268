package dev.privonix.server

import java.io.File

private class StoreByModifiedDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val fileB = b as File
        val modifiedB = fileB.lastModified()
        val fileA = a as File
        val modifiedA = fileA.lastModified()
        return compareValues(modifiedB, modifiedA)
    }
}
