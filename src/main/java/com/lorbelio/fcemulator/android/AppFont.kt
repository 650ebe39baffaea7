package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import java.util.concurrent.ConcurrentHashMap

/**
 * The interface typeface in the weights the screens use (400 body, 500 rows, 600 bold form text,
 * 700 titles). Views ask for a weight on every draw, so each weight is created once and kept.
 */
object AppFont {
    private val WEIGHTS = intArrayOf(400, 500, 600, 700)

    // The system sans-serif family covers Chinese through its fallback chain.
    private val base: Typeface = Typeface.SANS_SERIF
    private val weights = ConcurrentHashMap<Int, Typeface>()

    /**
     * Builds every weight ahead of time; the start of a game runs this on a worker so the first
     * frame of a screen does not pay for it.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun load(context: Context) {
        WEIGHTS.forEach { of(it) }
    }

    @JvmStatic
    fun of(bold: Boolean): Typeface = of(if (bold) 700 else 400)

    @JvmStatic
    fun of(weight: Int): Typeface {
        val clamped = weight.coerceIn(1, 1000)
        return weights.getOrPut(clamped) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Typeface.create(base, clamped, false)
            } else {
                // Before API 28 only the bold style exists; 600 and up count as bold.
                Typeface.create(base, if (clamped >= 600) Typeface.BOLD else Typeface.NORMAL)
            }
        }
    }
}
