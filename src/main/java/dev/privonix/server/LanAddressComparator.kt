package dev.privonix.server

private class LanAddressComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val pairA = a as Pair<*, *>
        val pairB = b as Pair<*, *>
        val scoreA = pairA.first as Int
        val scoreB = pairB.first as Int
        return compareValues(scoreA, scoreB)
    }
}
