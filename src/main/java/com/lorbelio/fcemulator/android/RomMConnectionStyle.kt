package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Views of the server connection page in the current interface palette. A non-null
 * [supplementWidth] means the page is shown in a width-limited window, so the margins shrink and
 * the card fills that window.
 */
class RomMConnectionStyle(private val activity: Activity, private val supplementWidth: Int?) {
    private val palette = AppAppearance.theme(activity)
    private val kit = SettingsFormKit(activity, palette)

    fun scroll(): ScrollView = ScrollView(activity).apply {
        isFillViewport = true
        setBackgroundColor(palette.canvas)
        // The card keeps focus inside; the scroll view itself is never a focus stop.
        isFocusable = false
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    fun page(root: ScrollView): LinearLayout {
        val margin = kit.dp(if (supplementWidth == null) 56 else 24)
        val page = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(margin, kit.dp(if (supplementWidth == null) 40 else 20), margin, kit.dp(28))
        }
        root.addView(page, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        return page
    }

    fun header(page: LinearLayout, title: String, subtitle: String, step: String) {
        val header = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        header.addView(kit.text(step, 14, palette.accent, Typeface.BOLD))
        header.addView(kit.text(title, if (supplementWidth == null) 32 else 26, palette.ink, Typeface.BOLD).apply {
            setPadding(0, kit.dp(6), 0, kit.dp(6))
        })
        header.addView(kit.text(subtitle, 16, palette.muted, Typeface.NORMAL))
        page.addView(header, cardLayout().apply { bottomMargin = kit.dp(18) })
    }

    fun card(page: LinearLayout): LinearLayout {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.dp(28), kit.dp(22), kit.dp(28), kit.dp(26))
            background = GradientDrawable().apply {
                setColor(palette.surface)
                cornerRadius = kit.dp(22).toFloat()
                setStroke(kit.dp(1), palette.stroke)
            }
        }
        page.addView(card, cardLayout())
        return card
    }

    /** A problem shown at the top of the card, in the warning colour every palette shares. */
    fun issue(column: LinearLayout, text: String) {
        val view = kit.text(text, 16, palette.rgb(198, 83, 61), Typeface.BOLD).apply {
            setPadding(kit.dp(16), kit.dp(12), kit.dp(16), kit.dp(12))
            background = GradientDrawable().apply {
                setColor(palette.canvasLight)
                cornerRadius = kit.dp(12).toFloat()
                setStroke(kit.dp(2), palette.rgb(198, 83, 61))
            }
            // Read out at once, since the issue replaces what the user was looking at.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        column.addView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { bottomMargin = kit.dp(14) })
    }

    fun label(column: LinearLayout, value: String, size: Float): View {
        val view = TextView(activity).apply {
            text = value
            textSize = size
            setTextColor(if (size >= 20f) palette.ink else palette.muted)
            typeface = AppFont.of(if (size >= 20f) 600 else 400)
            setLineSpacing(0f, 1.15f)
        }
        column.addView(view, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = kit.dp(10) })
        return view
    }

    fun button(button: Button, primary: Boolean) {
        kit.suppressPlatformFocusHighlight(button)
        button.stateListAnimator = null
        button.isFocusable = true
        button.minHeight = kit.dp(56)
        button.gravity = Gravity.CENTER_VERTICAL or Gravity.START
        button.textSize = 18f
        button.typeface = AppFont.of(if (primary) 700 else 500)
        button.setPadding(kit.dp(20), kit.dp(10), kit.dp(20), kit.dp(10))
        fun paint(focused: Boolean) {
            button.background = if (primary) kit.primaryBackground(focused) else kit.actionBackground(focused)
            // The primary fill is the accent colour, so its text takes the surface colour. A
            // focused plain action moves away from the ink colour, so ink stays readable on it.
            button.setTextColor(if (primary) palette.surface else palette.ink)
            kit.animateFocus(button, focused)
        }
        paint(false)
        button.setOnFocusChangeListener { _, hasFocus -> paint(hasFocus) }
    }

    fun buttonLayout(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = kit.dp(12) }

    /** Called after show(), when the dialog's window and buttons exist. */
    fun dialog(dialog: AlertDialog) {
        TvDialogStyle.style(activity, dialog)
    }

    private fun cardLayout(): LinearLayout.LayoutParams = LinearLayout.LayoutParams(
        // A full-screen page keeps the card at a readable width; a supplement fills its window.
        if (supplementWidth == null) {
            minOf(kit.dp(820), activity.resources.displayMetrics.widthPixels - 2 * kit.dp(56)).coerceAtLeast(1)
        } else LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { gravity = Gravity.CENTER_HORIZONTAL }
}
