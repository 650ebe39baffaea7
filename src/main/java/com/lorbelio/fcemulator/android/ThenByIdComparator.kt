/*
 * Orders assets by the given comparator and breaks ties by numeric ID. For example, equal keys
 * with IDs "10" and "9" put 9 first.
 */
package com.lorbelio.fcemulator.android

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ThenByIdComparator(private val thenBy: Comparator<RommCloudSaveAsset>) : Comparator<RommCloudSaveAsset> {
    override fun compare(left: RommCloudSaveAsset, right: RommCloudSaveAsset): Int =
        thenBy.compare(left, right).takeIf { it != 0 } ?: compareValues(left.id.toLong(), right.id.toLong())
}
