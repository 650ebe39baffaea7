/*
 * Shows Atari 7800 frames handed over from another thread and draws an optional pause menu on top.
 * submitFrame copies pixels into a shared buffer under a lock and schedules a redraw. onDraw
 * copies that buffer into a bitmap under the same lock, then scales it into a virtual canvas whose
 * shorter side is 1080 units. The history thumbnail reads the same buffer, so it reflects the last
 * accepted frame.
 */
package com.lorbelio.fcemulator.android

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View

import java.util.Locale

@SuppressLint("ViewConstructor")
internal class Atari7800View(
    context: Context,
    private val game: Game,
    standard: Int,
) : View(context) {
    private val appContext = context.applicationContext
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameLock = Any()
    /**
     * Sized for the largest accepted frame. Smaller frames use only its top-left region, which
     * frameSource selects.
     */
    private val frame = Bitmap.createBitmap(320, 260, Bitmap.Config.ARGB_8888)
    /**
     * Rows are packed with the frame's own width as the stride, not 320.
     */
    private val pending = IntArray(320 * 260)
    private val frameSource = Rect()
    private val frameTarget = RectF()
    private val field = AtariDisplayGeometry.atari7800(standard)
    private var frameWidth = 0
    private var frameHeight = 0
    private var menu: AtariPauseMenu? = null
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
    /**
     * Virtual canvas size, recomputed on each draw. 1920×1080 holds only until the view has a
     * size.
     */
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription =
            AppLanguage.gameTitle(context, game) +
            t(" Atari 7800 游戏画面", " Atari 7800 game screen")
    }

    fun submitFrame(
        pixels: IntArray?,
        width: Int,
        height: Int,
    ) {
        // Oversized frames and short buffers are dropped silently, which keeps the previous frame
        // on screen.
        if (pixels == null ||
            width <= 0 ||
            height <= 0 ||
            width > 320 ||
            height > 260 ||
            pixels.size < width * height
        ) {
            return
        }
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        // postInvalidateOnAnimation may be called off the UI thread, unlike the invalidate used by
        // setMenu.
        postInvalidateOnAnimation()
    }

    fun historyThumbnailPng(): ByteArray? =
        synchronized(frameLock) {
            // Null until the first frame has been accepted.
            if (frameWidth <= 0 || frameHeight <= 0) {
                null
            } else {
                SaveHistoryThumbnail.png(
                    pending.copyOf(frameWidth * frameHeight),
                    frameWidth,
                    frameHeight,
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
        memory: Long,
    ) {
        // Only updates the text; it appears at the next redraw. memory is in bytes, so 52,428,800
        // shows as 50.0 MiB.
        metrics =
            String.format(
                Locale.US,
                t(
                    "%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
                    "%.1f FPS · underruns %d · missed %d · memory %.1f MiB",
                ),
                fps,
                underruns,
                missed,
                memory / (1024.0 * 1024.0),
            )
    }

    private fun syncCanvas() {
        if (width <= 0 || height <= 0) {
            return
        }
        // The shorter side becomes 1080 units. A 1280×720 view gives 1920×1080, and a 720×1280
        // view gives 1080×1920.
        canvasWidth = if (width >= height) width * 1080f / height else 1080f
        canvasHeight = if (width < height) height * 1080f / width else 1080f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // Both ratios are equal by construction (0.667 for 1280×720), so the translation only
        // absorbs rounding. For a zero-sized view the scale is 0.
        val scale = minOf(width / canvasWidth, height / canvasHeight)
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) / 2f,
            (height - canvasHeight * scale) / 2f,
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        val sourceWidth: Int
        val sourceHeight: Int
        // Only the copy into the bitmap happens under the lock, so submitFrame is blocked for as
        // short a time as possible.
        synchronized(frameLock) {
            sourceWidth = frameWidth
            sourceHeight = frameHeight
            if (sourceWidth > 0 && sourceHeight > 0) {
                frame.setPixels(pending, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight)
            }
        }
        // fit returns left, top, right and bottom in canvas units for this standard's display
        // field.
        if (sourceWidth > 0 && sourceHeight > 0) {
            AtariDisplayGeometry.fit(
                field,
                sourceWidth,
                sourceHeight,
                canvasWidth,
                canvasHeight,
            ).let { rendered ->
                frameSource.set(0, 0, sourceWidth, sourceHeight)
                frameTarget.set(rendered[0], rendered[1], rendered[2], rendered[3])
            }
            // Turning filtering off keeps the pixels sharp when the frame is scaled up.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)
        }
        // The menu is drawn after the frame, in the same virtual coordinates, so it overlays the
        // picture.
        menu?.let {
            AtariPauseMenuRenderer.draw(
                canvas,
                paint,
                it,
                "Atari 7800${t(" 游戏菜单", " Game Menu")}",
                metrics,
                canvasWidth,
                canvasHeight,
            )
        }
        canvas.restore()
    }

    private fun t(
        chinese: String,
        english: String,
        vararg values: Any?,
    ): String = AppLanguage.text(appContext, chinese, english, *values)
}
