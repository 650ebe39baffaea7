/*
 * Builds a rounded vertical loading panel for one game: cover image, title, category and system
 * subtitle, a spinner, a status line, an optional byte-count download bar and an optional Cancel
 * row. bindGame fills in the text, and a GameLoadingCover fetches the artwork into the image only
 * while the card is attached to a window. Attaching starts that fetch, and detaching clears the
 * cover and drops the bitmap. setStatus and setProgress update the lower rows. onMeasure caps the
 * card at 360dp and resizes the cover to a fixed aspect ratio before the normal layout runs.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.math.min

class GameLoadingCard(context: Context, game: Game?, statusView: TextView? = null, onCancel: (() -> Unit)? = null
) : LinearLayout(context) {
    private val palette = AppAppearance.theme(context)
    private val image = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP; importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO }
    private val title = text(20f, palette.ink).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setTypeface(typeface, Typeface.BOLD) }
    private val subtitle = text(14f, palette.muted).apply { maxLines = 2 }
    /**
     * A view can have only one parent, so a supplied status view is first removed from wherever it
     * sits; without this, addView in init would throw. Its styling is then overwritten to match
     * the card.
     */
    private val status = (statusView ?: text(14f, palette.muted)).apply {
        (parent as? ViewGroup)?.removeView(this)
        textSize = 14f; setTextColor(palette.muted); gravity = Gravity.CENTER; background = null; setPadding(0, 0, 0, 0); setTextIsSelectable(false); maxLines = 4
    }
    private val progress = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        // The bar counts in thousandths so that large byte totals still map to fine steps. It
        // stays hidden until setProgress is first called.
        max = 1000; visibility = View.GONE; progressTintList = ColorStateList.valueOf(palette.navigation)
    }
    private val downloaded = text(13f, palette.muted).apply { visibility = View.GONE }
    /**
     * This row exists only when onCancel is given. It is focusable so a D-pad or gamepad can reach
     * it, and it shows focus by swapping its background.
     */
    private val cancel = onCancel?.let { action ->
        text(16f, palette.navigation).apply {
            text = AppLanguage.text(context, "取消", "Cancel"); minimumHeight = dp(48); isFocusable = true; isFocusableInTouchMode = true; isClickable = true
            // The default focus highlight is turned off so the background swap is the only focus
            // cue.
            defaultFocusHighlightEnabled = false
            onFocusChangeListener = OnFocusChangeListener { _, focused -> background = rounded(if (focused) palette.canvasLight else palette.surface) }
            setOnClickListener { action() }
        }
    }
    private var selectedGame: Game? = null
    /**
     * The cover is created lazily by load and dropped on detach, so each attach starts with a
     * fresh loader.
     */
    private var cover: GameLoadingCover? = null

    init {
        orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; background = rounded(palette.surface); setPadding(dp(28), dp(24), dp(28), dp(24))
        image.background = rounded(palette.canvasLight); image.clipToOutline = true
        addView(image, LayoutParams(dp(192), dp(119)))
        addView(title, LayoutParams(-1, -2).apply { topMargin = dp(14) })
        addView(subtitle, LayoutParams(-1, -2).apply { topMargin = dp(4) })
        addView(ProgressBar(context).apply { indeterminateTintList = ColorStateList.valueOf(palette.navigation) }, LayoutParams(dp(22), dp(22)).apply { topMargin = dp(16) })
        addView(status, LayoutParams(-1, -2).apply { topMargin = dp(10) })
        addView(progress, LayoutParams(-1, dp(6)).apply { topMargin = dp(12) })
        addView(downloaded, LayoutParams(-1, -2).apply { topMargin = dp(5) })
        cancel?.let { addView(it, LayoutParams(-1, -2).apply { topMargin = dp(10) }) }
        // During init the card is not attached yet, so this only sets the text; onAttachedToWindow
        // starts the artwork load.
        game?.let(::bindGame)
    }

    /**
     * Rounds to the nearest pixel, e.g. 48dp at density 2.625 gives 126.0 + 0.5, which becomes
     * 126px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + .5f).toInt()
    private fun text(size: Float, color: Int) = TextView(context).apply { textSize = size; setTextColor(color); gravity = Gravity.CENTER; setTextIsSelectable(false) }
    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(18).toFloat(); setStroke(dp(1), palette.stroke) }

    fun bindGame(game: Game) {
        selectedGame = game
        title.text = AppLanguage.gameTitle(context, game)
        // Blank parts are dropped so no dangling separator appears; with an empty category only
        // the system name shows.
        subtitle.text = listOf(AppLanguage.category(context, game.category), LibraryGatewayPresentation.systemName(game.system))
            .filter { it.isNotBlank() }.joinToString(" / ")
        // Loads now only if attached; otherwise onAttachedToWindow does it later.
        if (isAttachedToWindow) load()
    }

    fun setStatus(value: String) { status.text = value }
    fun setProgress(received: Long, total: Long) {
        progress.visibility = View.VISIBLE; downloaded.visibility = View.VISIBLE
        // A total of zero or less means the size is unknown. The bar then spins indeterminately
        // and the text shows only the received bytes.
        progress.isIndeterminate = total <= 0
        // For example, 512 KiB received of 2 MiB gives 0.25 × 1000 = 250. Negative received counts
        // are clamped to 0.
        if (total > 0) progress.progress = ((received.coerceAtLeast(0) / total.toDouble()) * 1000).toInt().coerceIn(0, 1000)
        downloaded.text = Formatter.formatFileSize(context, received.coerceAtLeast(0)) + if (total > 0) " / ${Formatter.formatFileSize(context, total)}" else ""
    }
    fun focusCancel() { cancel?.requestFocus() }
    /**
     * Reusing the existing cover lets its generation counter discard any earlier request still
     * running.
     */
    private fun load() { selectedGame?.let { (cover ?: GameLoadingCover(context).also { new -> cover = new }).bind(it, image) } }
    override fun onAttachedToWindow() { super.onAttachedToWindow(); load() }
    /**
     * The cover is cleared before super so late results are ignored, and the bitmap is released.
     */
    override fun onDetachedFromWindow() { cover?.clear(); cover = null; image.setImageDrawable(null); super.onDetachedFromWindow() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An unspecified width is treated as 360dp, so the card never grows without bound.
        val rawWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) dp(360) else MeasureSpec.getSize(widthMeasureSpec)
        val cardWidth = min(dp(360), rawWidth).coerceAtLeast(1)
        // The cover is at most 192dp wide and never wider than the space inside the padding. The
        // result is at least 1px.
        val coverWidth = min(dp(192), (cardWidth - paddingLeft - paddingRight).coerceAtLeast(1))
        (image.layoutParams as LayoutParams).apply { width = coverWidth; height = (coverWidth / 1.62f).toInt().coerceAtLeast(1) }
        // The width is forced to the capped card width, while the parent's height spec passes
        // through unchanged.
        super.onMeasure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), heightMeasureSpec)
    }
}
