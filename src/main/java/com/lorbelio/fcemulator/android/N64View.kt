/*
 * Shows emulator frames that another thread hands over as raw 4-byte-per-pixel buffers, with an
 * optional six-row pause menu drawn on top. submitFrame swaps the new buffer in under frameLock
 * and returns the buffer it held before, so the caller can refill it. onDraw copies the held
 * buffer into a reused Bitmap under the same lock, then fits it at the picture aspect ratio inside
 * a virtual canvas whose short side is 1080 units. historyThumbnailPng reads that same held
 * buffer. setMenu and setStickAsDpad change only what the overlay shows and trigger a redraw.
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
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.math.min

internal class N64View(
    context: Context,
    private val game: Game,
    private val listener: MenuActionListener
) : View(context) {
    private val appContext = context.applicationContext
    private val consoleName = "Nintendo 64"

    internal interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    /**
     * Guards pending, frameWidth, frameHeight and the aspect update, so a frame and its size
     * always change together.
     */
    private val frameLock = Any()
    /**
     * Newest accepted frame buffer. The view keeps it until a later submitFrame call returns it to
     * the producer.
     */
    private var pending: ByteBuffer = N64FrameBytes.allocate()
    /**
     * Reused across draws and rebuilt only when the frame size changes.
     */
    private var frame: Bitmap? = null
    private var frameWidth = 0
    private var frameHeight = 0
    private val frameSource = Rect()
    private val frameTarget = RectF()
    /**
     * Stays 4:3 until a finite, positive aspect arrives with a frame.
     */
    private var pictureAspectRatio = 4f / 3f
    private var menuVisible = false
    private var menuSelection = 0
    private var stickAsDpad = false
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
    /**
     * Virtual drawing size for all layout numbers. syncCanvas replaces these defaults once the
     * view has a size.
     */
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) + " " + consoleName + t(" 游戏画面", " game screen")
    }

    /**
     * Returns null until a frame has been accepted. Only the byte copy runs under the lock, so a
     * swap cannot happen mid-copy, while the ARGB conversion and PNG encoding run outside it.
     */
    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val rgba: ByteArray
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            rgba = N64FrameBytes.bytes(pending, width * height)
        }
        return SaveHistoryThumbnail.png(N64FrameBytes.argb(rgba, width * height), width, height)
    }

    /**
     * Invalid input (empty size, too many pixels, a non-direct buffer, or too little capacity)
     * returns the same buffer, so the caller keeps it. For example, 640×480 needs at least
     * 1,228,800 bytes. On success the caller gets the previous buffer back.
     */
    fun submitFrame(pixels: ByteBuffer, width: Int, height: Int, aspect: Double): ByteBuffer {
        if (width <= 0 || height <= 0 || width.toLong() * height > 1045506L
            || !pixels.isDirect || pixels.capacity() < width * height * 4) return pixels
        val recycled: ByteBuffer
        synchronized(frameLock) {
            recycled = pending
            pending = pixels
            frameWidth = width; frameHeight = height
            // NaN, infinite, zero or negative aspects leave the last good ratio in place.
            if (!aspect.isInfinite() && !aspect.isNaN() && aspect > 0) pictureAspectRatio = aspect.toFloat()
        }
        // Posts the redraw rather than drawing, so it can be called from the producer thread.
        postInvalidateOnAnimation()
        return recycled
    }

    /**
     * Memory arrives in bytes and is shown in MiB, so 52,428,800 shows as 50.0. Locale.US keeps
     * the decimal point a dot. Nothing is invalidated, so the text appears on the next redraw.
     */
    fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
        metrics = String.format(Locale.US, t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB", "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"), fps, underruns, missed, memory / (1024.0 * 1024.0))
    }
    fun setStickAsDpad(on: Boolean) { stickAsDpad = on; invalidate() }
    /**
     * Out-of-range selections are clamped, so 9 becomes 5 and -1 becomes 0.
     */
    fun setMenu(visible: Boolean, selection: Int) { menuVisible = visible; menuSelection = selection.coerceIn(0, MENU_COUNT - 1); invalidate() }

    /**
     * Makes the short side 1080 and keeps the view's proportions. A 1920×1200 view gives
     * 1728×1080. A zero-sized view keeps the previous values.
     */
    private fun syncCanvas() { val w = width; val h = height; if (w > 0 && h > 0) { canvasWidth = if (w >= h) 1080f * w / h else 1080f; canvasHeight = if (w < h) 1080f * h / w else 1080f } }
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas); syncCanvas()
        // Because syncCanvas matches the view's proportions, the centring offsets below are
        // normally close to zero.
        val scale = minOf(width / canvasWidth, height / canvasHeight)
        canvas.save(); canvas.translate((width - canvasWidth * scale) * .5f, (height - canvasHeight * scale) * .5f); canvas.scale(scale, scale); canvas.drawColor(Color.BLACK)
        // These shadow View.width and View.height and hold the frame size from here on.
        val width: Int
        val height: Int
        synchronized(frameLock) {
            width = frameWidth; height = frameHeight
            if (width > 0 && height > 0) {
                val current = frame
                if (current == null || current.width != width || current.height != height) frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                (pending as Buffer).position(0)
                frame!!.copyPixelsFromBuffer(pending)
            }
        }
        if (width > 0 && height > 0) {
            // Fills the largest box with the picture aspect that fits. On a 1920×1080 canvas at
            // 4:3 this gives 1440×1080, with 240-unit bars on each side.
            val displayHeight = minOf(canvasWidth / pictureAspectRatio, canvasHeight); val displayWidth = displayHeight * pictureAspectRatio
            val centerX = canvasWidth / 2f; val centerY = canvasHeight / 2f
            frameSource.set(0, 0, width, height); frameTarget.set(centerX - displayWidth / 2f, centerY - displayHeight / 2f, centerX + displayWidth / 2f, centerY + displayHeight / 2f)
            paint.isFilterBitmap = true; canvas.drawBitmap(frame!!, frameSource, frameTarget, paint)
        }
        // The menu uses the same scaled space, and restore pairs with the save above.
        if (menuVisible) drawMenu(canvas); canvas.restore()
    }

    private fun drawMenu(canvas: Canvas) {
        // Each row is a title and a subtitle, and the row index is the selection index. The stick
        // row shows the current stickAsDpad state.
        val labels = if (AppLanguage.englishSource(appContext)) arrayOf(
            arrayOf("Save", "Save progress and continue"), arrayOf("Load", "Load the latest local save"),
            arrayOf("Save and Exit", "Save and return to the library"), arrayOf("Exit without Saving", "Keep the battery save only"),
            arrayOf("Stick as D-pad: " + (if (stickAsDpad) "On" else "Off"), "For games that read only the D-pad (this game)"), arrayOf("Resume", "Close the menu")
        ) else arrayOf(
            arrayOf("保存存档", "保存当前进度并继续"), arrayOf("加载存档", "加载本机最近存档"),
            arrayOf("保存并退出", "保存后返回游戏库"), arrayOf("不保存退出", "只保留电池存档"),
            arrayOf("摇杆当十字键：" + (if (stickAsDpad) "开" else "关"), "只认十字键的游戏使用（仅本游戏）"), arrayOf("继续游戏", "关闭菜单")
        )
        // Dims the whole canvas behind the panel.
        paint.color = Color.argb(215, 0, 0, 0); canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        // The panel is at most 1060×850 and keeps a 20-unit margin on smaller canvases.
        val menuWidth = min(1060f, canvasWidth - 40f); val menuHeight = min(850f, canvasHeight - 40f); val left = (canvasWidth - menuWidth) / 2f; val right = left + menuWidth; val top = (canvasHeight - menuHeight) / 2f; val bottom = top + menuHeight
        paint.color = Color.rgb(25, 27, 29); canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, paint)
        text(canvas, consoleName + t(" 游戏菜单", " Game Menu"), left + 55f, top + 90f, 38f, true, Color.WHITE)
        // Rows start 160 below the panel top and sit 110 apart. The sixth row ends at top+806,
        // inside the 850-unit panel. The selected row is green, and row 3's title is tinted red.
        for (i in labels.indices) { val rowTop = top + 160f + i * 110f; paint.color = if (i == menuSelection) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54); canvas.drawRoundRect(left + 55f, rowTop, right - 55f, rowTop + 96f, 14f, 14f, paint); text(canvas, AppLanguage.rendered(appContext, labels[i][0]), left + 90f, rowTop + 42f, 26f, true, if (i == 3) Color.rgb(255, 145, 135) else Color.WHITE); text(canvas, AppLanguage.rendered(appContext, labels[i][1]), left + 90f, rowTop + 74f, 17f, false, Color.rgb(185, 191, 194)) }
        // Drawn 45 units below the panel, on the dimmed backdrop.
        text(canvas, metrics, left + 55f, bottom + 45f, 17f, false, Color.rgb(160, 166, 170))
    }
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean, color: Int) { paint.color = color; paint.textSize = size; paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT; canvas.drawText(value, x, y, paint) }
    /**
     * Chooses between the Chinese and English strings through AppLanguage.
     */
    private fun t(chinese: String, english: String, vararg args: Any?): String = AppLanguage.text(appContext, chinese, english, *args)

    companion object {
        // Must equal the number of label rows in drawMenu, because setMenu clamps to it.
        const val MENU_COUNT = 6
    }
}
