/*
 * Checks Super NES frame rates: a nominal rate must be finite and within 49–61 fps, its frame
 * budget is its period, and a measured rate passes within 1.5 fps of it.
 */
package com.lorbelio.fcemulator.android

object SNESPerformancePolicy {
    private const val FPS_TOLERANCE = 1.5

    @JvmStatic
    fun validNominalFramesPerSecond(nominal: Double): Boolean =
        !nominal.isInfinite() && !nominal.isNaN() && nominal in 49.0..61.0

    @JvmStatic
    fun budgetMilliseconds(nominal: Double): Double {
        require(validNominalFramesPerSecond(nominal)) {
            "nominal frame rate is invalid: $nominal"
        }
        // Example: 60.0 fps gives a budget of about 16.67 ms.
        return 1_000.0 / nominal
    }

    /**
     * Example: nominal 60.0 accepts 58.5 through 61.5 inclusive; an invalid nominal rejects every
     * measurement.
     */
    @JvmStatic
    fun acceptsFramesPerSecond(nominal: Double, measured: Double): Boolean =
        validNominalFramesPerSecond(nominal) &&
            !measured.isInfinite() &&
            !measured.isNaN() &&
            measured in (nominal - FPS_TOLERANCE)..(nominal + FPS_TOLERANCE)
}
