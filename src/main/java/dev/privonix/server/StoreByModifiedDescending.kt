/*
 * Orders files newest first by modification time; missing files report 0.
 */
package dev.privonix.server

import java.io.File

private class StoreByModifiedDescending : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        return compareValues(b.lastModified(), a.lastModified())
    }
}
