/*
 * Orders items by Game display title with the supplied string comparator; any item that is not a
 * Game fails the cast.
 */
package com.lorbelio.fcemulator.android

class SmbLibraryClientSyncComparator<T>(
    private val comparator: Comparator<in String>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        comparator.compare((a as Game).displayTitle(), (b as Game).displayTitle())
}
