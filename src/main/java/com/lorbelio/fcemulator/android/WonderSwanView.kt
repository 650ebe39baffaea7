/*
 * Shows emulator frames of up to 224 by 144 pixels, drawn on a virtual canvas, and can lay an
 * in-game menu with telemetry over them. submitFrame copies pixels into the pending buffer under
 * frameLock and schedules a redraw, and onDraw copies that buffer into a bitmap under the same
 * lock before drawing it scaled. setMenu and setMetrics set the state that drawMenu reads, and
 * historyThumbnailPng snapshots the latest frame for PNG encoding. All drawing uses units of a
 * canvas whose shorter side is 1080, which onDraw maps to the view.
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
import kotlin.math.min

class WonderSwanView(
    context: Context,
    private val game: Game,
    model: String,
    private val listener: MenuActionListener
) : View(context) {
    /**
     * As a fun interface it can be supplied as a lambda taking the action index.
     */
    fun interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    private val appContext = context.applicationContext
    private val consoleName = WonderSwanHardware.displayName(model)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameLock = Any()
    /**
     * Sized to the largest frame submitFrame accepts; smaller frames fill only its top-left
     * corner.
     */
    private val frame = Bitmap.createBitmap(
        224,
        144,
        Bitmap.Config.ARGB_8888
    )
    // Latest submitted frame, guarded by frameLock
    private val pending = IntArray(
        224 * 144
    )
    private val frameSource = Rect()
    private val frameTarget = RectF()
    /**
     * Fixed at 224:144 even for smaller frames, so a smaller frame is stretched to this shape.
     */
    private val pictureAspectRatio = 224f / 144f
    /**
     * Zero until the first accepted frame, and zero means there is nothing to draw or thumbnail.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var menuVisible = false
    private var menuSelection = 0
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f
    /**
     * Copies the pixels under the lock so that encoding can run outside it without racing
     * submitFrame; returns null before any frame.
     */
    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val source: IntArray
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            val count = width * height
            source = IntArray(count)
            System.arraycopy(pending, 0, source, 0, count)
        }
        return SaveHistoryThumbnail.png(source, width, height)
    }

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription =
            AppLanguage.gameTitle(context, game) + " " +
                consoleName + t(" 游戏画面", " game screen")
    }

    /**
     * Invalid input is dropped without error. Rows must be packed with a stride equal to width, so
     * a 224 by 144 frame needs at least 32256 ints.
     */
    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        if (width <= 0 || width > 224 ||
            height <= 0 || height > 144 ||
            pixels == null || pixels.size < width * height
        ) {
            return
        }
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        // Posts the redraw for the next animation frame, so this may be called off the UI thread.
        postInvalidateOnAnimation()
    }

    fun setMetrics(
        fps: Double,
        underruns: Int,
        missed: Long,
        memory: Long
    ) {
        // The text appears only in the menu. Memory is converted from bytes to MiB, so 52428800
        // shows as 50.0, and Locale.US keeps the decimal point a dot.
        metrics = String.format(
            Locale.US,
            t(
            "%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
            "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"
            ),
            fps,
            underruns,
            missed,
            memory / 1048576.0
        )
    }

    fun setMenu(visible: Boolean, selection: Int) {
        menuVisible = visible
        // Out-of-range input is clamped, so 7 becomes 4 and -1 becomes 0.
        menuSelection =
            selection.coerceIn(0, MENU_COUNT - 1)
        invalidate()
    }

    // Virtual canvas whose shorter side is 1080 units
    private fun syncCanvas() {
        val availableWidth = width
        val availableHeight = height
        if (availableWidth <= 0 || availableHeight <= 0) return
        // The longer side keeps the view's proportion: a 1280 by 720 view gives 1920 by 1080, and
        // a 1080 by 2400 view gives 1080 by 2400.
        canvasWidth = if (availableWidth >= availableHeight) {
            1080f * availableWidth / availableHeight
        } else {
            1080f
        }
        canvasHeight = if (availableWidth < availableHeight) {
            1080f * availableHeight / availableWidth
        } else {
            1080f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // Because the canvas follows the view's aspect, both ratios are nearly equal and the
        // centring offset is close to zero.
        val scale = min(
            width / canvasWidth,
            height / canvasHeight
        )
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) * 0.5f,
            (height - canvasHeight * scale) * 0.5f
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        val currentWidth: Int
        val currentHeight: Int
        synchronized(frameLock) {
            currentWidth = frameWidth
            currentHeight = frameHeight
            if (currentWidth > 0 && currentHeight > 0) {
                // A stride of currentWidth reads the packed rows. Doing this inside the lock stops
                // a concurrent submitFrame from tearing the copy.
                frame.setPixels(
                    pending,
                    0,
                    currentWidth,
                    0,
                    0,
                    currentWidth,
                    currentHeight
                )
            }
        }
        if (currentWidth > 0 && currentHeight > 0) {
            // Fits the 224:144 picture inside the canvas. On 1920 by 1080 the height limits it to
            // 1680 by 1080; on 1080 by 2400 the width limits it to about 1080 by 694.
            val drawHeight =
                min(canvasWidth / pictureAspectRatio, canvasHeight)
            val drawWidth = drawHeight * pictureAspectRatio
            val centerX = canvasWidth * 0.5f
            val centerY = canvasHeight * 0.5f
            frameSource.set(0, 0, currentWidth, currentHeight)
            frameTarget.set(
                centerX - drawWidth * 0.5f,
                centerY - drawHeight * 0.5f,
                centerX + drawWidth * 0.5f,
                centerY + drawHeight * 0.5f
            )
            // With filtering off, scaling does not blur the pixels.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)
        }
        // The menu is drawn after the frame under the same transform, so it covers it.
        if (menuVisible) drawMenu(canvas)
        canvas.restore()
    }

    private fun drawMenu(canvas: Canvas) {
        // Row order gives the index that menuSelection highlights, and row 3 gets a red title.
        // Both tables have as many rows as MENU_COUNT.
        val labels = if (AppLanguage.englishSource(appContext)) {
            arrayOf(
                arrayOf("Save", "Save progress and continue"),
                arrayOf("Load", "Load the latest local save"),
                arrayOf("Save and Exit", "Save and return to the library"),
                arrayOf("Exit without Saving", "Keep the battery save only"),
                arrayOf("Resume", "Close the menu")
            )
        } else {
            arrayOf(
                arrayOf("保存存档", "保存当前进度并继续"),
                arrayOf("加载存档", "加载本机最近存档"),
                arrayOf("保存并退出", "保存后返回游戏库"),
                arrayOf("不保存退出", "只保留电池存档"),
                arrayOf("继续游戏", "关闭菜单")
            )
        }
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        // The panel is capped at 1060 by 850 and keeps at least 20 units of margin on each side.
        val panelWidth = min(1060f, canvasWidth - 40f)
        val panelHeight = min(850f, canvasHeight - 40f)
        val left = (canvasWidth - panelWidth) * 0.5f
        val right = left + panelWidth
        val top = (canvasHeight - panelHeight) * 0.5f
        val bottom = top + panelHeight
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(
            left,
            top,
            right,
            bottom,
            28f,
            28f,
            paint
        )
        text(
            canvas,
            consoleName + t(" 游戏菜单", " Game Menu"),
            left + 55f,
            top + 90f,
            38f,
            true,
            Color.WHITE
        )
        // Items sit 128 units apart and are 108 units tall, so the fifth item ends at top plus
        // 795, inside the 850-unit panel.
        labels.forEachIndexed { index, item ->
            val itemTop = top + 175f + index * 128f
            paint.color = if (index == menuSelection) {
                Color.rgb(45, 116, 82)
            } else {
                Color.rgb(48, 51, 54)
            }
            canvas.drawRoundRect(
                left + 55f,
                itemTop,
                right - 55f,
                itemTop + 108f,
                14f,
                14f,
                paint
            )
            text(
                canvas,
                AppLanguage.rendered(appContext, item[0]),
                left + 90f,
                itemTop + 48f,
                26f,
                true,
                if (index == 3) Color.rgb(255, 145, 135) else Color.WHITE
            )
            text(
                canvas,
                AppLanguage.rendered(appContext, item[1]),
                left + 90f,
                itemTop + 82f,
                17f,
                false,
                Color.rgb(185, 191, 194)
            )
        }
        // Drawn below the panel. On a 1080-unit-high canvas the panel ends at 965, which puts this
        // line at 1010, still on screen.
        text(
            canvas,
            metrics,
            left + 55f,
            bottom + 45f,
            17f,
            false,
            Color.rgb(160, 166, 170)
        )
    }

    /**
     * All text shares one paint, so colour, size and typeface are set on every call to keep
     * earlier draws from leaking into this one.
     */
    private fun text(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        bold: Boolean,
        color: Int
    ) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) {
            Typeface.DEFAULT_BOLD
        } else {
            Typeface.DEFAULT
        }
        canvas.drawText(value, x, y, paint)
    }

    /**
     * Which string is returned, and how values are applied, is decided by AppLanguage.text.
     */
    private fun t(
        chinese: String,
        english: String,
        vararg values: Any
    ): String {
        return AppLanguage.text(
            appContext,
            chinese,
            english,
            *values
        )
    }

    companion object {
        /**
         * Must equal the number of label rows in drawMenu, since setMenu clamps the selection to
         * this range.
         */
        const val MENU_COUNT = 5
    }
}
