/*
 * Accumulates frame durations into fixed 100 µs buckets, plus a count, a sum and a maximum. Mean,
 * percentile and worst case can be read at any time. Percentiles come out as bucket upper bounds,
 * capped by the recorded worst.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Constant-memory frame-duration statistics suitable for a long-running realtime loop. */
internal class FrameDurationHistogram {
    private val buckets = LongArray(BUCKET_COUNT)
    private var count = 0L
    private var totalNanos = 0L
    private var worstNanos = 0L

    fun recordNanos(nanos: Long) {
        val value = max(0L, nanos)
        // For example, 16.7 ms (16700000 ns) lands in bucket 167; negative durations count as 0.
        val index = min(value / BUCKET_NANOS, (BUCKET_COUNT - 1).toLong()).toInt()
        buckets[index]++
        count++
        totalNanos += value
        worstNanos = max(worstNanos, value)
    }

    fun meanMilliseconds(): Double = if (count == 0L) 0.0 else totalNanos.toDouble() / count / 1_000_000.0

    fun percentileMilliseconds(percentile: Double): Double {
        if (count == 0L) return 0.0
        // For example, 100 samples at 0.95 need a cumulative count of 95. If that is reached at
        // bucket 167, the result is min(16.8 ms, worst).
        val target = ceil(count * percentile).toLong()
        var cumulative = 0L
        for (index in buckets.indices) {
            cumulative += buckets[index]
            if (cumulative >= target) {
                return min((index + 1L) * BUCKET_NANOS / 1_000_000.0, worstMilliseconds())
            }
        }
        // Reached only when the target exceeds count, for example with a percentile above 1.
        return worstMilliseconds()
    }

    fun worstMilliseconds(): Double = worstNanos / 1_000_000.0

    companion object {
        private const val BUCKET_NANOS = 100_000L // 100 us resolution for frame pacing.
        private const val BUCKET_COUNT = 1_025  // Last bucket captures everything from 102.4 ms upward.
    }
}
