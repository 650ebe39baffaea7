/*
 * Shows a 160×152 emulator picture and an optional five-row pause menu inside an Android View.
 * Callers push frames through submitFrame, which copies pixels into a shared buffer under
 * frameLock and schedules a redraw. onDraw later copies that buffer into a bitmap under the same
 * lock and draws it, unfiltered, into a virtual canvas whose shorter side is 1080 units.
 * historyThumbnailPng reads the same buffer, and setMetrics stores a telemetry line that is drawn
 * only beneath the menu.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

internal class NeoGeoPocketView(
    context: Context,
    private val game: Game,
    model: String,
    private val listener: MenuActionListener,
) : View(context) {
    private val appContext = context.applicationContext
    private val consoleName = NeoGeoPocketHardware.displayName(model)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    /**
     * Guards pending, frameWidth and frameHeight; submitFrame, onDraw and historyThumbnailPng all
     * take it, so none of them reads a half-copied frame.
     */
    private val frameLock = Any()
    private val frame = Bitmap.createBitmap(
        160,
        152,
        Bitmap.Config.ARGB_8888,
    )
    /**
     * Latest frame in row-major order with a stride of frameWidth rather than 160, so a smaller
     * frame fills only the first width*height entries.
     */
    private val pending = IntArray(160 * 152)
    private var frameWidth = 0
    private var frameHeight = 0
    private val frameSource = Rect()
    private val frameTarget = RectF()
    /**
     * Fixed 160:152 ratio, so a smaller submitted frame is stretched to the same box instead of
     * changing the picture's shape.
     */
    private val pictureAspectRatio = 160f / 152f
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
    private var menuVisible = false
    private var menuSelection = 0
    /**
     * Virtual canvas size, overwritten by syncCanvas once the view has a nonzero size.
     */
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        val prefix = AppLanguage.gameTitle(context, game) + " " + consoleName
        contentDescription =
            prefix + t(" 游戏画面", " game screen")
    }

    fun interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    /**
     * Copies under the lock but encodes outside it, so PNG encoding does not hold up submitFrame
     * or onDraw; returns null until a valid frame has arrived.
     */
    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val pixels: IntArray
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            pixels = IntArray(width * height)
            System.arraycopy(pending, 0, pixels, 0, pixels.size)
        }
        return SaveHistoryThumbnail.png(pixels, width, height)
    }

    fun submitFrame(
        pixels: IntArray?,
        width: Int,
        height: Int,
    ) {
        // Frames larger than the fixed buffer, or arrays shorter than width*height, are dropped
        // silently and the previous frame stays on screen.
        if (width <= 0 || width > 160 || height <= 0 ||
            height > 152 || pixels == null ||
            pixels.size < width * height
        ) {
            return
        }
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        postInvalidateOnAnimation()
    }

    fun setMetrics(
        fps: Double,
        underruns: Int,
        missed: Long,
        memory: Long,
    ) {
        // Locale.US keeps "." as the decimal separator on every device; memory is shown in MiB, so
        // 52428800 bytes becomes 50.0. No redraw is requested, so the text appears on the next
        // draw.
        metrics = String.format(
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

    fun setMenu(
        visible: Boolean,
        selection: Int,
    ) {
        menuVisible = visible
        // Clamps the selection to 0..4, so -1 highlights the first row and 9 the last.
        menuSelection = max(0, min(MENU_COUNT - 1, selection))
        invalidate()
    }

    // The shorter side of the view always maps to 1080 virtual units.
    private fun syncCanvas() {
        val viewportWidth = width
        val viewportHeight = height
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        // For a 1920×1200 view, the canvas becomes 1728×1080; for a portrait 1200×1920 view, it
        // becomes 1080×1728.
        canvasWidth = if (viewportWidth >= viewportHeight) {
            viewportWidth.toFloat() * 1080f / viewportHeight
        } else {
            1080f
        }
        canvasHeight = if (viewportWidth < viewportHeight) {
            viewportHeight.toFloat() * 1080f / viewportWidth
        } else {
            1080f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // The canvas keeps the view's aspect ratio, so both ratios are nearly equal (1200/1080 ≈
        // 1.111 in the example above) and the centering offsets only absorb rounding.
        val scale = min(
            width / canvasWidth,
            height / canvasHeight,
        )
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) * .5f,
            (height - canvasHeight * scale) * .5f,
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        val width: Int
        val height: Int
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width > 0 && height > 0) {
                // Writes into the bitmap's top-left corner; any leftover area from an earlier,
                // larger frame is cropped away by frameSource.
                frame.setPixels(pending, 0, width, 0, 0, width, height)
            }
        }
        if (width > 0 && height > 0) {
            // Fits the picture inside the canvas: on 1728×1080, the height is min(1641.6, 1080) =
            // 1080 and the width is about 1136.8, leaving about 295.6 units of black on each side.
            val pictureHeight = min(
                canvasWidth / pictureAspectRatio,
                canvasHeight,
            )
            val pictureWidth = pictureAspectRatio * pictureHeight
            val centerX = canvasWidth / 2f
            val centerY = canvasHeight / 2f
            frameSource.set(0, 0, width, height)
            frameTarget.set(
                centerX - pictureWidth / 2f,
                centerY - pictureHeight / 2f,
                centerX + pictureWidth / 2f,
                centerY + pictureHeight / 2f,
            )
            // Nearest-neighbour sampling keeps pixel edges sharp when the small frame is scaled
            // up.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)
        }
        if (menuVisible) drawMenu(canvas)
        canvas.restore()
    }

    private fun drawMenu(canvas: Canvas) {
        // Row order sets the menuSelection indices 0..4 and must match MENU_COUNT; row 3 gets a
        // red title below.
        val labels = if (AppLanguage.englishSource(appContext)) {
            arrayOf(
                arrayOf("Save", "Save progress and continue"),
                arrayOf("Load", "Load the latest local save"),
                arrayOf("Save and Exit", "Save and return to the library"),
                arrayOf("Exit without Saving", "Keep the cartridge save only"),
                arrayOf("Resume", "Close the menu"),
            )
        } else {
            arrayOf(
                arrayOf("保存存档", "保存当前进度并继续"),
                arrayOf("加载存档", "加载本机最近存档"),
                arrayOf("保存并退出", "保存后返回游戏库"),
                arrayOf("不保存退出", "只保留卡带存档"),
                arrayOf("继续游戏", "关闭菜单"),
            )
        }
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        // The panel is capped at 1060×850 with at least 20 units of margin; because the shorter
        // canvas side is 1080, the height is always 850.
        val width = min(1060f, canvasWidth - 40f)
        val height = min(850f, canvasHeight - 40f)
        val left = (canvasWidth - width) / 2f
        val top = (canvasHeight - height) / 2f
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(left, top, left + width, top + height, 28f, 28f, paint)
        text(
            canvas,
            consoleName + t(" 游戏菜单", " Game Menu"),
            left + 55f,
            top + 90f,
            38f,
            true,
            Color.WHITE,
        )
        for (i in labels.indices) {
            // Rows start 175 units below the panel top and sit 128 apart, so the last row (i = 4)
            // ends at top + 795, inside the 850-unit panel.
            val y = top + 175f + i * 128f
            paint.color = if (i == menuSelection) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54)
            canvas.drawRoundRect(
                left + 55f,
                y,
                left + width - 55f,
                y + 108f,
                14f,
                14f,
                paint,
            )
            text(
                canvas,
                AppLanguage.rendered(appContext, labels[i][0]),
                left + 90f,
                y + 48f,
                26f,
                true,
                if (i == 3) Color.rgb(255, 145, 135) else Color.WHITE,
            )
            text(
                canvas,
                AppLanguage.rendered(appContext, labels[i][1]),
                left + 90f,
                y + 82f,
                17f,
                false,
                Color.rgb(185, 191, 194),
            )
        }
        // Drawn 45 units below the panel, in the dimmed area outside it.
        text(
            canvas,
            metrics,
            left + 55f,
            top + height + 45f,
            17f,
            false,
            Color.rgb(160, 166, 170),
        )
    }

    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        bold: Boolean,
        color: Int,
    ) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(value, x, y, paint)
    }

    private fun t(
        chinese: String,
        english: String,
        vararg arguments: Any?,
    ): String {
        return AppLanguage.text(appContext, chinese, english, *arguments)
    }

    companion object {
        const val MENU_COUNT = 5
    }
}
