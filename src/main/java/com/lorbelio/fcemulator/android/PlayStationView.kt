/*
 * Draws the latest emulator frame and an optional in-game menu in a virtual coordinate space whose
 * shorter side is 1080 units, scaled to fit the real view. Frames arrive through submitFrame,
 * possibly from another thread, and are copied into a shared pixel buffer guarded by frameLock.
 * onDraw and historyThumbnailPng read that buffer under the same lock. The menu rows come from
 * menuItems, whose row count and order depend on whether a disc item is set, and setMenu keeps the
 * selection within that count.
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

class PlayStationView(
    context: Context,
    private val game: Game,
    private val listener: MenuActionListener,
) : View(context) {
    fun interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    private val appContext = context.applicationContext
    private val consoleName = "PlayStation"

    companion object {
        /**
         * Row count without the disc item; menuCount adds one when a disc item is set.
         */
        const val BASE_MENU_COUNT = 6

        @JvmStatic
        @JvmOverloads
        fun menuItems(
            english: Boolean,
            discItem: Array<String>?,
            withoutOpening: Boolean = false,
        ): Array<Array<String>> {
            val items = if (english) arrayOf(
                arrayOf("Save", "Save progress and continue"),
                arrayOf("Load", "Load the latest local save"),
                arrayOf("Save and Exit", "Save and return to the library"),
                arrayOf("Exit without Saving", "Keep the memory card only"),
                arrayOf("Resume", "Close the menu"),
            ) else arrayOf(
                arrayOf("保存存档", "保存当前进度并继续"),
                arrayOf("加载存档", "加载本机最近存档"),
                arrayOf("保存并退出", "保存后返回游戏库"),
                arrayOf("不保存退出", "只保留记忆卡存档"),
                arrayOf("继续游戏", "关闭菜单"),
            )
            // In compatibility startup only the Load row's text changes; the row keeps its
            // position.
            if (withoutOpening) {
                items[1] = if (english) arrayOf(
                    "Load local checkpoint",
                    "Compatibility checkpoint on this device; history unavailable",
                ) else arrayOf(
                    "载入本机即时存档",
                    "兼容模式本机存档；暂不支持历史记录",
                )
            }
            val startupItem = if (english) arrayOf(
                "Startup method",
                "Normal or compatibility startup; changing restarts the game",
            ) else arrayOf("启动方式", "正常或兼容启动；更改后重新启动游戏")
            // Without a disc item this yields 6 rows with Resume last at index 5. With one, the
            // disc row sits at index 4, startup at 5 and Resume at 6, so Exit without Saving stays
            // at index 3 in both layouts.
            return if (discItem == null) arrayOf(items[0], items[1], items[2], items[3], startupItem, items[4]) else
                arrayOf(items[0], items[1], items[2], items[3], discItem, startupItem, items[4])
        }
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameLock = Any()
    /**
     * Holds up to 768x576 pixels, the largest frame submitFrame accepts; smaller frames use only
     * its top-left region.
     */
    private val frame = Bitmap.createBitmap(
        768,
        576,
        Bitmap.Config.ARGB_8888,
    )
    /**
     * The latest frame, packed row after row with a stride equal to frameWidth; read and written
     * only under frameLock.
     */
    private val pending = IntArray(768 * 576)

    private var frameWidth = 0
    private var frameHeight = 0
    private val sourceRect = Rect()
    private val targetRect = RectF()
    /**
     * Every frame is stretched to 4:3 on screen whatever its own pixel size, so 320x240 and
     * 640x480 fill the same area.
     */
    private val pictureAspectRatio = 4f / 3f
    private var virtualWidth = 1920f
    private var virtualHeight = 1080f

    private var menuVisible = false
    private var menuSelection = 0
    private var withoutOpening = false
    private var discItem: Array<String>? = null

    fun hasDiscItem(): Boolean = discItem != null
    fun menuCount(): Int = BASE_MENU_COUNT + if (discItem == null) 0 else 1

    private var metrics: String =
        t("等待首帧遥测…", "Waiting for first-frame telemetry…")

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) +
            " $consoleName" +
            t(" 游戏画面", " game screen")
    }

    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val pixels: IntArray
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            // Returns null until the first valid frame has arrived.
            if (width <= 0 || height <= 0) return null
            pixels = IntArray(width * height)
            System.arraycopy(pending, 0, pixels, 0, pixels.size)
        }
        // Encoding runs outside the lock on the private copy, so it does not hold up incoming
        // frames.
        return SaveHistoryThumbnail.png(pixels, width, height)
    }

    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        // Drops frames that are larger than the buffer or have too few pixels for the stated size,
        // leaving the previous frame on screen.
        if (width <= 0 || width > 768 ||
            height <= 0 || height > 576 ||
            pixels == null || pixels.size < width * height
        ) return
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        // Schedules a redraw for the next animation tick and can be called off the UI thread.
        postInvalidateOnAnimation()
    }

    fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
        // Locale.US keeps the decimal point as a dot; memory is given in bytes, so 52428800 shows
        // as 50.0 MiB.
        metrics = String.format(
            Locale.US,
            t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
                "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"),
            fps,
            underruns,
            missed,
            memory / (1024.0 * 1024.0),
        )
    }

    fun setBootWithoutOpening(value: Boolean) {
        withoutOpening = value
        postInvalidate()
    }

    fun setDiscItem(value: Array<String>?) {
        discItem = value
        postInvalidate()
    }

    fun setMenu(visible: Boolean, selection: Int) {
        menuVisible = visible
        // Clamps to 0..5 without a disc item and to 0..6 with one. invalidate here expects the UI
        // thread, unlike the setters above, which post their redraw.
        menuSelection = selection.coerceIn(0, menuCount() - 1)
        invalidate()
    }

    // The shorter side is always 1080 virtual units; the longer side follows the view.
    private fun syncVirtualSize() {
        if (width <= 0 || height <= 0) return
        virtualWidth = if (width >= height) {
            // A 1600x900 landscape view gives 1920x1080 units; a 900x1600 portrait view gives
            // 1080x1920.
            width * 1080f / height
        } else {
            1080f
        }
        virtualHeight = if (width < height) {
            height * 1080f / width
        } else {
            1080f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncVirtualSize()
        // The virtual size already has the view's aspect, so both ratios match and the translation
        // is close to zero; for a 1600x900 view the scale is 1600/1920, about 0.833.
        val scale = min(width / virtualWidth, height / virtualHeight)
        canvas.save()
        canvas.translate(
            (width - virtualWidth * scale) * 0.5f,
            (height - virtualHeight * scale) * 0.5f,
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)

        val width: Int
        val height: Int
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width > 0 && height > 0) {
                // Copies the packed buffer into the bitmap's top-left corner under the lock, so a
                // frame arriving during the copy cannot tear it.
                frame.setPixels(pending, 0, width, 0, 0, width, height)
            }
        }
        if (width > 0 && height > 0) {
            // The largest 4:3 box that fits: in 1920x1080 it is 1440x1080 starting at x=240, and
            // in 1080x1920 it is 1080x810, centred vertically.
            val displayedHeight = min(
                virtualWidth / pictureAspectRatio,
                virtualHeight,
            )
            val displayedWidth = displayedHeight * pictureAspectRatio
            val centerX = virtualWidth * 0.5f
            val centerY = virtualHeight * 0.5f
            sourceRect.set(0, 0, width, height)
            targetRect.set(
                centerX - displayedWidth / 2f,
                centerY - displayedHeight / 2f,
                centerX + displayedWidth / 2f,
                centerY + displayedHeight / 2f,
            )
            // Nearest-neighbour scaling keeps pixel edges sharp instead of blurring them.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, sourceRect, targetRect, paint)
        }
        if (menuVisible) drawMenu(canvas)
        canvas.restore()
    }

    private fun drawMenu(canvas: Canvas) {
        val items = menuItems(
            AppLanguage.englishSource(appContext),
            discItem,
            withoutOpening,
        )
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, virtualWidth, virtualHeight, paint)
        // In 1920x1080 the panel is 1060x850 units, with its top at 115 and its bottom at 965.
        val menuWidth = min(1060f, virtualWidth - 40f)
        val menuHeight = min(850f, virtualHeight - 40f)
        val left = (virtualWidth - menuWidth) * 0.5f
        val right = left + menuWidth
        val top = (virtualHeight - menuHeight) * 0.5f
        val bottom = top + menuHeight
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, paint)
        text(
            canvas,
            consoleName + t(" 游戏菜单", " Game Menu"),
            left + 55f,
            top + 90f,
            38f,
            true,
            Color.WHITE,
        )
        items.forEachIndexed { index, item ->
            val rowHeight = if (items.size > BASE_MENU_COUNT) 96f else 112f
            val rowTop = top + 165 + index * rowHeight
            paint.color = if (index == menuSelection) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54)
            canvas.drawRoundRect(
                left + 55f,
                rowTop,
                right - 55f,
                rowTop + rowHeight - 16f,
                14f,
                14f,
                paint,
            )
            // Row 3, Exit without Saving, is tinted red in both menu layouts.
            text(
                canvas,
                AppLanguage.rendered(appContext, item[0]),
                left + 90f,
                rowTop + (rowHeight - 16f) * 0.44f,
                26f,
                true,
                if (index == 3) Color.rgb(255, 145, 135) else Color.WHITE,
            )
            text(
                canvas,
                AppLanguage.rendered(appContext, item[1]),
                left + 90f,
                rowTop + (rowHeight - 16f) * 0.77f,
                17f,
                false,
                Color.rgb(185, 191, 194),
            )
        }
        text(
            canvas,
            t("手柄：L1 菜单 · R1 START · L2/R2 为 L1/R1 · 按下摇杆为 L2/R2 · 下✕ 右○ 左□ 上△ · SELECT 键 SELECT",
                "Pad: L1 menu · R1 START · L2/R2 are L1/R1 · stick clicks L2/R2 · bottom ✕ right ○ left □ top △ · SELECT is Select"),
            left + 55f,
            top + 130f,
            17f,
            false,
            Color.rgb(185, 191, 194),
        )
        // The metrics line sits 45 units below the panel, for example at y=1010 in a space 1080
        // units tall.
        text(
            canvas,
            metrics,
            left + 55f,
            bottom + 45f,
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
        sizeSp: Float,
        bold: Boolean,
        color: Int,
    ) {
        paint.color = color
        // The size is in virtual units, because onDraw has already scaled the canvas.
        paint.textSize = sizeSp
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(value, x, y, paint)
    }

    private fun t(chinese: String, english: String, vararg values: Any?) =
        AppLanguage.text(appContext, chinese, english, *values)

}
