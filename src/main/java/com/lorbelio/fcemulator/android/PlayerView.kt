/*
 * Renders an emulator frame, a game info card, a controller guide and an optional exit menu onto a
 * virtual canvas whose shorter side is 1080 units, then scales that canvas into the view. A caller
 * pushes frames through submitFrame, which copies pixels into pendingPixels under frameLock and
 * posts a redraw; drawFrame later copies them into the bitmap under the same lock. syncCanvas
 * recomputes the canvas size and the frame rectangle before every draw and before any
 * accessibility bounds conversion, and the card and guide positions derive from that rectangle.
 * setExitMenu sets the menu state, and an inner AccessibilityNodeProvider exposes each menu row as
 * a virtual button whose click passes the row index to ExitActionListener.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import java.util.Locale
import kotlin.jvm.JvmStatic
import kotlin.math.min

class PlayerView(
    context: Context,
    private val game: Game,
    private val exitActionListener: ExitActionListener
) : View(context) {
    /**
     * Receives a menu row index; rows are listed in the same order as the EXIT_* constants, so the
     * index equals one of them.
     */
    fun interface ExitActionListener { fun onExitAction(action: Int) }
    private val appContext = context.applicationContext
    /**
     * Read once at construction; a null cover makes drawGameCard paint a placeholder panel with an
     * NES or FDS label.
     */
    private val cover = GameLibrary.readCover(context, game)
    private val frame = Bitmap.createBitmap(256, 240, Bitmap.Config.ARGB_8888)
    /**
     * Staging buffer for the latest frame; submitFrame copies exactly 256 * 240 = 61440 ints, so
     * the array passed in must hold at least that many or arraycopy throws.
     */
    private val pendingPixels = IntArray(256 * 240)
    /**
     * Guards pendingPixels and hasFrame, which are written by submitFrame and read by drawFrame
     * and historyThumbnailPng.
     */
    private val frameLock = Any()
    /**
     * Shared by every draw helper, so each helper sets color, size and style before drawing and
     * switches style back to FILL after a stroke pass.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val frameSource = Rect(0, 0, 256, 240)
    private var hasFrame = false
    private var exitMenuVisible = false
    private var exitMenuSelection = 0
    /**
     * Starts at -1, which equals HOST_VIEW_ID (View.NO_ID), meaning no menu row holds
     * accessibility focus.
     */
    private var accessibilityFocusedID = -1
    private val accessibilityProvider = PlayerAccessibilityProvider()
    private var fdsStatus = ""
    private var runtimeMetrics: String
    private var canvasWidth = BASE_WIDTH
    private var canvasHeight = BASE_HEIGHT
    /**
     * Initial layout for the 1920x1080 canvas: scale = min(1920/256, 1080/240) = 4.5, giving a
     * 1152x1080 frame from x 384 to 1536.
     */
    private var frameTarget = aspectFit(256, 240,
        RectF(0f, 0f, BASE_WIDTH, BASE_HEIGHT))
    /**
     * Each entry is a label and description pair, chosen once at construction; non-FDS games use
     * only the first five.
     */
    private val exitActions = if (AppLanguage.englishSource(context)) {
        arrayOf(
            arrayOf("Save", "Save current progress and continue"),
            arrayOf("Load", "Restore the latest local save"),
            arrayOf("Save and Exit", "Save progress and return to the library"),
            arrayOf("Exit without Saving", "Discard this session and return"),
            arrayOf("Resume", "Close this menu"),
            arrayOf("Next Disk Side", "Cycle through FDS disk sides"),
            arrayOf("Insert / Eject Disk", "Toggle the current drive state"),
            arrayOf("Toggle Write Protect", "Protect or allow writes to this side")
        )
    } else {
        EXIT_ACTIONS_ZH
    }

    init {
        runtimeMetrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")
        setBackgroundColor(Color.BLACK)
        // A hardware layer lets the per-frame redraws be composited on the GPU.
        setLayerType(LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) +
            (if (game.isFDS) " FDS" else " NES") + t(" 游戏画面", " game screen")
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Copying under the lock keeps onDraw from reading a half-written frame;
     * postInvalidateOnAnimation can be called from any thread and schedules the redraw for the
     * next animation tick.
     */
    fun submitFrame(pixels: IntArray) {
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pendingPixels, 0, pendingPixels.size)
            hasFrame = true
        }
        postInvalidateOnAnimation()
    }

    /**
     * Returns null until the first frame arrives; the pixels are copied under the lock and encoded
     * outside it, so PNG encoding does not hold up submitFrame or drawing.
     */
    fun historyThumbnailPng(): ByteArray? {
        val pixels = synchronized(frameLock) {
            if (!hasFrame) return null
            pendingPixels.copyOf()
        }
        return SaveHistoryThumbnail.png(pixels, 256, 240)
    }

    fun setExitMenu(visible: Boolean, selection: Int) {
        exitMenuVisible = visible
        // Clamps the selection to a valid row, e.g. for a non-FDS game (5 rows) 7 becomes 4 and -1
        // becomes 0.
        exitMenuSelection = selection.coerceIn(0, exitActionCount(game.isFDS) - 1)
        invalidate()
        // Tells accessibility services to query the node tree again, since rows appear or
        // disappear with the menu.
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider? {
        return accessibilityProvider
    }

    // Exposes each exit menu row as a virtual button for accessibility services.
    private inner class PlayerAccessibilityProvider : AccessibilityNodeProvider() {
        /**
         * The host id yields a node for the view itself, listing rows as children with ids 100 +
         * index; any other id maps back to a row, e.g. 103 becomes row 3.
         */
        override fun createAccessibilityNodeInfo(
            virtualViewId: Int
        ): AccessibilityNodeInfo? {
            if (virtualViewId == HOST_VIEW_ID) {
                val node = AccessibilityNodeInfo.obtain(this@PlayerView)
                node.className = "com.lorbelio.fcemulator.android.PlayerView"
                node.packageName = context.packageName
                node.contentDescription = if (exitMenuVisible) {
                    t("游戏菜单", "Game Menu")
                } else {
                    contentDescription
                }
                node.setSource(this@PlayerView)
                node.isEnabled = isEnabled
                node.isFocusable = isFocusable
                node.isFocused = hasFocus()
                node.isVisibleToUser = isShown
                node.isImportantForAccessibility = true
                // The host node covers the whole view, from (0, 0) to its width and height in
                // pixels.
                applyAccessibilityBounds(
                    node,
                    Rect(0, 0, width, height)
                )
                if (exitMenuVisible) {
                    val actions = exitActionCount(game.isFDS)
                    for (action in 0 until actions) node.addChild(this@PlayerView,
                        EXIT_MENU_VIRTUAL_ID_BASE + action)
                }
                return node
            }
            val action = virtualViewId - EXIT_MENU_VIRTUAL_ID_BASE
            // No node exists while the menu is hidden or for ids outside the row range, e.g. 106
            // for a non-FDS game, which has only rows 0 to 4.
            if (!exitMenuVisible || action !in 0 until exitActionCount(game.isFDS)) return null

            val node = AccessibilityNodeInfo.obtain()
            node.packageName = context.packageName
            node.className = "android.widget.Button"
            node.setSource(this@PlayerView, virtualViewId)
            node.setParent(this@PlayerView)
            node.isEnabled = true
            node.isFocusable = true
            node.isClickable = true
            node.contentDescription =
                "${AppLanguage.rendered(appContext, exitActions[action][0])}. " +
                    AppLanguage.rendered(appContext, exitActions[action][1])
            node.addAction(AccessibilityNodeInfo.ACTION_CLICK)
            // The focused row offers to clear focus and the other rows offer to take it, matching
            // what performAction handles.
            if (virtualViewId == accessibilityFocusedID) {
                node.isAccessibilityFocused = true
                node.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS)
            } else {
                node.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            }
            // This geometry must match drawExitMenu; e.g. for a non-FDS game on a 1920x1080 canvas
            // the menu is 1060x850 at (430, 115), so row 2 spans y 551 to 659 and x 485 to 1435
            // before toViewBounds scales it into pixels.
            val fds = game.isFDS
            val menu = exitMenuBounds(fds)
            val startY = menu.top + if (fds) 155f else 180f
            val rowHeight = if (fds) 100f else 128f
            val buttonHeight = if (fds) 86f else 108f
            val buttonTop = startY + action * rowHeight
            applyAccessibilityBounds(
                node,
                toViewBounds(RectF(menu.left + 55f, buttonTop, menu.right - 55f,
                    buttonTop + buttonHeight))
            )
            node.isVisibleToUser = isShown
            node.isImportantForAccessibility = true
            return node
        }

        /**
         * Host actions go to the view's own accessibility handling; row actions are validated
         * against the current row count first.
         */
        override fun performAction(
            virtualViewId: Int,
            action: Int,
            arguments: Bundle?
        ): Boolean {
            if (virtualViewId == HOST_VIEW_ID) {
                return this@PlayerView.performAccessibilityAction(action, arguments)
            }
            val menuAction = virtualViewId - EXIT_MENU_VIRTUAL_ID_BASE
            if (menuAction !in 0 until exitActionCount(game.isFDS)) return false
            return when (action) {
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocusedID = virtualViewId
                    sendVirtualEvent(virtualViewId,
                        AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    true
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    // Resets to HOST_VIEW_ID, which matches no row because row ids start at 100.
                    accessibilityFocusedID = HOST_VIEW_ID
                    sendVirtualEvent(virtualViewId,
                        AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED)
                    true
                }
                AccessibilityNodeInfo.ACTION_CLICK -> {
                    // Clicks are ignored while the menu is hidden, so the listener only receives
                    // indices of rows that are visible.
                    if (!exitMenuVisible) return false
                    exitActionListener.onExitAction(menuAction)
                    sendVirtualEvent(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED)
                    true
                }
                else -> false
            }
        }

        /**
         * Sends nothing when the view is not shown, has no parent or accessibility is disabled;
         * the event text is the content description of a freshly built node.
         */
        private fun sendVirtualEvent(virtualViewId: Int, eventType: Int) {
            val viewParent = parent
            if (!isShown || viewParent == null) return
            val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                as? AccessibilityManager
            if (accessibilityManager == null || !accessibilityManager.isEnabled) return
            val event = AccessibilityEvent.obtain(eventType)
            event.packageName = context.packageName
            event.className = "android.widget.Button"
            event.setSource(this@PlayerView, virtualViewId)
            // createAccessibilityNodeInfo returns null once the menu is hidden, in which case the
            // event carries no text.
            createAccessibilityNodeInfo(virtualViewId)?.let {
                event.text.add(it.contentDescription)
            }
            viewParent.requestSendAccessibilityEvent(this@PlayerView, event)
        }
    }

    /**
     * Bounds arrive in view pixels; screen bounds are the same rectangle shifted by the view's
     * on-screen position, which getLocationOnScreen writes as x then y.
     */
    private fun applyAccessibilityBounds(
        node: AccessibilityNodeInfo,
        boundsInParent: Rect
    ) {
        node.setBoundsInParent(boundsInParent)
        val location = IntArray(2)
        getLocationOnScreen(location)
        val screenBounds = Rect(boundsInParent)
        screenBounds.offset(location[0], location[1])
        node.setBoundsInScreen(screenBounds)
    }

    // The shorter side of the virtual canvas is always 1080 units; the longer side follows the view's aspect.
    private fun syncCanvas() {
        val viewWidth = width
        val viewHeight = height
        if (viewWidth <= 0 || viewHeight <= 0) return
        // E.g. a 2400x1080 view gives a 2400x1080 canvas, a 1080x2340 view gives 1080x2340, and a
        // square view gives 1080x1080; a view with zero size keeps the previous canvas.
        val nextWidth = if (viewWidth >= viewHeight) {
            BASE_HEIGHT * viewWidth.toFloat() / viewHeight
        } else {
            BASE_HEIGHT
        }
        val nextHeight = if (viewWidth < viewHeight) {
            BASE_HEIGHT * viewHeight.toFloat() / viewWidth
        } else {
            BASE_HEIGHT
        }
        // The frame is laid out again only when the canvas size actually changes.
        if (nextWidth == canvasWidth && nextHeight == canvasHeight) return
        canvasWidth = nextWidth
        canvasHeight = nextHeight
        layoutFrame()
    }

    /**
     * Fits the 256x240 frame into the canvas; portrait moves it to the top margin, e.g. a
     * 1080x2340 canvas gives scale 4.21875 and a 1080x1012.5 frame moved from top 663.75 to 40,
     * ending at y 1052.5.
     */
    private fun layoutFrame() {
        frameTarget = aspectFit(256, 240,
            RectF(0f, 0f, canvasWidth, canvasHeight))
        if (portraitCanvas()) {
            frameTarget.offset(0f, PLAYER_TOP_MARGIN - frameTarget.top)
        }
    }

    private fun portraitCanvas(): Boolean = canvasHeight > canvasWidth

    /**
     * In landscape the card sits at its fixed position only if the space left of the frame is at
     * least 330 units: a 1920-wide canvas leaves 354 and shows it, while a 1440-wide canvas leaves
     * 114 and hides it. In portrait the card goes 40 units below the frame and needs 586 units of
     * height.
     */
    private fun gameCardBounds() = when {
        !portraitCanvas() -> {
            val offsetX = frameTarget.left - GAME_CARD_X
            if (offsetX >= GAME_CARD_WIDTH + GAME_CARD_MARGIN) {
                RectF(GAME_CARD_X, GAME_CARD_Y, GAME_CARD_X + GAME_CARD_WIDTH,
                    GAME_CARD_Y + GAME_CARD_HEIGHT)
            } else {
                null
            }
        }
        else -> {
            val y = frameTarget.bottom + COMPACT_INFO_TOP_GAP
            if (canvasHeight - y >= GAME_CARD_HEIGHT + COMPACT_CONTROLLER_GUIDE_BOTTOM_GAP) {
                RectF(COMPACT_INFO_X, y, COMPACT_INFO_X + GAME_CARD_WIDTH,
                    y + GAME_CARD_HEIGHT)
            } else {
                null
            }
        }
    }

    /**
     * In landscape the guide needs at least 340 units right of the frame, e.g. 384 on a 1920-wide
     * canvas gives x 1570 to 1895. In portrait it starts 40 units below the frame at x 400, just
     * right of the card, and needs 940 units of height.
     */
    private fun controllerGuideBounds() = when {
        !portraitCanvas() -> {
            val right = canvasWidth - CONTROLLER_GUIDE_RIGHT_GAP
            if (canvasWidth - frameTarget.right >= CONTROLLER_GUIDE_GAP + CONTROLLER_GUIDE_WIDTH) {
                RectF(right - CONTROLLER_GUIDE_WIDTH, CONTROLLER_GUIDE_Y,
                    right, canvasHeight - 55f)
            } else {
                null
            }
        }
        else -> {
            val top = frameTarget.bottom + COMPACT_CONTROLLER_TOP_GAP
            if (canvasHeight - top >= COMPACT_CONTROLLER_GUIDE_HEIGHT + COMPACT_CONTROLLER_GUIDE_BOTTOM_GAP) {
                RectF(400f, top, canvasWidth - 40f, canvasHeight - 40f)
            } else {
                null
            }
        }
    }

    /**
     * Centers the menu and caps its size so at least 20 units of margin remain on each side; the
     * FDS version is taller to fit three more rows.
     */
    private fun exitMenuBounds(fds: Boolean): RectF {
        val width = min(1060f, canvasWidth - 40f)
        val height = min(if (fds) 980f else 850f, canvasHeight - 40f)
        val left = (canvasWidth - width) / 2f
        val top = (canvasHeight - height) / 2f
        return RectF(left, top, left + width, top + height)
    }

    /**
     * Uses the same scale and offsets as onDraw. Because syncCanvas matches the canvas aspect to
     * the view, the offsets are about zero, e.g. a 1200x540 view gives a 2400x1080 canvas at scale
     * 0.5. syncCanvas runs first so accessibility queries that arrive before a draw still see the
     * current size.
     */
    private fun toViewBounds(base: RectF): Rect {
        syncCanvas()
        val scale = min(width / canvasWidth, height / canvasHeight)
        val offsetX = (width - canvasWidth * scale) * 0.5f
        val offsetY = (height - canvasHeight * scale) * 0.5f
        return Rect(
            Math.round(offsetX + base.left * scale),
            Math.round(offsetY + base.top * scale),
            Math.round(offsetX + base.right * scale),
            Math.round(offsetY + base.bottom * scale)
        )
    }

    fun setFdsStatus(value: String?) {
        // Null becomes empty, which hides the status line on the card.
        fdsStatus = value.orEmpty()
        invalidate()
    }

    fun setRuntimeMetrics(
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) {
        // Locale.US fixes '.' as the decimal separator; memory is shown in MiB, e.g. 52428800
        // bytes shows as 50.0 MiB.
        runtimeMetrics = String.format(
            Locale.US, t(
                "%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB",
                "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"
            ),
            fps, underruns, missedDeadlines, memoryBytes / (1024.0 * 1024.0)
        )
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        // Taking the smaller ratio keeps the canvas aspect; any leftover space is split evenly by
        // the offsets.
        val scale = min(width / canvasWidth, height / canvasHeight)
        val offsetX = (width - canvasWidth * scale) * 0.5f
        val offsetY = (height - canvasHeight * scale) * 0.5f
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        // Layers are drawn back to front, and the menu comes last so its dim overlay covers the
        // card, frame and guide.
        canvas.drawColor(BACKGROUND)
        drawGameCard(canvas)
        drawFrame(canvas)
        drawControls(canvas)
        if (exitMenuVisible) drawExitMenu(canvas)
        canvas.restore()
    }

    private fun drawFrame(canvas: Canvas) {
        // Pixels move into the bitmap only inside the lock; before the first submitFrame the
        // bitmap is drawn as created.
        synchronized(frameLock) { if (hasFrame) frame.setPixels(pendingPixels, 0, 256, 0, 0, 256, 240) }
        frameTarget.let {
            // Filtering is off so the upscaled frame keeps hard pixel edges.
            paint.isFilterBitmap = false
            paint.isDither = false
            canvas.drawBitmap(frame, frameSource, it, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 2f
            paint.color = Color.rgb(45, 45, 45)
            canvas.drawRect(it, paint)
            paint.style = Paint.Style.FILL
        }
    }

    /**
     * The card is drawn in its fixed landscape coordinates and shifted to the computed bounds, so
     * in landscape the shift is zero and in portrait it moves the whole card below the frame.
     */
    private fun drawGameCard(canvas: Canvas) {
        val b = gameCardBounds() ?: return
        canvas.save()
        canvas.translate(
            b.left - GAME_CARD_X,
            b.top - GAME_CARD_Y
        )
        paint.color = Color.rgb(247, 247, 242)
        canvas.drawRoundRect(GAME_CARD_X, GAME_CARD_Y,
            GAME_CARD_X + GAME_CARD_WIDTH, GAME_CARD_Y + GAME_CARD_HEIGHT, 15f, 15f, paint)
        val art = RectF(GAME_CARD_X, GAME_CARD_Y,
            GAME_CARD_X + GAME_CARD_WIDTH, GAME_CARD_Y + GAME_CARD_ART_HEIGHT)
        if (cover != null) {
            paint.isFilterBitmap = true
            // Crops the cover to the 320:440 art area rather than stretching it.
            canvas.drawBitmap(cover, aspectFillSource(cover, art.width() / art.height()), art, paint)
        } else {
            paint.color = Color.rgb(31, 42, 40)
            canvas.drawRect(art, paint)
            paint.color = Color.rgb(198, 83, 61)
            text(canvas, if (game.isFDS) "FDS" else "NES", 145f, 390f, 38f, true)
        }
        paint.color = Color.rgb(25, 25, 25)
        textEllipsized(canvas, AppLanguage.gameTitle(appContext, game), GAME_CARD_X + 14f,
            GAME_CARD_Y + 485f, 21f, GAME_CARD_WIDTH - 30f, true)
        paint.color = Color.rgb(110, 110, 105)
        text(
            canvas,
            AppLanguage.category(appContext, game.category) + " / " + if (game.isFDS) "FDS" else "NES",
            GAME_CARD_X + 14f,
            GAME_CARD_Y + 520f,
            15f,
            false
        )
        if (fdsStatus.isNotEmpty()) {
            paint.color = Color.rgb(235, 187, 90)
            // The status sits 585 units below the card top, past the card's 546-unit height, so it
            // is drawn just below the card.
            text(canvas, fdsStatus, GAME_CARD_X, GAME_CARD_Y + 585f, 13f, true)
        }
        canvas.restore()
    }

    private fun drawControls(canvas: Canvas) {
        // Nothing is drawn when the layout leaves too little room for the guide.
        controllerGuideBounds()?.let {
            ControllerGuide.draw(
                canvas, paint, it, false
            )
        }
    }

    private fun drawExitMenu(canvas: Canvas) {
        // Alpha 205 of 255 dims the whole canvas behind the menu.
        paint.color = Color.argb(205, 0, 0, 0)
        canvas.drawRect(RectF(0f, 0f, canvasWidth, canvasHeight), paint)
        val fds = game.isFDS
        val menu = exitMenuBounds(fds)
        val left = menu.left
        val right = menu.right
        val top = menu.top
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(menu, 28f, 28f, paint)
        paint.color = Color.WHITE
        text(canvas, t("游戏菜单", "Game Menu"), left + 55f, top + 95f, 39f, true)
        paint.color = Color.rgb(170, 176, 180)
        text(canvas, t("存档仅保存在本机", "Saves are stored on this device only"),
            left + 55f, top + 139f, 20f, false)
        // Row spacing, height and first row offset must stay equal to those in
        // createAccessibilityNodeInfo so that virtual button bounds line up with the drawn rows.
        val gap = if (fds) 100f else 128f
        val buttonH = if (fds) 86f else 108f
        val firstY = top + if (fds) 155f else 180f
        for (i in 0 until exitActionCount(fds)) {
            val selected = i == exitMenuSelection
            val y = firstY + i * gap
            paint.color = if (selected) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54)
            canvas.drawRoundRect(left + 55f, y, right - 55f, y + buttonH, 14f, 14f, paint)
            if (selected) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.color = Color.rgb(119, 238, 177)
                canvas.drawRoundRect(left + 55f, y, right - 55f, y + buttonH, 14f, 14f, paint)
                paint.style = Paint.Style.FILL
            }
            // Row 3 (EXIT_WITHOUT_SAVE) has its label drawn in a red tint.
            paint.color = if (i == 3) Color.rgb(255, 145, 135) else Color.WHITE
            text(canvas, AppLanguage.rendered(appContext, exitActions[i][0]),
                left + 90f, y + if (fds) 38f else 48f, if (fds) 22f else 26f, true)
            paint.color = Color.rgb(185, 191, 194)
            text(canvas, AppLanguage.rendered(appContext, exitActions[i][1]),
                left + 90f, y + if (fds) 67f else 82f, if (fds) 15f else 17f, false)
        }
    }

    private fun t(chinese: String, english: String, vararg values: Any): String {
        return AppLanguage.text(appContext, chinese, english, *values)
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        canvas.drawText(value, x, y, paint)
    }

    /**
     * Drops one character at a time until the text fits or one character is left, then swaps the
     * last kept character for an ellipsis, e.g. a title that first fits as "Super Lon" is shown as
     * "Super Lo…".
     */
    private fun textEllipsized(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        maxWidth: Float,
        bold: Boolean
    ) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        var shown = value
        while (shown.length > 1 && paint.measureText(shown) > maxWidth) {
            shown = shown.substring(0, shown.length - 1)
        }
        if (shown != value && shown.length > 1) shown = shown.substring(0, shown.length - 1) + "…"
        canvas.drawText(shown, x, y, paint)
    }

    companion object {
        /**
         * Row virtual ids run from 100 to 107, well clear of HOST_VIEW_ID.
         */
        private const val EXIT_MENU_VIRTUAL_ID_BASE = 100
        private const val HOST_VIEW_ID = View.NO_ID
        /**
         * These values are both row indices and listener arguments; 5 to 7 exist only for FDS
         * games.
         */
        const val EXIT_SAVE = 0
        const val EXIT_LOAD = 1
        const val EXIT_SAVE_AND_EXIT = 2
        const val EXIT_WITHOUT_SAVE = 3
        const val EXIT_RESUME = 4
        const val EXIT_FDS_NEXT_SIDE = 5
        const val EXIT_FDS_INSERT = 6
        const val EXIT_FDS_WRITE_PROTECT = 7
        private val EXIT_ACTIONS_ZH = arrayOf(
            arrayOf("保存存档", "保存当前进度并继续游戏"),
            arrayOf("加载存档", "恢复本机最近一次存档"),
            arrayOf("保存并退出", "保存当前进度，然后返回游戏库"),
            arrayOf("不保存退出", "放弃本次进度，返回游戏库"),
            arrayOf("继续游戏", "关闭此菜单"),
            arrayOf("切换下一盘面", "循环选择 FDS 磁盘面"),
            arrayOf("插盘 / 退盘", "切换当前驱动插入状态"),
            arrayOf("切换写保护", "保护或允许写入当前盘面")
        )
        /**
         * The initial canvas size before the view is measured; 1080 stays the shorter side
         * afterwards.
         */
        private const val BASE_WIDTH = 1920f
        private const val BASE_HEIGHT = 1080f
        private const val GAME_CARD_X = 30f
        private const val GAME_CARD_Y = 150f
        private const val GAME_CARD_WIDTH = 320f
        private const val GAME_CARD_ART_HEIGHT = 440f
        private const val GAME_CARD_HEIGHT = 546f
        private const val GAME_CARD_MARGIN = 10f
        private const val COMPACT_INFO_TOP_GAP = 40f
        private const val COMPACT_INFO_X = 40f
        private const val CONTROLLER_GUIDE_GAP = 15f
        private const val CONTROLLER_GUIDE_RIGHT_GAP = 25f
        private const val CONTROLLER_GUIDE_WIDTH = 325f
        private const val CONTROLLER_GUIDE_Y = 55f
        private const val COMPACT_CONTROLLER_TOP_GAP = 40f
        private const val COMPACT_CONTROLLER_GUIDE_HEIGHT = 900f
        private const val COMPACT_CONTROLLER_GUIDE_BOTTOM_GAP = 40f
        private const val PLAYER_TOP_MARGIN = 40f
        private const val BACKGROUND = Color.BLACK

        /**
         * 5 rows for NES games and 8 for FDS; JvmStatic also exposes this as a static method to
         * Java callers.
         */
        @JvmStatic
        fun exitActionCount(fds: Boolean) = 5 + if (fds) 3 else 0

        /**
         * Center crop: e.g. a 600x800 cover against ratio 320/440 ≈ 0.727 has ratio 0.75, so width
         * = round(800 × 0.727) = 582, x = 9, giving Rect(9, 0, 591, 800).
         */
        private fun aspectFillSource(bitmap: Bitmap, targetRatio: Float): Rect {
            val sourceRatio = bitmap.width.toFloat() / bitmap.height
            return if (sourceRatio > targetRatio) {
                val width = Math.round(bitmap.height * targetRatio)
                val x = (bitmap.width - width) / 2
                Rect(x, 0, x + width, bitmap.height)
            } else {
                val height = Math.round(bitmap.width / targetRatio)
                val y = (bitmap.height - height) / 2
                Rect(0, y, bitmap.width, y + height)
            }
        }
        /**
         * Letterboxes the content inside the bounds at the largest scale that fits, centered on
         * both axes.
         */
        private fun aspectFit(width: Int, height: Int, bounds: RectF): RectF {
            val scale = min(bounds.width() / width, bounds.height() / height)
            val drawWidth = width * scale
            val drawHeight = height * scale
            return RectF(
                bounds.centerX() - drawWidth / 2f,
                bounds.centerY() - drawHeight / 2f,
                bounds.centerX() + drawWidth / 2f,
                bounds.centerY() + drawHeight / 2f
            )
        }
    }

}
