package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Color

/**
 * The four interface palettes. Screens either use the named roles or draw with the Mineral
 * reference colours through [ThemePalette.rgb], which swaps each reference colour for the same
 * role in the chosen palette.
 */
object AppAppearance {
    private const val PREFERENCES = "fc-interface-v1"
    private const val KEY_THEME = "theme"

    /** Stored ids in Settings order: Mineral, Graphite, Blush, Mist Blue. */
    @JvmField
    val THEME_IDS: List<String> = listOf("mineral", "graphite", "blush", "mist-blue")

    class ThemePalette(
        val canvas: Int,
        val canvasLight: Int,
        val surface: Int,
        val ink: Int,
        val muted: Int,
        val navigation: Int,
        val accent: Int,
        val stroke: Int,
    ) {
        // Mineral's role colours as the library draws them, mapped to this palette's roles.
        private val roles: Map<Int, Int> = mapOf(
            Color.rgb(215, 222, 217) to canvas,
            Color.rgb(238, 240, 235) to canvasLight,
            Color.rgb(242, 243, 237) to surface,
            Color.rgb(32, 42, 40) to ink,
            Color.rgb(31, 42, 40) to ink,
            Color.rgb(86, 97, 93) to muted,
            Color.rgb(46, 101, 92) to accent,
            Color.rgb(224, 229, 224) to stroke,
        )

        /**
         * A reference colour of one of the roles becomes that role here; any other colour (warning
         * red, the favourite star, the dark resume prompt) is the same in every palette.
         */
        fun rgb(r: Int, g: Int, b: Int): Int {
            val color = Color.rgb(r, g, b)
            return roles[color] ?: color
        }
    }

    private val PALETTES = listOf(
        // Mineral: the reference palette, so rgb() returns its arguments.
        ThemePalette(
            canvas = Color.rgb(215, 222, 217),
            canvasLight = Color.rgb(238, 240, 235),
            surface = Color.rgb(242, 243, 237),
            ink = Color.rgb(32, 42, 40),
            muted = Color.rgb(86, 97, 93),
            navigation = Color.rgb(36, 88, 80),
            accent = Color.rgb(46, 101, 92),
            stroke = Color.rgb(224, 229, 224),
        ),
        // Graphite
        ThemePalette(
            canvas = Color.rgb(24, 26, 28),
            canvasLight = Color.rgb(44, 47, 50),
            surface = Color.rgb(34, 37, 40),
            ink = Color.rgb(232, 236, 234),
            muted = Color.rgb(158, 166, 163),
            navigation = Color.rgb(120, 200, 182),
            accent = Color.rgb(96, 176, 158),
            stroke = Color.rgb(60, 64, 68),
        ),
        // Blush
        ThemePalette(
            canvas = Color.rgb(236, 214, 218),
            canvasLight = Color.rgb(250, 238, 240),
            surface = Color.rgb(252, 244, 245),
            ink = Color.rgb(58, 34, 42),
            muted = Color.rgb(122, 92, 100),
            navigation = Color.rgb(160, 62, 96),
            accent = Color.rgb(186, 82, 116),
            stroke = Color.rgb(238, 220, 225),
        ),
        // Mist Blue
        ThemePalette(
            canvas = Color.rgb(208, 220, 232),
            canvasLight = Color.rgb(234, 240, 246),
            surface = Color.rgb(242, 246, 250),
            ink = Color.rgb(28, 40, 54),
            muted = Color.rgb(84, 100, 118),
            navigation = Color.rgb(44, 92, 150),
            accent = Color.rgb(58, 110, 168),
            stroke = Color.rgb(218, 227, 237),
        ),
    )

    /** Position of the stored theme in [THEME_IDS]; an unknown or missing id is Mineral. */
    @JvmStatic
    fun themeIndex(context: Context): Int =
        THEME_IDS.indexOf(preferences(context).getString(KEY_THEME, null)).coerceAtLeast(0)

    @JvmStatic
    fun setTheme(context: Context, index: Int) {
        preferences(context).edit().putString(KEY_THEME, THEME_IDS[index]).apply()
    }

    @JvmStatic
    fun theme(context: Context): ThemePalette = PALETTES[themeIndex(context)]

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
