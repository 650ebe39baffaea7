/*
 * Orders assets by their ISO-8601 updatedAt instants, oldest first. If either timestamp cannot be
 * parsed, the comparison throws an invalid error, which aborts any sort using it.
 */
package com.lorbelio.fcemulator.android

import java.time.Instant
import java.util.Comparator

internal class UpdatedAtComparator : Comparator<RommCloudSaveAsset> {
    override fun compare(left: RommCloudSaveAsset, right: RommCloudSaveAsset): Int {
        val leftTime = try {
            Instant.parse(left.updatedAt)
        } catch (_: Exception) {
            throw RommCloudSaveException("invalid")
        }
        val rightTime = try {
            Instant.parse(right.updatedAt)
        } catch (_: Exception) {
            throw RommCloudSaveException("invalid")
        }
        // Instants compare on the timeline, so equal moments give zero.
        return leftTime.compareTo(rightTime)
    }
}
