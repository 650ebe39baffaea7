/*
 * Draws Atari 5200 frames and the pause menu on a virtual canvas whose shorter side is 1080 units,
 * letterboxed into the view. submitFrame copies up to 384×240 ARGB pixels into a shared buffer
 * under frameLock. onDraw uploads that buffer to the bitmap under the same lock, crops it to the
 * field's active area and scales it unfiltered into the rectangle the display geometry fits. The
 * menu, when set, is drawn over the frame together with the latest metrics text, and the same
 * buffer also feeds PNG thumbnails.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import java.util.Locale

/** Canvas renderer for Atari 5200 frames and the pause menu. */
internal class Atari5200View(context: Context, private val game: Game) : View(context) {
    private val appContext = context.applicationContext
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameLock = Any()
    /**
     * The bitmap is sized for the largest accepted frame, and smaller frames use only its top-left
     * width×height area.
     */
    private val frame = Bitmap.createBitmap(384, 240, Bitmap.Config.ARGB_8888)
    private val pending = IntArray(384 * 240)
    private val frameSource = Rect()
    private val frameTarget = RectF()
    private val field = AtariDisplayGeometry.atari5200()
    private var frameWidth = 0
    private var frameHeight = 0
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f
    private var menu: AtariPauseMenu? = null
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) +
            t(" Atari 5200 游戏画面", " Atari 5200 game screen")
    }

    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        // Frames that are null, empty, larger than the bitmap or shorter than width×height are
        // dropped, and the previous frame stays shown.
        if (pixels == null || width <= 0 || height <= 0 ||
            width > 384 || height > 240 || pixels.size < width * height
        ) return
        synchronized(frameLock) {
            // pending is packed with stride width, the same stride used when reading it back.
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        // postInvalidateOnAnimation works from a non-UI thread, so frames can be submitted from
        // the emulation thread.
        postInvalidateOnAnimation()
    }

    /** Crops the latest frame to the field's active source area and encodes it as PNG. */
    fun historyThumbnailPng(): ByteArray? = synchronized(frameLock) {
        if (frameWidth <= 0 || frameHeight <= 0) return null
        val bounds = AtariDisplayGeometry.source(field, frameWidth, frameHeight)
        val imageWidth = bounds[2] - bounds[0]
        val imageHeight = bounds[3] - bounds[1]
        if (imageWidth <= 0 || imageHeight <= 0) return null
        val pixels = IntArray(imageWidth * imageHeight)
        for (row in 0 until imageHeight) {
            // Each row starts at (top + row) × frameWidth + left in the packed buffer.
            System.arraycopy(
                pending,
                (bounds[1] + row) * frameWidth + bounds[0],
                pixels,
                row * imageWidth,
                imageWidth,
            )
        }
        SaveHistoryThumbnail.png(pixels, imageWidth, imageHeight)
    }

    fun setMenu(menu: AtariPauseMenu?) {
        this.menu = menu
        invalidate()
    }

    /**
     * This only replaces the text, which shows on the next draw. Example: 52428800 bytes of memory
     * shows as 50.0 MiB.
     */
    fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
        metrics = String.format(
            Locale.US,
            t(
                "%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
                "%.1f FPS · underruns %d · missed %d · memory %.1f MiB",
            ),
            fps,
            underruns,
            missed,
            memory / 1_048_576.0,
        )
    }

    /**
     * Example: a 1280×720 view gives a 1920×1080 canvas, and a 720×1280 view gives 1080×1920.
     */
    private fun syncCanvas() {
        if (width <= 0 || height <= 0) return
        canvasWidth = if (width >= height) {
            width * 1080f / height
        } else {
            1080f
        }
        canvasHeight = if (width < height) {
            height * 1080f / width
        } else {
            1080f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // For a 1280×720 view the scale is 720/1080, about 0.667, and both translate offsets are
        // zero.
        val scale = minOf(width / canvasWidth, height / canvasHeight)
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) / 2f,
            (height - canvasHeight * scale) / 2f,
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        val latestWidth: Int
        val latestHeight: Int
        // The upload and the size reads happen inside the lock, so a concurrent submitFrame cannot
        // change pending or the dimensions mid-copy.
        synchronized(frameLock) {
            latestWidth = frameWidth
            latestHeight = frameHeight
            if (latestWidth > 0 && latestHeight > 0) {
                frame.setPixels(pending, 0, latestWidth, 0, 0, latestWidth, latestHeight)
            }
        }
        if (latestWidth > 0 && latestHeight > 0) {
            val active = AtariDisplayGeometry.source(field, latestWidth, latestHeight)
            val target = AtariDisplayGeometry.fit(
                field,
                active[2] - active[0],
                active[3] - active[1],
                canvasWidth,
                canvasHeight,
            )
            frameSource.set(active[0], active[1], active[2], active[3])
            frameTarget.set(target[0], target[1], target[2], target[3])
            // This is set on every draw because the same paint is later passed to the menu
            // renderer, and unfiltered scaling keeps pixel edges sharp.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)
        }
        menu?.let {
            AtariPauseMenuRenderer.draw(
                canvas,
                paint,
                it,
                "Atari 5200" + t(" 游戏菜单", " Game Menu"),
                metrics,
                canvasWidth,
                canvasHeight,
            )
        }
        canvas.restore()
    }

    private fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(appContext, chinese, english, *values)
}
