/*
 * Shows emulator frames in a view with a fixed picture aspect ratio. Frames arrive through
 * submitFrame, which validates them and copies them into a shared pixel buffer under a lock;
 * drawPicture then copies that buffer into a bitmap under the same lock and scales it to fit the
 * view. historyThumbnailPng takes a copy of the latest frame under the lock and encodes it after
 * releasing the lock.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.min

final class Sega8View(context: Context, private val game: Game, system: Int, private val listener: MenuActionListener) : GameSurfaceView(context) {
  /**
   * The bitmap is allocated at the 256x240 maximum; smaller frames fill only its top-left corner,
   * and frameSource selects that region when drawing.
   */
  private val frame = Bitmap.createBitmap(256, 240, Bitmap.Config.ARGB_8888)
  /**
   * Shared between the thread that submits frames and the drawing thread; read or write it only
   * while holding frameLock.
   */
  private val pending = IntArray(256 * 240)
  private val frameSource = Rect()
  private val frameTarget = RectF()
  private val frameLock = Any()
  /**
   * System code 10 gets a 10:9 picture and every other code gets 4:3; this is the shape of the
   * displayed image, not of the raw frame.
   */
  private val pictureAspectRatio = if (system == 10) 10.0f / 9.0f else (4.0f / 3.0f)
  private val consoleName: String = Sega8Hardware.displayName(game.system)
  /**
   * Zero until the first valid frame arrives, and the draw and thumbnail paths treat that as
   * having no picture yet.
   */
  private var frameWidth: Int = 0
  private var frameHeight: Int = 0

  override fun menuTitle(): String = consoleName + t("", " Game Menu")

  override fun leaveWithoutSavingDetail(): Array<String> = arrayOf(
    "只保留卡带存储",
    "Keep cartridge memory only"
  )

  init {
    metrics = t("", "Waiting for first-frame telemetry…")
    setBackgroundColor(Color.BLACK)
    setLayerType(LAYER_TYPE_HARDWARE, null)
    keepScreenOn = true
    contentDescription = AppLanguage.gameTitle(context, game) + ' ' + consoleName + t("", " game screen")
  }

  fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
    // Frames larger than 256x240, with zero or negative sizes, or with too few pixels for
    // width*height are dropped without a redraw.
    if (width <= 0 || width > 256 || height <= 0 || height > 240 || pixels == null || pixels.size < width * height) return
    synchronized(frameLock) {
      System.arraycopy(pixels, 0, pending, 0, width * height)
      frameWidth = width
      frameHeight = height
    }
    postInvalidateOnAnimation()
  }

  fun historyThumbnailPng(): ByteArray? {
    val width: Int
    val height: Int
    val copy: IntArray
    synchronized(frameLock) {
      width = frameWidth
      height = frameHeight
      if (width <= 0 || height <= 0) return null
      copy = IntArray(width * height)
      System.arraycopy(pending, 0, copy, 0, copy.size)
    }
    // Encoding happens outside the lock so a slow encode does not block new frames.
    return SaveHistoryThumbnail.png(copy, width, height)
  }

  override fun drawPicture(canvas: Canvas) {
    val width: Int
    val height: Int
    synchronized(frameLock) {
      width = frameWidth
      height = frameHeight
      if (width > 0 && height > 0) frame.setPixels(pending, 0, width, 0, 0, width, height)
    }
    if (width <= 0 || height <= 0) return
    val viewWidth = canvasWidth
    val viewHeight = canvasHeight
    // The picture fits the view without distortion. For a 1080x1920 view at 4:3, the height is
    // min(1080/1.333, 1920) = 810 and the width is 1080, so the picture is centred with its top at
    // 960 - 405 = 555.
    val scaledHeight = min(viewWidth / pictureAspectRatio, viewHeight.toFloat())
    val scaledWidth = scaledHeight * pictureAspectRatio
    val centreX = viewWidth / 2.0f
    val centreY = viewHeight / 2.0f
    // This indexed assignment calls Rect.set(0, 0, width, height).
    frameSource[0, 0, width] = height
    frameTarget.set(
      centreX - scaledWidth / 2.0f,
      centreY - scaledHeight / 2.0f,
      centreX + scaledWidth / 2.0f,
      centreY + scaledHeight / 2.0f
    )
    // Filtering is turned off so the scaled pixels stay sharp instead of blurring.
    paint.isFilterBitmap = false
    canvas.drawBitmap(frame, frameSource, frameTarget, paint)
  }

  /**
   * Receives game menu actions.
   */
  fun interface MenuActionListener {
    fun onMenuAction(action: Int)
  }

}
