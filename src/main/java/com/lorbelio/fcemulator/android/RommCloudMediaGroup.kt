/*
 * Snapshots a group of persistent media by id and returns the snapshots. Every copy is checked
 * before any write, so a failing entry leaves nothing written.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal object RommCloudMediaGroup {
    fun persist(kinds: IntArray, expectedBytes: (Int) -> Long, copy: (Int) -> ByteArray?, write: (Int, ByteArray) -> Unit): Map<Int, ByteArray> {
        if (kinds.size > 64 || kinds.toSet().size != kinds.size || kinds.any { it <= 0 }) throw IOException("持久介质组声明无效")
        var total = 0L
        val snapshots = kinds.associateWith { id ->
            val value = copy(id) ?: throw IOException("核心未能导出完整持久介质组")
            val size = expectedBytes(id)
            // An expected size of 0 accepts any non-empty length. Comparing against MAXIMUM -
            // total keeps the running sum within 32 MiB without overflow.
            if (size < 0L || value.isEmpty() || size > 0L && value.size.toLong() != size || value.size.toLong() > MAXIMUM - total) throw IOException("核心持久介质组大小无效")
            total += value.size
            value
        }
        // Writes follow the order of kinds.
        snapshots.forEach { (id, value) -> write(id, value) }
        return snapshots
    }

    private const val MAXIMUM = 32L * 1048576
}
