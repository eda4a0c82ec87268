package dev.privonix.server

private class AssetsByCreatedDescending<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val mapA = a as Map<*, *>
        val mapB = b as Map<*, *>
        val keyB = mapB["created"]
        var bNum = keyB as? Number
        val bValue = bNum?.toLong() ?: 0L
        val keyA = mapA["created"]
        var aNum = keyA as? Number
        val aValue = aNum?.toLong() ?: 0L
        return compareValues(bValue, aValue)
    }
}
