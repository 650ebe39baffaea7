/*
 * Displays emulated handheld frames and an in-game pause menu on a letterboxed virtual canvas
 * whose short side is 1080 units. A producer calls submitFrame, which copies pixels into a shared
 * buffer under frameLock and schedules a redraw. onDraw copies that buffer into a fixed 160x144
 * bitmap under the same lock and scales it up without filtering. setMenu and setMetrics change
 * what the overlay shows, and historyThumbnailPng snapshots the latest frame for PNG encoding.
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

class GameBoyView(
    context: Context,
    private val game: Game,
    system: Int,
    private val listener: MenuActionListener,
) : View(context) {
    fun interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    private val appContext = context.applicationContext
    private val consoleName = GameBoyHardware.displayName(system)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    /**
     * Guards pending, frameWidth and frameHeight, which submitFrame writes and onDraw and
     * historyThumbnailPng read, possibly from different threads.
     */
    private val frameLock = Any()
    /**
     * Sized for the largest accepted frame; smaller frames fill only its top-left corner, which
     * frameSource selects when drawing.
     */
    private val frame = Bitmap.createBitmap(160, 144, Bitmap.Config.ARGB_8888)
    private val pending = IntArray(160 * 144)
    private val frameSource = Rect()
    private val frameTarget = RectF()
    private val pictureAspectRatio = 160f / 144f
    /**
     * Zero until the first valid frame arrives; onDraw and historyThumbnailPng treat zero as no
     * picture yet.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
    private var menuVisible = false
    private var menuSelection = 0
    /**
     * Virtual drawing size in units; these defaults hold only until syncCanvas sees a view with a
     * nonzero size.
     */
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) + " " +
            consoleName + t(" 游戏画面", " game screen")
    }

    /**
     * Returns null before any frame has been submitted; otherwise copies exactly width*height
     * pixels of the current frame, so the encoder sees a consistent snapshot.
     */
    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val snapshot: IntArray
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            snapshot = IntArray(width * height)
            System.arraycopy(pending, 0, snapshot, 0, snapshot.size)
        }
        // Encode outside the lock so frame submission is not blocked.
        return SaveHistoryThumbnail.png(snapshot, width, height)
    }

    /**
     * Empty frames, frames larger than 160x144 and frames with too few pixels are dropped, so the
     * previous frame stays on screen. Copying into pending lets the caller reuse its array right
     * away.
     */
    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        if (width <= 0 || width > 160 || height <= 0 || height > 144 ||
            pixels == null || pixels.size < width * height
        ) return
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        postInvalidateOnAnimation()
    }

    /**
     * Only stores the text, and drawMenu is its only reader, so it appears on the next redraw
     * while the menu is open. Locale.US keeps a dot as the decimal separator, and memory goes from
     * bytes to MiB, e.g. 52428800 becomes 50.0.
     */
    fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
        metrics = String.format(
            Locale.US,
            t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
                "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"),
            fps,
            underruns,
            missed,
            memory / 1_048_576.0,
        )
    }

    fun setMenu(visible: Boolean, selection: Int) {
        menuVisible = visible
        // Clamps to a valid row, so 7 becomes 4 and -1 becomes 0.
        menuSelection = selection.coerceIn(0, MENU_COUNT - 1)
        invalidate()
    }

    /**
     * Keeps the short side at 1080 units and stretches the long side to the view's aspect ratio; a
     * 1920x1200 view gives a 1728x1080 canvas.
     */
    private fun syncCanvas() {
        if (width > 0 && height > 0) {
            canvasWidth = if (width >= height) 1080f * width / height else 1080f
            canvasHeight = if (width < height) 1080f * height / width else 1080f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // Uniform scale that fits the virtual canvas into the view; the translate centers any
        // leftover space.
        val scale = min(width / canvasWidth, height / canvasHeight)
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) * 0.5f,
            (height - canvasHeight * scale) * 0.5f,
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        val frameWidth: Int
        val frameHeight: Int
        // setPixels runs under the lock so a concurrent submitFrame cannot change the buffer or
        // size mid-copy; the sizes are copied into locals for use after the lock.
        synchronized(frameLock) {
            frameWidth = this.frameWidth
            frameHeight = this.frameHeight
            if (frameWidth > 0 && frameHeight > 0) {
                frame.setPixels(pending, 0, frameWidth, 0, 0, frameWidth, frameHeight)
            }
        }
        if (frameWidth > 0 && frameHeight > 0) {
            // Fits the largest 160:144 rectangle into the canvas: on a 1728x1080 canvas the height
            // limit wins, giving a 1200x1080 picture centered horizontally.
            val drawHeight = min(canvasWidth / pictureAspectRatio, canvasHeight)
            val drawWidth = drawHeight * pictureAspectRatio
            val cx = canvasWidth / 2f
            val cy = canvasHeight / 2f
            frameSource.set(0, 0, frameWidth, frameHeight)
            frameTarget.set(cx - drawWidth / 2f, cy - drawHeight / 2f,
                cx + drawWidth / 2f, cy + drawHeight / 2f)
            // Nearest-neighbor scaling keeps pixel edges sharp; it is set on every draw because
            // the shared paint is also used for fills and text.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)
        }
        if (menuVisible) drawMenu(canvas)
        canvas.restore()
    }

    private fun drawMenu(canvas: Canvas) {
        val options = if (AppLanguage.englishSource(appContext)) {
            arrayOf(
                arrayOf("Save", "Save progress and continue"),
                arrayOf("Load", "Load the latest local save"),
                arrayOf("Save and Exit", "Save and return to the library"),
                arrayOf("Exit without Saving", "Keep the battery save only"),
                arrayOf("Resume", "Close the menu"),
            )
        } else {
            arrayOf(
                arrayOf("保存存档", "保存当前进度并继续"),
                arrayOf("加载存档", "加载本机最近存档"),
                arrayOf("保存并退出", "保存后返回游戏库"),
                arrayOf("不保存退出", "只保留电池存档"),
                arrayOf("继续游戏", "关闭菜单"),
            )
        }
        // Dims the whole canvas behind the menu panel.
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        // The 40-unit margin keeps the panel inside small canvases; on a 1080-tall canvas the
        // panel is 850 tall with its top at 115.
        val panelWidth = min(1060f, canvasWidth - 40f)
        val panelHeight = min(850f, canvasHeight - 40f)
        val left = (canvasWidth - panelWidth) * 0.5f
        val right = left + panelWidth
        val top = (canvasHeight - panelHeight) * 0.5f
        val bottom = top + panelHeight
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, paint)
        text(canvas, consoleName + t(" 游戏菜单", " Game Menu"), left + 55, top + 90,
            38f, true, Color.WHITE)
        options.forEachIndexed { index, option ->
            val y = top + 175 + index * 128
            paint.color = if (index == menuSelection) Color.rgb(45, 116, 82)
            else Color.rgb(48, 51, 54)
            canvas.drawRoundRect(left + 55, y.toFloat(), right - 55, y + 108f,
                14f, 14f, paint)
            text(canvas, AppLanguage.rendered(appContext, option[0]),
                left + 90, y + 48, 26f, true,
                if (index == 3) Color.rgb(255, 145, 135) else Color.WHITE)
            text(canvas, AppLanguage.rendered(appContext, option[1]),
                left + 90, y + 82, 17f, false, Color.rgb(185, 191, 194))
        }
        // Drawn 45 units below the panel, at 1010 on a 1080-tall canvas.
        text(canvas, metrics, left + 55, bottom + 45, 17f, false, Color.rgb(160, 166, 170))
    }

    /**
     * Overwrites color, size and typeface on the shared paint on every call, since each caller
     * relies on them being set here.
     */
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

    private fun t(chinese: String, english: String, vararg values: Any): String =
        AppLanguage.text(appContext, chinese, english, *values)

    companion object {
        // Matches the five rows drawMenu builds, and setMenu clamps selection to this range.
        const val MENU_COUNT = 5
    }
}
