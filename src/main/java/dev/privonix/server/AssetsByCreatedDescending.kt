/*
 * Orders asset maps newest first by numeric "created"; missing or non-numeric values count as 0.
 */
package dev.privonix.server

private class AssetsByCreatedDescending : Comparator<Map<*, *>> {
    override fun compare(a: Map<*, *>, b: Map<*, *>): Int {
        val bValue = (b["created"] as? Number)?.toLong() ?: 0L
        val aValue = (a["created"] as? Number)?.toLong() ?: 0L
        return compareValues(bValue, aValue)
    }
}
