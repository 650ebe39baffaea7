/*
 * Checks the count and every sample, then clamps the first count audio samples in place to the
 * range -1 to 1.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.max
import kotlin.math.min

internal object PGMAudio {
    @JvmStatic
    fun clip(samples: FloatArray?, count: Int) {
        require(samples != null && count >= 0 && count <= samples.size) {
            "Invalid PGM audio count"
        }
        // A NaN or infinity throws before anything is clamped.
        for (i in 0 until count) {
            check(!samples[i].isNaN() && !samples[i].isInfinite()) { "Nonfinite PGM audio" }
        }
        for (i in 0 until count) {
            samples[i] = max(-1f, min(1f, samples[i]))
        }
    }
}
