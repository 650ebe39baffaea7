/*
 * Shows emulator frames scaled into a centred 4:3 picture, draws a light-gun crosshair over it,
 * and can draw a modal game menu on top. Frames arrive through submitFrame, which copies them into
 * a shared buffer under frameLock. onDraw copies that buffer into a bitmap under the same lock and
 * draws it on a virtual canvas that is 1080 units on its shorter side. Menu state is pushed in by
 * setters, and the menu rows are rebuilt from menuItems on every draw. setMenu clamps the
 * selection against menuCount, so setDiscItem must be called first if the selection is to survive.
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

/** Sega Saturn game view with a compact in-game menu. */
class SaturnView(context: Context, private val game: Game, private val listener: MenuActionListener) :
    View(context) {
    interface MenuActionListener { fun onMenuAction(action: Int) }
    private val appContext = context.applicationContext
    /**
     * Picks the Chinese or English string through AppLanguage using the application context, and
     * forwards any format arguments.
     */
    private fun t(chinese: String, english: String, vararg arguments: Any): String =
        AppLanguage.text(appContext, chinese, english, *arguments)

    companion object {
        // These action values are also row indices: menuItems always puts Save, Load, Save and
        // Exit, and Exit at rows 0 to 3, and drawMenu colours row EXIT red.
        const val SAVE = 0
        const val LOAD = 1
        const val SAVE_AND_EXIT = 2
        const val EXIT = 3
        // This is the four action rows plus the controller row and Resume; a disc row makes the
        // count seven.
        const val BASE_MENU_COUNT = 6

        @JvmStatic
        fun menuItems(
            english: Boolean,
            discItem: Array<String>?,
            controller: SaturnGamepad.Controller,
        ): Array<Array<String>> {
            val items = if (english) arrayOf(
                arrayOf("Save", "Save progress and continue"),
                arrayOf("Load", "Load the latest local save"),
                arrayOf("Save and Exit", "Save and return to the library"),
                arrayOf("Exit without Saving", "Keep the backup RAM only"),
                arrayOf("Resume", "Close the menu"),
            ) else arrayOf(
                arrayOf("保存存档", "保存当前进度并继续"),
                arrayOf("加载存档", "加载本机最近存档"),
                arrayOf("保存并退出", "保存后返回游戏库"),
                arrayOf("不保存退出", "只保留备份 RAM 存档"),
                arrayOf("继续游戏", "关闭菜单"),
            )
            val controllerRow = if (english) {
                arrayOf(
                    "Controller: ${controller.label(true)}",
                    "Switch to ${controller.next().label(true)} in both ports",
                )
            } else {
                arrayOf("手柄：" + controller.label(false), "两个端口都换成" + controller.next().label(false))
            }
            // Without a disc row the menu has six rows with the controller at index 4. With a disc
            // row it has seven: disc at 4, controller at 5 and Resume at 6.
            discItem ?: return arrayOf(items[0], items[1], items[2], items[3], controllerRow, items[4])
            return arrayOf(items[0], items[1], items[2], items[3], discItem, controllerRow, items[4])
        }

        @JvmStatic
        fun controllerIndex(hasDiscItem: Boolean): Int = if (hasDiscItem) BASE_MENU_COUNT - 1 else BASE_MENU_COUNT - 2
    }
    private val consoleName = "Sega Saturn"
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameLock = Any()
    /**
     * The bitmap is sized to the largest frame submitFrame accepts. A smaller frame fills only its
     * top-left corner, and frameSource selects that corner.
     */
    private val frame = Bitmap.createBitmap(704, 512, Bitmap.Config.ARGB_8888)
    /**
     * Holds the latest frame packed at a row stride of frameWidth, not 704. It is written and read
     * only under frameLock.
     */
    private val pending = IntArray(704 * 512)
    private val frameSource = Rect()
    private val frameTarget = RectF()

    /** Saturn display aspect ratio. */
    private val pictureAspectRatio = 4f / 3f
    /**
     * -1 means no crosshair. Otherwise the low 16 bits hold X and the high 16 bits hold Y, each as
     * a fraction of 65536 of the picture.
     */
    @Volatile private var gunCrosshair = -1

    /** Optional disc menu row as [title, detail]. */
    private var discItem: Array<String>? = null
    /**
     * These are virtual canvas units recomputed by syncCanvas on each draw; the defaults apply
     * only before the view has a size.
     */
    private var canvasWidth = 1920f
    private var canvasHeight = 1080f
    /**
     * These stay 0 until the first valid frame arrives, and they are guarded by frameLock together
     * with pending.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var menuVisible = false
    private var menuSelection = 0
    private var controller = SaturnGamepad.Controller.PAD
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")

    init {
        setBackgroundColor(Color.BLACK)
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) + " " + consoleName +
                t(" 游戏画面", " game screen")
    }

    fun setGunCrosshair(packed: Int) {
        gunCrosshair = packed
    }

    /** 中心矩形（保持画面纵横比），光枪坐标不能假设画面占满 View。 */
    fun pictureBounds(): RectF {
        // For a 1000×600 view, the width is min(1000, 800) = 800 and the height is 600, giving
        // 100,0–900,600. The result is in view pixels and matches where onDraw places the frame,
        // because the virtual canvas keeps the view's aspect ratio.
        val pictureWidth = minOf(width.toFloat(), height * pictureAspectRatio)
        val pictureHeight = pictureWidth / pictureAspectRatio
        return RectF(
            (width - pictureWidth) / 2f,
            (height - pictureHeight) / 2f,
            (width + pictureWidth) / 2f,
            (height + pictureHeight) / 2f,
        )
    }

    /** 返回最新帧的 PNG 快照；无有效帧时返回 null。 */
    fun historyThumbnailPng(): ByteArray? {
        val width: Int
        val height: Int
        val pixels: IntArray
        // The size is read and the pixels are copied under the lock, so a concurrent submitFrame
        // cannot change the frame halfway through. PNG encoding then runs outside the lock.
        synchronized(frameLock) {
            width = frameWidth
            height = frameHeight
            if (width <= 0 || height <= 0) return null
            pixels = IntArray(width * height)
            System.arraycopy(pending, 0, pixels, 0, pixels.size)
        }
        return SaveHistoryThumbnail.png(pixels, width, height)
    }

    fun submitFrame(pixels: IntArray?, width: Int, height: Int) {
        // Empty frames and frames larger than the 704×512 buffers are dropped silently, and the
        // previous frame stays on screen.
        if (width <= 0 || width > 704 || height <= 0 || height > 512) return
        // A longer array is accepted; only its first width*height values are copied.
        if (pixels == null || pixels.size < width * height) return
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, width * height)
            frameWidth = width
            frameHeight = height
        }
        // Unlike invalidate, this can be called from a thread other than the UI thread.
        postInvalidateOnAnimation()
    }

    fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
        // Locale.US keeps '.' as the decimal separator. Memory is given in bytes, so 3,145,728 is
        // shown as 3.0 MiB. Nothing is invalidated here, so the text appears on the next redraw.
        metrics = String.format(
            Locale.US,
            t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB", "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"),
            fps,
            underruns,
            missed,
            memory / 1_048_576.0,
        )
    }

    fun setController(value: SaturnGamepad.Controller) {
        controller = value
        postInvalidate()
    }

    /** discItem=[title,detail]；为 null 时菜单不显示盘片项。 */
    fun setDiscItem(value: Array<String>?) {
        discItem = value
        postInvalidate()
    }

    /** 菜单是否包含盘片项。 */
    fun hasDiscItem(): Boolean = discItem != null

    fun menuCount(): Int = BASE_MENU_COUNT + if (discItem == null) 0 else 1

    fun setMenu(visible: Boolean, selection: Int) {
        menuVisible = visible
        // For example, a selection of 6 with no disc row (six rows) is clamped to 5.
        menuSelection = selection.coerceIn(0, menuCount() - 1)
        invalidate()
    }

    /** 横屏按高度 1080 基准，竖屏按宽度 1080 基准。 */
    private fun syncCanvas() {
        val surfaceWidth = width
        val surfaceHeight = height
        if (surfaceWidth <= 0 || surfaceHeight <= 0) return
        // A 1280×720 view gives a 1920×1080 canvas, and a 1080×2400 portrait view gives 1080×2400.
        // The canvas always keeps the view's aspect ratio.
        canvasWidth = if (surfaceWidth >= surfaceHeight) 1080f * surfaceWidth / surfaceHeight else 1080f
        canvasHeight = if (surfaceWidth < surfaceHeight) 1080f * surfaceHeight / surfaceWidth else 1080f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // Because the canvas keeps the view's aspect ratio, both ratios are nearly equal and the
        // centring offsets below only absorb rounding.
        val scale = minOf(width / canvasWidth, height / canvasHeight)
        canvas.save()
        canvas.translate((width - canvasWidth * scale) * 0.5f, (height - canvasHeight * scale) * 0.5f)
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)

        val safeWidth: Int
        val safeHeight: Int
        synchronized(frameLock) {
            safeWidth = frameWidth
            safeHeight = frameHeight
            if (safeWidth > 0 && safeHeight > 0) {
                // The copy into the bitmap uses stride safeWidth to match the packed layout of
                // pending. It happens under the lock so it cannot interleave with submitFrame.
                frame.setPixels(pending, 0, safeWidth, 0, 0, safeWidth, safeHeight)
            }
        }
        if (safeWidth > 0 && safeHeight > 0) {
            // On a 1920×1080 canvas, baseHeight = min(1440, 1080) = 1080, giving a 1440-wide
            // picture with left = 240. On 1080×2400, baseHeight is 810 and top is 795.
            val baseHeight = minOf(canvasWidth / pictureAspectRatio, canvasHeight)
            val targetWidth = baseHeight * pictureAspectRatio
            val targetHeight = baseHeight
            val left = (canvasWidth - targetWidth) * 0.5f
            val top = (canvasHeight - targetHeight) * 0.5f
            frameSource.set(0, 0, safeWidth, safeHeight)
            frameTarget.set(left, top, left + targetWidth, top + targetHeight)
            // Turning off filtering gives nearest-neighbour scaling of the frame.
            paint.isFilterBitmap = false
            canvas.drawBitmap(frame, frameSource, frameTarget, paint)

            // The volatile field is read once, so X and Y come from the same packed value.
            val packedGun = gunCrosshair
            if (controller == SaturnGamepad.Controller.GUN && packedGun != -1 && !menuVisible) {
                // For a packed value of 0x80004000, X is 0x4000/65536 = 0.25 of the picture width
                // and Y is 0x8000/65536 = 0.5 of its height.
                val guideX = frameTarget.left + (packedGun and 0xffff) / 65536f * frameTarget.width()
                val guideY = frameTarget.top + (packedGun ushr 16) / 65536f * frameTarget.height()
                paint.color = Color.YELLOW
                paint.strokeWidth = 3f
                val extent = 12f
                canvas.drawLine(guideX - extent, guideY, guideX + extent, guideY, paint)
                canvas.drawLine(guideX, guideY - extent, guideX, guideY + extent, paint)
            }
        }

        if (menuVisible) drawMenu(canvas)
        canvas.restore()
    }


    private fun drawMenu(canvas: Canvas) {
        val values = menuItems(AppLanguage.englishSource(appContext), discItem, controller)
        // 手柄行用当前语言的模板和渲染后的手柄名重新生成
        val idx = controllerIndex(discItem != null)
        // Overwrites the controller row from menuItems with one built from the current-language
        // template and the English labels passed through AppLanguage.rendered.
        values[idx] = arrayOf(
            t("手柄：{0}", "Controller: {0}", AppLanguage.rendered(appContext, controller.label(true))),
            t("两个端口都换成{0}", "Switch to {0} in both ports",
                AppLanguage.rendered(appContext, controller.next().label(true))),
        )
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        // The panel is at most 1060×850 and keeps at least a 20-unit margin on each side of the
        // canvas.
        val width = minOf(1060f, canvasWidth - 40f)
        val height = minOf(850f, canvasHeight - 40f)
        val left = (canvasWidth - width) / 2f
        val top = (canvasHeight - height) / 2f
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(left, top, left + width, top + height, 28f, 28f, paint)
        text(canvas, consoleName + t(" 游戏菜单", " Game Menu"), left + 55, top + 90, 38f, true, Color.WHITE)
        // Six rows of 112 and seven rows of 96 both total 672 units, so the row list ends at the
        // same height either way.
        val rowHeight = if (values.size > BASE_MENU_COUNT) 96f else 112f
        val y0 = top + 165
        for ((index, value) in values.withIndex()) {
            // Each row box is rowHeight − 16 tall, leaving a 16-unit gap; the title baseline sits
            // at 44% of the box and the detail baseline at 77%.
            val rectTop = y0 + index * rowHeight
            paint.color = if (index == menuSelection) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54)
            canvas.drawRoundRect(left + 55, rectTop, left + width - 55, rectTop + rowHeight - 16, 14f, 14f, paint)
            text(canvas, AppLanguage.rendered(appContext, value[0]), left + 90, rectTop + (rowHeight - 16) * 0.44f, 26f, true, if (index == EXIT) Color.rgb(255, 145, 135) else Color.WHITE)
            text(canvas, AppLanguage.rendered(appContext, value[1]), left + 90, rectTop + (rowHeight - 16) * 0.77f, 17f, false, Color.rgb(185, 191, 194))
        }
        text(
            canvas,
            t("手柄：L1 菜单 · R1 START · 左 X/下 A/右 B 为 A/B/C · 上 Y 为 X · 按下左/右摇杆为 Y/Z · L2/R2 为 L/R",
                "Pad: L1 menu · R1 START · left X/bottom A/right B are A/B/C · top Y is X · stick clicks Y/Z · L2/R2 are L/R"),
            left + 55,
            top + 130,
            17f,
            false,
            Color.rgb(185, 191, 194),
        )
        // The metrics line is drawn 45 units below the panel, outside its rounded rectangle.
        text(canvas, metrics, left + 55, top + height + 45, 17f, false, Color.rgb(160, 166, 170))
    }

    /**
     * This mutates the shared paint, so shape drawing after it must set the colour again, as
     * drawMenu does.
     */
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean, color: Int) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        canvas.drawText(value, x, y, paint)
    }

}
