/*
 * Shows emulator frames of up to 544x242 pixels, letterboxed into a centred 4:3 area. submitFrame
 * copies each frame into a shared buffer under frameLock and asks for a redraw. drawPicture, on
 * the UI thread, copies that buffer into a Bitmap and scales it onto the canvas.
 * historyThumbnailPng snapshots the same buffer under the same lock, so a thumbnail never mixes
 * two frames.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import kotlin.math.min

class PCEView(
    context: Context,
    private val game: Game,
    private val consoleName: String,
    private val listener: MenuActionListener,
) : GameSurfaceView(context) {

    fun interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    /**
     * Guards pending, frameWidth and frameHeight, which are written by submitFrame and read by
     * drawPicture and historyThumbnailPng.
     */
    private val frameLock = Any()
    /**
     * Stays 0 until the first accepted frame; until then, drawing and thumbnails do nothing.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private val frame = Bitmap.createBitmap(544, 242, Bitmap.Config.ARGB_8888)
    /**
     * Rows are packed with a stride of the current frameWidth, not 544.
     */
    private val pending = IntArray(544 * 242)
    private val frameSource = Rect()
    private val frameTarget = RectF()
    private val pictureAspectRatio = 1.3333334f

    init {
        metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
        setBackgroundColor(Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = "${AppLanguage.gameTitle(context, game)} $consoleName${t(" 游戏画面", " game screen")}"
    }

    fun historyThumbnailPng(): ByteArray? {
        val pixels: IntArray
        val width: Int
        val height: Int
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            pixels = IntArray(width * height)
            // The copy is made inside the lock so that a later submitFrame can't change the
            // thumbnail's pixels.
            System.arraycopy(pending, 0, pixels, 0, pixels.size)
        }
        return SaveHistoryThumbnail.png(pixels, width, height)
    }

    fun submitFrame(pixels: IntArray?, visibleWidth: Int, visibleHeight: Int) {
        // A frame larger than the buffers, or an array too short for the stated size, is dropped
        // silently.
        if (visibleWidth <= 0 || visibleWidth > 544 ||
            visibleHeight <= 0 || visibleHeight > 242 ||
            pixels == null || pixels.size < visibleWidth * visibleHeight
        ) return
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, visibleWidth * visibleHeight)
            frameWidth = visibleWidth
            frameHeight = visibleHeight
        }
        // Can be called from a non-UI thread; the actual draw happens later in drawPicture.
        postInvalidateOnAnimation()
    }

    override fun drawPicture(canvas: Canvas) {
        val width: Int
        val height: Int
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width > 0 && height > 0) {
                // Stride equals width, so the packed rows fill the bitmap's top-left corner;
                // frameSource then crops to that area.
                frame.setPixels(pending, 0, width, 0, 0, width, height)
            }
        }
        if (width <= 0 || height <= 0) return
        // On a 1920x1080 canvas, 1920/1.3333 = 1440 is more than 1080, so the height is 1080 and
        // the width is 1440, leaving 240-pixel bars on each side.
        val visibleHeight = min(canvasWidth / pictureAspectRatio, canvasHeight.toFloat())
        val visibleWidth = pictureAspectRatio * visibleHeight
        val centerX = canvasWidth / 2f
        val centerY = canvasHeight / 2f
        frameSource.set(0, 0, width, height)
        frameTarget.set(
            centerX - visibleWidth / 2f,
            centerY - visibleHeight / 2f,
            centerX + visibleWidth / 2f,
            centerY + visibleHeight / 2f,
        )
        // Bitmap filtering is on only for frames wider than 272 pixels; narrower frames scale with
        // nearest-neighbour sampling.
        paint.isFilterBitmap = width > 272
        canvas.drawBitmap(frame, frameSource, frameTarget, paint)
    }

    override fun menuTitle(): String = "$consoleName${t(" 游戏菜单", " Game Menu")}"
    override fun leaveWithoutSavingDetail(): Array<String> = arrayOf("只保留备份 RAM", "Keep backup RAM only")
}
