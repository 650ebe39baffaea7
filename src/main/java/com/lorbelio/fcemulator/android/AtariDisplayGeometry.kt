package com.lorbelio.fcemulator.android

/**
 * Crop and display-aspect rules for the supported Atari machines.
 */
object AtariDisplayGeometry {
    private const val NTSC_COLOR_CLOCK_HZ = 3_579_545.4545454546
    private const val PAL_2600_COLOR_CLOCK_HZ = 3_546_894.0
    private const val SECAM_2600_COLOR_CLOCK_HZ = 3_562_500.0
    private const val NTSC_SQUARE_PIXEL_HZ = 6_136_363.636363637
    private const val PAL_SQUARE_PIXEL_HZ = 7_375_000.0

    /** Describes one active display field. */
    class Field(
        val width: Int,
        val lines: Int,
        val pixelAspect: Double,
        val left: Int = 0
    ) {
        /**
         * Display width over height in square pixels. Example: NTSC 2600 is 160 × 1.7142857 / 228
         * ≈ 1.203.
         */
        val aspectRatio: Double
            get() = width * pixelAspect / lines
    }

    /** Field for the given 2600 video standard (2 and 3 use the 274-line raster). */
    fun atari2600(standard: Int): Field = when (standard) {
        // Pixel aspect is the square-pixel rate over the colour clock, about 7,375,000 / 3,546,894
        // ≈ 2.079.
        2 -> Field(160, 274, PAL_SQUARE_PIXEL_HZ / PAL_2600_COLOR_CLOCK_HZ)
        3 -> Field(160, 274, PAL_SQUARE_PIXEL_HZ / SECAM_2600_COLOR_CLOCK_HZ)
        // NTSC square-pixel rate over the NTSC colour clock.
        else -> Field(160, 228, 1.7142857142857144)
    }

    /** Fixed 5200 field, cropped 24 samples from the left. */
    fun atari5200(): Field = Field(336, 240, 0.8571428571428572, left = 24)

    /** Standard 1 selects the 260-line field; anything else the 224-line one. */
    fun atari7800(standard: Int): Field = if (standard == 1) {
        // Samples here run at twice the PAL colour clock, so the aspect is half the PAL 2600
        // value, about 1.040.
        Field(320, 260, PAL_SQUARE_PIXEL_HZ / (2 * PAL_2600_COLOR_CLOCK_HZ))
    } else {
        Field(320, 224, 0.8571429659864084)
    }

    /** Provides the source rectangle for one received frame. */
    fun source(field: Field, frameWidth: Int, frameHeight: Int): IntArray =
        intArrayOf(
            minOf(field.left, frameWidth),
            0,
            minOf(field.left + field.width, frameWidth),
            frameHeight
        )

    /**
     * Fits [field] into a host canvas and maps the actually received source
     * buffer into that logical display rectangle with the same scale factors.
     */
    fun fit(
        field: Field,
        frameWidth: Int,
        frameHeight: Int,
        canvasWidth: Float,
        canvasHeight: Float
    ): FloatArray {
        val aspect = field.aspectRatio.toFloat()
        // Letterboxes or pillarboxes the field. The limit is the canvas width or the width that
        // the canvas height allows.
        val width = minOf(canvasWidth, canvasHeight * aspect)
        val height = width / aspect
        val top = (canvasHeight - height) / 2f
        val mappedWidth = frameWidth * width / field.width
        val mappedHeight = height * frameHeight / field.lines
        // Centres the mapped buffer inside the fitted field. A frame wider than field.width spills
        // equally past both sides, while vertically it is anchored at the field top.
        val left = (canvasWidth - width) / 2f + (width - mappedWidth) / 2f
        return floatArrayOf(left, top, left + mappedWidth, top + mappedHeight)
    }
}
