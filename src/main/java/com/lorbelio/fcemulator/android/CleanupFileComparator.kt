package com.lorbelio.fcemulator.android

import java.util.Comparator

// Orders cleanup files so that journal.json comes last.
private class CleanupFileComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val ja = (a as RommCloudPublication.CleanupFile).file.name == "journal.json"
        val jb = (b as RommCloudPublication.CleanupFile).file.name == "journal.json"
        // compareValues(false, true) is negative, so non-journal files sort first; any other pair
        // compares equal.
        return compareValues(ja, jb)
    }
}
