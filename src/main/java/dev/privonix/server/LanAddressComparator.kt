/*
 * Orders pairs by their Int first component, smallest first.
 */
package dev.privonix.server

private class LanAddressComparator : Comparator<Pair<Int, *>> {
    override fun compare(a: Pair<Int, *>, b: Pair<Int, *>): Int {
        return compareValues(a.first, b.first)
    }
}
