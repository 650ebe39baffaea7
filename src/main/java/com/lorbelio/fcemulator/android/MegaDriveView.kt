/*
 * Displays Mega Drive or Mega CD frames. A producer hands each finished pixel array to
 * submitFrame, which copies it into a shared buffer and schedules a redraw. drawPicture later
 * copies that buffer into a bitmap and scales it onto the canvas. frameLock guards the buffer and
 * its dimensions, so neither drawing nor the history thumbnail ever reads a frame that is only
 * partly copied.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

class MegaDriveView(context: Context, private val game: Game, private val listener: MenuActionListener) :
    GameSurfaceView(context) {
    fun interface MenuActionListener { fun onMenuAction(action: Int) }
    /**
     * This bitmap is sized to the 320 by 480 maximum that submitFrame accepts. Smaller frames fill
     * only its top-left corner, which frameSource then selects.
     */
    private val frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)
    private val pending = IntArray(320 * 480)
    private val frameLock = Any()
    private var frameWidth = 0
    private var frameHeight = 0
    private val frameSource = Rect()
    private val frameTarget = RectF()

    init {
        metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
        setBackgroundColor(Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        setKeepScreenOn(true)
        contentDescription = AppLanguage.gameTitle(context, game) + t(" ${consoleName()} 游戏画面", " ${consoleName()} game screen")
    }

    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        // Frames larger than the buffer, and arrays holding fewer than width times height pixels,
        // are dropped without a redraw. Extra trailing pixels are ignored.
        if (width <= 0 || width > 320 || height <= 0 || height > 480 || pixels == null || pixels.size < width * height) return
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
        val pixels: IntArray
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            // The pixels are copied under the lock and encoded afterwards, so PNG work does not
            // block submitFrame.
            pixels = IntArray(width * height)
            System.arraycopy(pending, 0, pixels, 0, pixels.size)
        }
        return SaveHistoryThumbnail.png(pixels, width, height)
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
        // The frame is scaled by the same factor on both axes. For example, a 320x224 frame on a
        // 1080x1920 canvas scales by min(3.375, 8.57) = 3.375, giving 1080x756 centred with its
        // top edge at 582.
        val scale = minOf(canvasWidth / width.toFloat(), canvasHeight / height.toFloat())
        val centerX = canvasWidth / 2f
        val centerY = canvasHeight / 2f
        frameSource.set(0, 0, width, height)
        frameTarget.set(
            centerX - width * scale / 2f, centerY - height * scale / 2f,
            centerX + width * scale / 2f, centerY + height * scale / 2f,
        )
        // With filtering off, scaled pixels keep hard edges instead of being blended.
        paint.isFilterBitmap = false
        canvas.drawBitmap(frame, frameSource, frameTarget, paint)
    }

    private fun consoleName(): String = if (game.isMegaCD) "Mega CD" else "Mega Drive"
    override fun menuTitle(): String = t("${consoleName()} 游戏菜单", "${consoleName()} Game Menu")
    override fun leaveWithoutSavingDetail(): Array<String> = if (game.isMegaCD)
        arrayOf("只保留备份 RAM", "Keep the backup RAM only")
    else arrayOf("只保留卡带存储", "Keep cartridge memory only")
}
