/*
 * Passes SNES frames from the emulation side to the UI through one shared pixel buffer guarded by
 * lock. submitFrame copies each frame into pending and schedules a redraw, drawPicture copies
 * pending into a Bitmap and scales it into a centred 4:3 box, and historyThumbnailPng snapshots
 * the same buffer for a PNG. hasFrame stays false until the first accepted frame, so both readers
 * return nothing before then.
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

class SNESView(context: Context, private val game: Game) : GameSurfaceView(context) {
    private val lock = Any()
    /**
     * Only drawPicture touches this bitmap, replacing it whenever the submitted frame size
     * changes.
     */
    private var frame = Bitmap.createBitmap(256, 240, Bitmap.Config.ARGB_8888)
    // Sized for the largest accepted frame (512 x 480).
    private val pending = IntArray(512 * 480)
    private var pendingWidth = 256
    private var pendingHeight = 240
    private val frameSource = Rect(0, 0, 256, 240)
    private val frameTarget = RectF()
    private var hasFrame = false

    override fun menuTitle() = t("Super NES 游戏菜单", "Super NES Game Menu")
    override fun leaveWithoutSavingDetail() = arrayOf("只保留卡带 SRAM", "Keep cartridge SRAM only")

    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val rgb: IntArray
        synchronized(lock) {
            if (!hasFrame) return null
            width = pendingWidth
            height = pendingHeight
            if (width <= 0 || height <= 0) return null
            // Only width * height pixels are copied, so a smaller frame never picks up leftover
            // pixels from an earlier larger one; PNG encoding then runs outside the lock.
            rgb = IntArray(width * height)
            System.arraycopy(pending, 0, rgb, 0, rgb.size)
        }
        return SaveHistoryThumbnail.png(rgb, width, height)
    }

    init {
        metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
        setBackgroundColor(Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) + t(" Super NES 游戏画面", " Super NES game screen")
    }

    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        // Frames that are null, empty, larger than pending or shorter than width * height are
        // dropped, and the last accepted frame stays on screen.
        if (pixels == null || width <= 0 || height <= 0 || width > 512 || height > 480 || pixels.size < width * height) return
        synchronized(lock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            pendingWidth = width
            pendingHeight = height
            hasFrame = true
        }
        // Invalidation happens outside the lock, so the next vsync draw can take the lock to read
        // the new frame.
        postInvalidateOnAnimation()
    }

    override fun drawPicture(canvas: Canvas) {
        val shouldDraw = synchronized(lock) {
            if (hasFrame) {
                if (frame.width != pendingWidth || frame.height != pendingHeight) {
                    // The old bitmap is recycled before the new size is allocated, so only one
                    // frame bitmap is held at a time.
                    frame.recycle()
                    frame = Bitmap.createBitmap(pendingWidth, pendingHeight, Bitmap.Config.ARGB_8888)
                    frameSource.set(0, 0, pendingWidth, pendingHeight)
                }
                // The stride is pendingWidth because pending is packed row after row with no
                // padding.
                frame.setPixels(pending, 0, pendingWidth, 0, 0, pendingWidth, pendingHeight)
                true
            } else false
        }
        if (!shouldDraw) return
        // The display box is always 4:3 whatever the source size; on a 2400 x 1080 canvas, width =
        // min(2400, 1440) = 1440 and height = 1080, centred horizontally.
        var width = min(canvasWidth, canvasHeight * 4f / 3f)
        var height = width * 3f / 4f
        if (height > canvasHeight) {
            height = canvasHeight
            width = 4f * height / 3f
        }
        frameTarget.set(
            (canvasWidth - width) / 2f,
            (canvasHeight - height) / 2f,
            (canvasWidth + width) / 2f,
            (canvasHeight + height) / 2f,
        )
        // Filtering is turned off so scaled pixels stay as sharp blocks.
        paint.isFilterBitmap = false
        canvas.drawBitmap(frame, frameSource, frameTarget, paint)
    }
}
