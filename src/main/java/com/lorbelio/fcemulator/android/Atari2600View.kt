/*
 * Draws Atari 2600 frames, scaled into a virtual canvas, with an optional pause menu and telemetry
 * line on top. submitFrame can be called from any thread: it copies pixels into the pending buffer
 * under frameLock and then requests a redraw. onDraw copies that buffer into the bitmap under the
 * same lock, then draws outside the lock. The virtual canvas keeps its shorter side at 1080 units,
 * and the menu renderer receives those virtual dimensions.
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

class Atari2600View(
    context: Context,
    private val game: Game,
    standard: Int
) : View(context) {
    private val appContext = context.applicationContext
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameLock = Any()
    /**
     * The 160-by-274 bitmap and pending buffer are the largest frame accepted; submitFrame rejects
     * anything bigger.
     */
    private val frame = Bitmap.createBitmap(160, 274, Bitmap.Config.ARGB_8888)
    private val pending = IntArray(160 * 274)
    private val frameSource = Rect()
    private val frameTarget = RectF()
    private val field = AtariDisplayGeometry.atari2600(standard)
    private var frameWidth = 0
    private var frameHeight = 0
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
    private var menu: AtariPauseMenu? = null
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = "${AppLanguage.gameTitle(context, game)}" +
            t(" Atari 2600 游戏画面", " Atari 2600 game screen")
    }

    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        // Invalid frames are dropped silently, and the last good frame stays on screen.
        if (
            pixels == null ||
            width <= 0 ||
            height <= 0 ||
            width > 160 ||
            height > 274 ||
            pixels.size < width * height
        ) return
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        postInvalidateOnAnimation()
    }

    fun historyThumbnailPng(): ByteArray? =
        synchronized(frameLock) {
            // Returns null until the first frame arrives; after that it encodes only the valid
            // width-times-height part of pending.
            if (frameWidth <= 0 || frameHeight <= 0) {
                null
            } else {
                SaveHistoryThumbnail.png(
                    pending.copyOf(frameWidth * frameHeight),
                    frameWidth,
                    frameHeight
                )
            }
        }

    fun setMenu(menu: AtariPauseMenu?) {
        this.menu = menu
        invalidate()
    }

    fun setMetrics(
        fps: Double,
        underruns: Int,
        missed: Long,
        memory: Long
    ) {
        // Converts memory from bytes to MiB, so 52428800 shows as 50.0. No redraw is requested
        // here, so new text appears on the next draw.
        metrics = String.format(
            Locale.US,
            t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB", "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"),
            fps,
            underruns,
            missed,
            memory / 1_048_576.0
        )
    }

    // Keeps the shorter side of the virtual canvas at 1080 units.
    private fun syncCanvas() {
        if (width <= 0 || height <= 0) return
        // Example: a 2400-by-1080 view gives a 2400-by-1080 canvas, and a 1080-by-2400 view gives
        // the same in portrait; other sizes scale so the short side is 1080.
        canvasWidth = if (width >= height) {
            width * 1080f / height
        } else 1080f
        canvasHeight = if (width < height) {
            height * 1080f / width
        } else 1080f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // Takes the smaller axis ratio so the whole canvas fits, then centres it with the
        // translate below.
        val scale = minOf(width / canvasWidth, height / canvasHeight)
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) / 2f,
            (height - canvasHeight * scale) / 2f
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        // From here on, width and height shadow the View's own size and hold the frame size.
        val width: Int
        val height: Int
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width > 0 && height > 0) {
                frame.setPixels(pending, 0, width, 0, 0, width, height)
            }
        }
        if (width > 0 && height > 0) {
            val target = AtariDisplayGeometry.fit(
                field,
                width,
                height,
                canvasWidth,
                canvasHeight
            )
            frameSource.set(0, 0, width, height)
            frameTarget.set(target[0], target[1], target[2], target[3])
            // Turning off bitmap filtering keeps the scaled pixels sharp instead of blending
            // neighbours.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)
        }
        menu?.let {
            AtariPauseMenuRenderer.draw(
                canvas,
                paint,
                it,
                "Atari 2600${t(" 游戏菜单", " Game Menu")}",
                metrics,
                canvasWidth,
                canvasHeight
            )
        }
        canvas.restore()
    }

    private fun t(
        chinese: String,
        english: String,
        vararg values: Any?
    ): String = AppLanguage.text(appContext, chinese, english, *values)
}
