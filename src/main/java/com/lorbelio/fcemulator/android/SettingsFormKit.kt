/*
 * Builds text views and rounded GradientDrawable backgrounds for settings screens from one theme
 * palette. Sizes given in dp are converted to pixels using the display density. Focus state
 * selects the fill colour, stroke width and raised height. A focused action background mixes the
 * surface colour toward black when the ink colour is bright, and toward white when it is dark.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import kotlin.math.roundToInt

/** View and drawable helpers shared by settings forms. */
class SettingsFormKit(val context: Context, val palette: AppAppearance.ThemePalette) {
    /**
     * For example, at density 2.75, dp(12) is 33 pixels.
     */
    fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()
    fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(context, chinese, english, *values)

    fun text(value: String, size: Int, color: Int, style: Int): TextView =
        TextView(context).apply {
            text = value; setTextSize(size.toFloat()); setTextColor(color)
            // Only Typeface.BOLD maps to weight 600; every other style, including ITALIC, gets
            // 400.
            typeface = AppFont.of(if (style == Typeface.BOLD) 600 else 400)
        }

    fun navBackground(active: Boolean, focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) palette.canvasLight else if (active) palette.surface else palette.canvas)
        cornerRadius = dp(12).toFloat()
        if (focused || active) setStroke(dp(if (focused) 2 else 1),
            if (focused) palette.navigation else palette.stroke)
    }

    fun animateFocus(view: View, focused: Boolean) {
        // cancel drops any running focus animation before the new target starts. The view's z
        // height is elevation plus translationZ, so a focused view ends at 20 dp and an unfocused
        // one at 0.
        view.animate().cancel(); view.animate().translationZ(if (focused) dp(10).toFloat() else 0f)
            .setDuration(150).setInterpolator(DecelerateInterpolator(1.6f)).start()
        view.elevation = if (focused) dp(10).toFloat() else 0f
    }

    fun suppressPlatformFocusHighlight(view: View) {
        view.defaultFocusHighlightEnabled = false
        view.foreground = null
    }

    fun actionBackground(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) blend(palette.surface, contrastAnchor(), 0.55f) else palette.surface)
        cornerRadius = dp(14).toFloat()
        setStroke(dp(if (focused) 3 else 1),
            if (focused) palette.navigation else palette.stroke)
    }

    fun primaryBackground(focused: Boolean) = GradientDrawable().apply {
        setColor(if (focused) blend(palette.accent, Color.WHITE, 0.14f) else palette.accent)
        cornerRadius = dp(14).toFloat()
        setStroke(dp(if (focused) 3 else 1),
            if (focused) blend(palette.accent, Color.WHITE, 0.55f) else palette.accent)
    }

    private fun contrastAnchor(): Int {
        // Uses Rec. 709 luma weights on the ink's RGB values; for example, ink of 0xEEEEEE gives
        // 238/255 > 0.5, so the anchor is black.
        val luminance = 0.2126 * Color.red(palette.ink) +
            0.7152 * Color.green(palette.ink) + 0.0722 * Color.blue(palette.ink)
        return if (luminance / 255.0 > 0.5) Color.BLACK else Color.WHITE
    }

    companion object {
        /**
         * Interpolates each channel linearly and returns an opaque colour, ignoring alpha; for
         * example, mixing black toward white by 0.14 gives 255 × 0.14 = 35.7, which rounds to 36
         * per channel.
         */
        @JvmStatic fun blend(base: Int, overlay: Int, amount: Float) = Color.rgb(
            (Color.red(base) + (Color.red(overlay) - Color.red(base)) * amount).roundToInt(),
            (Color.green(base) + (Color.green(overlay) - Color.green(base)) * amount).roundToInt(),
            (Color.blue(base) + (Color.blue(overlay) - Color.blue(base)) * amount).roundToInt()
        )
    }
}
