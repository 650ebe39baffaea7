/*
 * Base view that draws gameplay and the pause menu onto a virtual canvas whose shorter side is
 * 1080 units, scaled uniformly into the view. Subclasses supply the picture, the menu title, the
 * leave-without-saving detail and optionally a typeface. Callers push state through setMenu,
 * setExtraMenuItem and setMetrics, which only store values and invalidate. One shared Paint is
 * reconfigured for every shape and string, so each drawing step sets its own color first.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

import java.util.Locale

/** Shared gameplay canvas with the pause menu drawn over the picture. */
abstract class GameSurfaceView(context: Context) : View(context) {
  @JvmField
  protected val context: Context = context.applicationContext
  protected val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
  protected var canvasWidth = 1920f
  protected var canvasHeight = 1080f

  protected var metrics: String? = null
  private var extraMenuItem: Array<String>? = null
  private var menuVisible = false
  private var menuSelection = 0

  fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
    // Locale.US keeps the decimal point fixed. Memory arrives in bytes and is shown in MiB, so
    // 52428800 becomes 50.0.
    metrics = String.format(
      Locale.US,
      t(
        "%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
        "%.1f FPS · underruns %d · missed %d · memory %.1f MiB",
      ),
      fps,
      underruns,
      missed,
      memory / 1048576.0,
    )
  }

  /**
   * postInvalidate lets this be called off the UI thread, unlike setMenu, which uses invalidate.
   */
  fun setExtraMenuItem(item: Array<String>?) { extraMenuItem = item; postInvalidate() }
  /**
   * An extra row needs at least a label and a detail string, since drawMenu reads item[0] and
   * item[1].
   */
  fun menuCount(): Int = MENU_COUNT + if (extraMenuItem != null) 1 else 0

  fun setMenu(visible: Boolean, selection: Int) {
    menuVisible = visible
    // Clamped to the current row count, so selection 7 with five rows becomes 4.
    menuSelection = selection.coerceIn(0, menuCount() - 1)
    invalidate()
  }

  protected abstract fun menuTitle(): String
  protected abstract fun leaveWithoutSavingDetail(): Array<String>
  protected abstract fun drawPicture(canvas: Canvas)
  protected open fun menuTypeface(bold: Boolean): Typeface =
    if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT

  private fun syncCanvas() {
    if (width <= 0 || height <= 0) return
    // The shorter side is fixed at 1080 units; the longer one follows the
    // view's aspect ratio.
    canvasWidth = if (width >= height) 1080f * width / height else 1080f
    // A 1920x1200 view gives 1080 * 1920 / 1200 = 1728 by 1080 units. Before the first layout the
    // previous values stay in place.
    canvasHeight = if (width < height) 1080f * height / width else 1080f
  }

  final override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    syncCanvas()
    // After syncCanvas both ratios equal the view's shorter side over 1080, so the picture fills
    // the view and the translation is near zero.
    val scale = minOf(width / canvasWidth, height / canvasHeight)
    canvas.save()
    canvas.translate((width - canvasWidth * scale) * 0.5f, (height - canvasHeight * scale) * 0.5f)
    canvas.scale(scale, scale)
    canvas.drawColor(Color.BLACK)
    drawPicture(canvas)
    if (menuVisible) drawMenu(canvas)
    canvas.restore()
  }

  /** Pause menu with five standard rows plus an optional extra row. */
  private fun drawMenu(canvas: Canvas) {
    // Must return at least two entries: index 0 holds the Chinese detail and index 1 the English
    // one.
    val leaveDetail = leaveWithoutSavingDetail()
    val rows = if (AppLanguage.englishSource(context)) {
      arrayOf(
        arrayOf("Save", "Save progress and continue"),
        arrayOf("Load", "Load the latest local save"),
        arrayOf("Save and Exit", "Save and return to the library"),
        arrayOf("Exit without Saving", leaveDetail[1]),
        arrayOf("Resume", "Close the menu"),
      )
    } else arrayOf(
        arrayOf("保存存档", "保存当前进度并继续"),
        arrayOf("加载存档", "加载本机最近存档"),
        arrayOf("保存并退出", "保存后返回游戏库"),
        arrayOf("不保存退出", leaveDetail[0]),
        arrayOf("继续游戏", "关闭菜单"),
      )
    val items = extraMenuItem?.let { rows + it } ?: rows
    paint.color = Color.argb(215, 0, 0, 0)
    canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
    val width = minOf(1060f, canvasWidth - 40f)
    // Five rows fit the base 850-unit card. Each extra row adds 128, the same step as between
    // rows, and the total is capped 40 units short of the canvas.
    val height = minOf(850f + 128 * (items.size - MENU_COUNT), canvasHeight - 40f)
    val left = (canvasWidth - width) / 2f
    val right = left + width
    val top = (canvasHeight - height) / 2f
    val bottom = top + height
    paint.color = Color.rgb(25, 27, 29)
    canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, paint)
    text(canvas, menuTitle(), left + 55, top + 90, 38f, true, Color.WHITE)
    items.forEachIndexed { index, item ->
      val itemTop = top + 175 + index * 128
      // The selected row is green. Row 3, the leave-without-saving entry, also gets a red label
      // below.
      paint.color = if (index == menuSelection) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54)
      canvas.drawRoundRect(left + 55, itemTop, right - 55, itemTop + 108, 14f, 14f, paint)
      text(
        canvas,
        AppLanguage.rendered(context, item[0]),
        left + 90,
        itemTop + 48,
        26f,
        true,
        if (index == 3) Color.rgb(255, 145, 135) else Color.WHITE,
      )
      text(canvas, AppLanguage.rendered(context, item[1]), left + 90, itemTop + 82, 17f, false, Color.rgb(185, 191, 194))
    }
    // The metrics line sits 45 units below the card's bottom edge.
    metrics?.let { text(canvas, it, left + 55, bottom + 45, 17f, false, Color.rgb(160, 166, 170)) }
  }

  /**
   * Sets color, size and typeface on every call so no paint state leaks between strings.
   */
  private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean, color: Int) {
    paint.color = color
    paint.textSize = size
    paint.typeface = menuTypeface(bold)
    canvas.drawText(value, x, y, paint)
  }

  protected fun t(chinese: String, english: String, vararg values: Any): String =
    AppLanguage.text(context, chinese, english, *values)

  companion object {
    const val MENU_COUNT = 5
  }
}
