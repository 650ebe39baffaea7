/*
 * Restyles an AlertDialog for TV using the AppAppearance palette. The window gets a rounded 760 dp
 * wide shape with no dim layer and hidden system bars. Text is recoloured through the whole view
 * tree, and the buttons get backgrounds that change with focus. Call style after the dialog is
 * shown: getButton returns null before the buttons exist, and styleButton then skips them.
 */
package com.lorbelio.fcemulator.android

import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import kotlin.math.roundToInt

object TvDialogStyle {
    @JvmStatic
    fun style(context: Context, dialog: AlertDialog) {
        val palette = AppAppearance.theme(context)
        val density = context.resources.displayMetrics.density
        dialog.window?.let { window ->
            window.setBackgroundDrawable(GradientDrawable().apply {
                setColor(palette.surface)
                cornerRadius = dp(density, 22)
                setStroke(dp(density, 1).roundToInt(), palette.stroke)
            })
            // The attributes are assigned back so the window applies them; 760 at density 1.5
            // gives 1140 px.
            window.attributes = window.attributes.apply {
                width = dp(density, 760).roundToInt()
                dimAmount = 0f
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            // Keeps the status and navigation bars hidden while the dialog's window is showing.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            tintText(window.decorView, palette)
        }
        styleButton(dialog.getButton(AlertDialog.BUTTON_POSITIVE), palette, density)
        styleButton(dialog.getButton(AlertDialog.BUTTON_NEGATIVE), palette, density)
        styleButton(dialog.getButton(AlertDialog.BUTTON_NEUTRAL), palette, density)
    }

    private fun tintText(view: View, palette: AppAppearance.ThemePalette) {
        when (view) {
            is EditText -> {
                view.setTextColor(palette.ink)
                view.setHintTextColor(palette.muted)
            }
            is TextView -> view.setTextColor(palette.ink)
        }
        // Recurses into every child, so nested labels, buttons and fields are all reached.
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                tintText(view.getChildAt(index), palette)
            }
        }
    }

    private fun styleButton(
        button: Button?,
        palette: AppAppearance.ThemePalette,
        density: Float
    ) {
        if (button == null) return
        button.isAllCaps = false
        // Removes the default pressed-state animation, so elevation changes only through the focus
        // listener.
        button.stateListAnimator = null
        button.setTextColor(palette.ink)
        button.setPadding(dp(density, 18).roundToInt(), 0, dp(density, 18).roundToInt(), 0)
        button.background = controlBackground(false, palette, density)
        // With remote navigation, focus is the visible selection state, so each change builds a
        // new background and lifts the focused button by 4 dp.
        button.setOnFocusChangeListener { view, hasFocus ->
            view.background = controlBackground(hasFocus, palette, density)
            view.elevation = if (hasFocus) dp(density, 4) else 0f
        }
    }

    private fun controlBackground(
        focused: Boolean,
        palette: AppAppearance.ThemePalette,
        density: Float
    ): GradientDrawable = GradientDrawable().apply {
        // Focused controls get the light canvas fill and a 2 dp navigation-coloured stroke.
        // Unfocused ones get the surface fill and a 1 dp stroke.
        setColor(if (focused) palette.canvasLight else palette.surface)
        cornerRadius = dp(density, 10)
        setStroke(
            dp(density, if (focused) 2 else 1).roundToInt(),
            if (focused) palette.navigation else palette.stroke
        )
    }

    /**
     * Returns pixels unrounded, and callers round where an Int is needed.
     */
    private fun dp(density: Float, value: Int): Float = value * density
}
