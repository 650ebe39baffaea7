/*
 * Full-screen loading overlay that centers a scrollable GameLoadingCard on the theme's canvas
 * color. Because it is clickable, it swallows touches meant for views beneath it. Game data
 * reaches the card at construction and later through bindGame. Self-removal is opt-in:
 * dismissWhenStatusHidden has to be called before the view is attached, since only
 * onAttachedToWindow registers the layout listener that watches the shared status view.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView

class GameLoadingView(
  context: Context,
  game: Game?,
  private val statusView: TextView,
) : FrameLayout(context), GameLoadingContent {
  private val palette = AppAppearance.theme(context)
  private val card = GameLoadingCard(context, game, statusView)
  private val scroll = ScrollView(context).apply {
    isFillViewport = false
    addView(card)
  }
  private var dismissWithStatus = false
  private var tree: android.view.ViewTreeObserver? = null
  /**
   * Runs after every layout pass, and once the status view is GONE the overlay detaches itself
   * from its parent.
   */
  private val listener = android.view.ViewTreeObserver.OnGlobalLayoutListener {
    if (dismissWithStatus && statusView.visibility == GONE) {
      (parent as? ViewGroup)?.removeView(this)
    }
  }

  init {
    tag = TAG
    isClickable = true
    setBackgroundColor(palette.canvas)
    defaultFocusHighlightEnabled = false
    setPadding(dp(20), dp(12), dp(20), dp(12))
    addView(scroll, LayoutParams(dp(360), LayoutParams.WRAP_CONTENT, Gravity.CENTER))
  }

  override fun bindGame(game: Game) = card.bindGame(game)

  /** Removes this view once the status text has been hidden. */
  fun dismissWhenStatusHidden() { dismissWithStatus = true }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    if (dismissWithStatus) viewTreeObserver.also { it.addOnGlobalLayoutListener(listener); tree = it }
  }

  override fun onDetachedFromWindow() {
    // The observer captured at attach may no longer be alive, so removal is only attempted while
    // it still is.
    tree?.takeIf { it.isAlive }?.removeOnGlobalLayoutListener(listener)
    tree = null
    super.onDetachedFromWindow()
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // UNSPECIFIED carries no usable size, so the full 360dp is used. Otherwise padding is
    // subtracted and the result floored at 1px. At density 2 with a 600px parent, 600 - 80 = 520,
    // so the scroll gets min(720, 520) = 520px.
    val availableWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
      dp(360)
    } else (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(1)
    (scroll.layoutParams as LayoutParams).width = minOf(dp(360), availableWidth)
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
  }

  /**
   * Rounds to the nearest pixel: 20dp at density 1.5 is 30 + 0.5, which truncates to 30.
   */
  private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
  companion object {
    const val TAG = "game-loading"
  }
}
