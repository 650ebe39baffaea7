/*
 * Shows emulated arcade frames on a logical canvas whose shorter side is 1080 units, letterboxed
 * and centred in the view. The side pillars hold a controller guide, cover art or a mahjong key
 * panel, and a pause menu can be drawn on top with touch and accessibility support. submitFrame
 * copies frames into pending under frameLock, and onDraw moves pending into the bitmap and draws
 * it rotated. syncCanvas resizes the logical canvas from the view size and calls layoutFrame, and
 * drawing, hit-testing and accessibility bounds call it first and then use the same scale and
 * centring offsets.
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
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import java.util.Locale
import kotlin.math.roundToInt

/**
 * width and height are the emulated frame size in pixels, rotation is a Surface.ROTATION_* value,
 * and pixelAspectMilli is the horizontal pixel stretch in thousandths.
 */
internal class ArcadeView(
    context: Context,
    private val game: Game,
    width: Int,
    height: Int,
    rotation: Int,
    pixelAspectMilli: Int,
    private val menuActionListener: MenuActionListener,
) : View(context) {
    /**
     * Receives the zero-based row index into menu, from a completed touch on a row or from an
     * accessibility click.
     */
    fun interface MenuActionListener {
        fun onMenuAction(action: Int)
    }

    /**
     * May be null, and then drawCoverInLeftPillar draws nothing.
     */
    private val cover = GameLibrary.readCover(context, game)
    private val appContext = context.applicationContext
    private val frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    /**
     * Has the same size as the bitmap, and submitFrame copies pending.size ints, so each submitted
     * array must hold at least width * height pixels.
     */
    private val pending = IntArray(width * height)
    /**
     * Guards pending and hasFrame, which the frame producer writes and onDraw and
     * historyThumbnailPng read.
     */
    private val frameLock = Any()
    /**
     * Stays false until the first submitFrame, so onDraw leaves the bitmap untouched and
     * historyThumbnailPng returns null.
     */
    private var hasFrame = false
    /**
     * One paint shared by every draw helper, which change its colour, alignment, size and
     * filtering, so each helper sets what it needs before drawing.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    private val source = Rect(0, 0, width, height)
    /**
     * frameTarget is the on-canvas box after rotation, and bitmapTarget is the unrotated box that
     * covers frameTarget once it is rotated about the shared centre.
     */
    private var frameTarget = RectF()
    private var bitmapTarget = RectF()
    /**
     * A 1920 by 1080 default that is used until syncCanvas sees a laid-out view.
     */
    private var canvasWidth = 1920f
    private var canvasHeight = LOGICAL_HEIGHT.toFloat()
    private var menuVisible = false
    private var menuSelection = 0
    private val menuTouch = ArcadePauseMenuTouch()
    /**
     * Set once here, and used only to skip the redraw in setMetrics.
     */
    private val cleanFullscreen = usesCleanFullscreen(game.system, game.arcadeManufacturer())
    private var metrics = t("等待首帧遥测…", "Waiting for first-frame telemetry…")

    // Frame width after stretching each pixel by the pixel aspect (in thousandths).
    private val nativeWidth = maxOf(1, Math.round(width * pixelAspectMilli / 1_000.0f))
    /**
     * For example, width 256 with pixelAspectMilli 1143 gives round(292.6) = 293, and maxOf keeps
     * the result at least 1.
     */
    private val nativeHeight = height
    /**
     * A 90 or 270 turn swaps the native width and height when layoutFrame fits the frame.
     */
    private val quarterTurn = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
    // Presentation rotation, applied around frameTarget's centre when drawing.
    private var rotationDegrees = when (rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    /**
     * Each row is a [title, subtitle] pair, and drawMenu gives row 3 a warning colour, so the
     * order of the rows matters.
     */
    private var menu = if (AppLanguage.englishSource(context)) {
        arrayOf(
            arrayOf("Save", "Save progress and continue"),
            arrayOf("Load", "Load the latest local save"),
            arrayOf("Save and Exit", "Save and return to the library"),
            arrayOf("Exit without Saving", "Discard this session"),
            arrayOf("Resume", "Close the menu"),
        )
    } else {
        // Clones each row so that this view does not share inner arrays with the companion MENU.
        Array(MENU.size) { MENU[it].clone() }
    }

    val menuItemCount: Int
        get() = menu.size

    /**
     * The row step and height come from the same geometry helper used for touch hit-testing, so
     * drawn rows, touch rows and accessibility rows line up.
     */
    private val menuRowStep: Float
        get() = ArcadePauseMenuGeometry.rowStep(menu.size)

    private val menuRowHeight: Float
        get() = ArcadePauseMenuGeometry.rowHeight(menu.size)

    /**
     * Runs layoutFrame with the default canvas so that frameTarget is valid before the first
     * layout pass.
     */
    init {
        layoutFrame()
        setBackgroundColor(Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = AppLanguage.gameTitle(context, game) + t(" 街机游戏画面", " arcade game screen")
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    /**
     * Copies pending under the lock, then encodes the PNG outside it so encoding does not hold up
     * submitFrame; the return inside synchronized leaves the whole method with null.
     */
    fun historyThumbnailPng(): ByteArray? {
        val w = source.width()
        val h = source.height()
        val copy = synchronized(frameLock) {
            if (!hasFrame) return null
            IntArray(w * h).also { System.arraycopy(pending, 0, it, 0, it.size) }
        }
        return SaveHistoryThumbnail.png(copy, w, h)
    }

    /**
     * The pixels are copied under the lock so onDraw never sees half a frame, and
     * postInvalidateOnAnimation can be called from a thread other than the UI thread.
     */
    fun submitFrame(pixels: IntArray) {
        synchronized(frameLock) {
            System.arraycopy(pixels, 0, pending, 0, pending.size)
            hasFrame = true
        }
        postInvalidateOnAnimation()
    }

    /**
     * Converts bytes to MiB, so 52,428,800 bytes shows as 50.0, and Locale.US keeps the decimal
     * separator as a dot.
     */
    fun setMetrics(fps: Double, underruns: Int, missed: Long, memory: Long) {
        metrics = String.format(
            Locale.US,
            t("%.1f FPS · 音频欠载 %d · 超时 %d · 内存 %.1f MiB", "%.1f FPS · underruns %d · missed %d · memory %.1f MiB"),
            fps, underruns, missed, memory / 1_048_576.0,
        )
        if (!cleanFullscreen) invalidate()
    }

    /**
     * With a quarter turn the fit uses swapped sizes: a 320 by 224 frame on a 1920 by 1080 canvas
     * fits a 224 by 320 box at scale 3.375, giving a 756 by 1080 frameTarget from x 582, and
     * bitmapTarget becomes 1080 by 756 about the same centre (960, 540).
     */
    private fun layoutFrame() {
        frameTarget = aspectFit(
            if (quarterTurn) nativeHeight else nativeWidth,
            if (quarterTurn) nativeWidth else nativeHeight,
            RectF(0f, 0f, canvasWidth, canvasHeight),
        )
        bitmapTarget = if (quarterTurn) {
            RectF(
                frameTarget.centerX() - frameTarget.height() / 2f,
                frameTarget.centerY() - frameTarget.width() / 2f,
                frameTarget.centerX() + frameTarget.height() / 2f,
                frameTarget.centerY() + frameTarget.width() / 2f,
            )
        } else {
            RectF(frameTarget)
        }
    }

    /**
     * Maps the view's shorter side to 1080 units: a 2400 by 1080 view gives a 2400 by 1080 canvas,
     * and a 1080 by 2400 view gives 1080 by 2400. Before layout the view has a zero size, so the
     * canvas is left alone.
     */
    private fun syncCanvas() {
        val viewWidth = width
        val viewHeight = height
        if (viewWidth <= 0 || viewHeight <= 0) return
        val nextWidth =
            if (viewWidth >= viewHeight) LOGICAL_HEIGHT * viewWidth / viewHeight.toFloat() else LOGICAL_HEIGHT.toFloat()
        val nextHeight =
            if (viewWidth < viewHeight) LOGICAL_HEIGHT * viewHeight / viewWidth.toFloat() else LOGICAL_HEIGHT.toFloat()
        // layoutFrame runs only on a real change, since this is called on every draw, touch and
        // bounds query.
        if (nextWidth != canvasWidth || nextHeight != canvasHeight) {
            canvasWidth = nextWidth
            canvasHeight = nextHeight
            layoutFrame()
        }
    }

    fun frameTargetForTesting(): RectF = RectF(frameTarget)

    fun canvasWidthForTesting(): Float = canvasWidth

    fun canvasHeightForTesting(): Float = canvasHeight

    fun rotationDegreesForTesting(): Int = rotationDegrees

    /**
     * Cancels any touch in progress when the menu opens or closes, so a press begun in the other
     * state cannot finish as a click; selection is clamped to a valid row.
     */
    fun setMenu(visible: Boolean, selection: Int) {
        if (visible != menuVisible) menuTouch.cancel()
        menuVisible = visible
        menuSelection = selection.coerceIn(0, menu.lastIndex)
        invalidate()
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
    }

    /**
     * While the menu is hidden, events go to the base View; while it is shown, every event is
     * consumed and mapped into logical units by removing the centring offset and dividing by the
     * scale.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!menuVisible) {
            menuTouch.cancel()
            return super.onTouchEvent(event)
        }
        syncCanvas()
        val scale = minOf(
            width / canvasWidth,
            height / canvasHeight,
        )
        // A view of size zero gives scale 0, so there would be nothing to divide by and the index
        // becomes -1.
        val index = if (scale > 0f) {
            val cx = (event.x - (width - canvasWidth * scale) * 0.5f) / scale
            val cy = (event.y - (height - canvasHeight * scale) * 0.5f) / scale
            ArcadePauseMenuGeometry.itemAt(cx, cy, canvasWidth, canvasHeight, menu.size)
        } else {
            -1
        }
        // Only single-pointer down and up events can select a row; a second finger or a cancel
        // ends the press through cancel, and moves are ignored.
        if (event.pointerCount == 1 &&
            event.actionMasked != MotionEvent.ACTION_CANCEL &&
            event.actionMasked != MotionEvent.ACTION_POINTER_DOWN
        ) {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> menuTouch.down(index)
                // The listener is called only when menuTouch.up accepts the release, and
                // performClick comes first so that accessibility sees a click.
                MotionEvent.ACTION_UP -> if (menuTouch.up(index)) {
                    performClick()
                    menuActionListener.onMenuAction(index)
                }
            }
        } else {
            menuTouch.cancel()
        }
        return true
    }

    /**
     * Overridden so menu taps go through the standard click path; it always reports the click as
     * handled.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
    /**
     * Exposes each menu row as a virtual child node while the menu is shown.
     */
    private val accessibilityProvider = ArcadeAccessibilityProvider()
    private var accessibilityFocusedID = -1

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = accessibilityProvider
    /**
     * Bounds in the parent are view-local, and screen bounds are the same rectangle moved by the
     * view's position on screen.
     */
    private fun applyAccessibilityBounds(node: AccessibilityNodeInfo, parentBounds: Rect) {
        node.setBoundsInParent(parentBounds)
        val location = IntArray(2)
        getLocationOnScreen(location)
        val screenBounds = Rect(parentBounds).apply { offset(location[0], location[1]) }
        node.setBoundsInScreen(screenBounds)
    }

    /**
     * The reverse of the touch mapping: it scales logical canvas units and adds the same centring
     * offsets that onDraw uses, then rounds to whole view pixels.
     */
    private fun toViewBounds(base: RectF): Rect {
        syncCanvas()
        val scale = minOf(
            width / canvasWidth,
            height / canvasHeight,
        )
        val xOffset = (width - canvasWidth * scale) * 0.5f
        val yOffset = (height - canvasHeight * scale) * 0.5f
        return Rect(
            (xOffset + base.left * scale).roundToInt(),
            (yOffset + base.top * scale).roundToInt(),
            (xOffset + base.right * scale).roundToInt(),
            (yOffset + base.bottom * scale).roundToInt(),
        )
    }

    /**
     * The host node is View.NO_ID, and each row's virtual id is ACTION_BASE plus its index.
     */
    private inner class ArcadeAccessibilityProvider : AccessibilityNodeProvider() {
        override fun createAccessibilityNodeInfo(virtualViewID: Int): AccessibilityNodeInfo? {
            // The host node lists row children only while the menu is visible, and its description
            // switches to the menu title then.
            if (virtualViewID == View.NO_ID) {
                return AccessibilityNodeInfo.obtain(this@ArcadeView).apply {
                    className = ArcadeView::class.java.name
                    packageName = context.packageName
                    contentDescription = if (menuVisible) {
                        t("街机游戏菜单", "Arcade Game Menu")
                    } else {
                        this@ArcadeView.contentDescription
                    }
                    setSource(this@ArcadeView)
                    isEnabled = this@ArcadeView.isEnabled
                    isFocusable = this@ArcadeView.isFocusable
                    isFocused = this@ArcadeView.hasFocus()
                    isVisibleToUser = this@ArcadeView.isShown
                    isImportantForAccessibility = true
                    applyAccessibilityBounds(this, Rect(0, 0, width, height))
                    if (menuVisible) {
                        menu.indices.forEach { index -> addChild(this@ArcadeView, ACTION_BASE + index) }
                    }
                }
            }

            // Returns null for a hidden menu or an id that does not decode to a row, so stale ids
            // resolve to nothing.
            val index = virtualViewID - ACTION_BASE
            if (!menuVisible || index !in menu.indices) return null
            return AccessibilityNodeInfo.obtain().apply {
                packageName = context.packageName
                className = android.widget.Button::class.java.name
                setSource(this@ArcadeView, virtualViewID)
                setParent(this@ArcadeView)
                isEnabled = true
                isFocusable = true
                isClickable = true
                contentDescription = AppLanguage.rendered(appContext, menu[index][0]) + ". " + AppLanguage.rendered(appContext, menu[index][1])
                addAction(AccessibilityNodeInfo.ACTION_CLICK)
                if (virtualViewID == accessibilityFocusedID) {
                    isAccessibilityFocused = true
                    addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS)
                } else {
                    addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
                }
                // Repeats drawMenu's layout (the panel centred, rows 175 units below its top,
                // inset 55 on each side), so the two must change together for focus boxes to match
                // the drawn rows.
                val panelWidth = minOf(PANEL_WIDTH, canvasWidth - 40f)
                val panelLeft = (canvasWidth - panelWidth) / 2f
                val panelTop = (canvasHeight - PANEL_HEIGHT) / 2f
                val top = panelTop + 175f + index * menuRowStep
                val bounds = RectF(
                    panelLeft + 55f, top,
                    panelLeft + panelWidth - 55f, top + menuRowHeight,
                )
                applyAccessibilityBounds(this, toViewBounds(bounds))
                isVisibleToUser = this@ArcadeView.isShown
                isImportantForAccessibility = true
            }
        }

        /**
         * Actions on the host go to the view itself, and actions on rows decode the index the same
         * way createAccessibilityNodeInfo does.
         */
        override fun performAction(virtualViewID: Int, action: Int, arguments: Bundle?): Boolean {
            if (virtualViewID == View.NO_ID) return this@ArcadeView.performAccessibilityAction(action, arguments)
            val index = virtualViewID - ACTION_BASE
            if (index !in menu.indices) return false
            return when (action) {
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocusedID = virtualViewID
                    sendVirtualEvent(virtualViewID, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
                    true
                }
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    accessibilityFocusedID = View.NO_ID
                    sendVirtualEvent(
                        virtualViewID,
                        AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED,
                    )
                    true
                }
                // A click reaches the listener only while the menu is visible, with the same index
                // that a touch would send.
                AccessibilityNodeInfo.ACTION_CLICK -> if (menuVisible) {
                    menuActionListener.onMenuAction(index)
                    sendVirtualEvent(virtualViewID, AccessibilityEvent.TYPE_VIEW_CLICKED)
                    true
                } else {
                    false
                }
                else -> false
            }
        }

        /**
         * Sends nothing when the view is not shown, has no parent, or accessibility is off; the
         * event's text is the row node's content description.
         */
        private fun sendVirtualEvent(virtualViewID: Int, type: Int) {
            val parent = parent
            if (!isShown || parent == null) return
            val accessibility =
                context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager?
            if (accessibility?.isEnabled != true) return
            AccessibilityEvent.obtain(type).apply {
                packageName = context.packageName
                className = android.widget.Button::class.java.name
                setSource(this@ArcadeView, virtualViewID)
                createAccessibilityNodeInfo(virtualViewID)
                    ?.contentDescription
                    ?.let { text.add(it) }
            }.also { event -> parent.requestSendAccessibilityEvent(this@ArcadeView, event) }
        }
    }

    /**
     * Draws in a fixed order: a black fill, the rotated frame, the pillars, then the menu on top.
     * The inner save and restore limits the rotation to the frame, so the pillars and menu stay
     * upright.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        syncCanvas()
        val scale = minOf(
            width / canvasWidth,
            height / canvasHeight,
        )
        canvas.save()
        canvas.translate(
            (width - canvasWidth * scale) * 0.5f,
            (height - canvasHeight * scale) * 0.5f,
        )
        canvas.scale(scale, scale)
        canvas.drawColor(Color.BLACK)
        // Copies pending into the bitmap under the lock, so a frame being submitted is never drawn
        // half-written.
        synchronized(frameLock) {
            if (hasFrame) frame.setPixels(pending, 0, frame.width, 0, 0, frame.width, frame.height)
        }
        // Filtering is off for sharp pixels, and it is reset on every draw because
        // drawCoverInLeftPillar turns it on.
        paint.isFilterBitmap = false
        canvas.save()
        // rotationDegrees is constrained to Surface.ROTATION_* constants above,
        // so only cardinal rotations reach canvas.rotate().
        canvas.rotate(rotationDegrees.toFloat(), frameTarget.centerX(), frameTarget.centerY())
        canvas.drawBitmap(frame, source, bitmapTarget, paint)
        canvas.restore()
        // The mahjong panel and the cover both use the left pillar, and the cover gives way
        // whenever mahjongKeys is not zero.
        drawControllerGuideInRightPillar(canvas)
        drawMahjongKeysInLeftPillar(canvas)
        drawCoverInLeftPillar(canvas)
        if (menuVisible) drawMenu(canvas)
        canvas.restore()
    }

    /**
     * A translucent layer dims the whole canvas first. The panel width is capped at the canvas
     * width minus 40 so it fits portrait canvases, and the text baselines move up when there are
     * more than five rows.
     */
    private fun drawMenu(canvas: Canvas) {
        paint.color = Color.argb(210, 0, 0, 0)
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        val menuWidth = minOf(PANEL_WIDTH, canvasWidth - 40f)
        val left = (canvasWidth - menuWidth) / 2f
        val right = left + menuWidth
        val top = (canvasHeight - PANEL_HEIGHT) / 2f
        val bottom = top + PANEL_HEIGHT
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(left, top, right, bottom, 28f, 28f, paint)
        paint.color = Color.WHITE
        text(canvas, t("街机游戏菜单", "Arcade Game Menu"), left + 55f, top + 90f, 38f, true)
        menu.indices.forEach { index ->
            val y = top + 175f + index * menuRowStep
            paint.color = if (index == menuSelection) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54)
            canvas.drawRoundRect(left + 55f, y, right - 55f, y + menuRowHeight, 14f, 14f, paint)
            paint.color = if (index == 3) Color.rgb(255, 145, 135) else Color.WHITE
            text(canvas, AppLanguage.rendered(appContext, menu[index][0]), left + 90f, y + if (menu.size > 5) 42f else 48f, 26f, true)
            paint.color = Color.rgb(185, 191, 194)
            text(canvas, AppLanguage.rendered(appContext, menu[index][1]), left + 90f, y + if (menu.size > 5) 72f else 82f, 17f, false)
        }
    }

    private fun t(chinese: String, english: String, vararg values: Any?): String =
        AppLanguage.text(appContext, chinese, english, *values)
    /**
     * The width of each side strip around a centred 4:3 area; on a 1920 by 1080 canvas this is
     * (1920 - 1440) / 2 = 240, and it is never negative.
     */
    private fun fourByThreeSideWidth(): Float =
        ((canvasWidth - canvasHeight * 4f / 3f) * 0.5f).coerceAtLeast(0f)

    /**
     * Centres a slot in the pillar, as wide as the smaller of the pillar width and max(side width,
     * 138), inset 45 from top and bottom. For example, a pillar from 0 to 582 with side width 240
     * gives a slot from 171 to 411.
     */
    private fun centredSlot(pillarLeft: Float, pillarRight: Float): RectF {
        val center = (pillarLeft + pillarRight) * 0.5f
        val available = pillarRight - pillarLeft
        val ideal = fourByThreeSideWidth().coerceAtLeast(138f)
        val side = minOf(available, ideal) * 0.5f
        return RectF(
            center - side,
            45f,
            center + side,
            canvasHeight - 45f,
        )
    }

    /**
     * Needs at least 138 units to the right of the frame before the guide is drawn.
     */
    private fun drawControllerGuideInRightPillar(canvas: Canvas) {
        if (canvasWidth - frameTarget.right < 138f) return
        val slot = centredSlot(frameTarget.right, canvasWidth)
        ControllerGuide.draw(
            canvas,
            paint,
            RectF(slot.left + 10f, slot.top, slot.right - 10f, slot.bottom),
            true,
        )
    }

    /**
     * Needs a left pillar of at least 200 units and a destination at least 140 wide, then scales
     * the cover uniformly and centres it so its aspect ratio is kept.
     */
    private fun drawCoverInLeftPillar(canvas: Canvas) {
        val bitmap = cover ?: return
        if (mahjongKeys != 0) return
        if (frameTarget.left < 200f) return
        val slot = centredSlot(0f, frameTarget.left)
        val destination = RectF(slot.left + 20f, slot.top, slot.right - 20f, slot.bottom)
        if (destination.width() < 140f || destination.height() <= 0f) return
        val scale = minOf(destination.width() / bitmap.width.toFloat(), destination.height() / bitmap.height.toFloat())
        val width = bitmap.width * scale
        val height = bitmap.height * scale
        val fitted = RectF(
            destination.centerX() - width / 2f,
            destination.centerY() - height / 2f,
            destination.centerX() + width / 2f,
            destination.centerY() + height / 2f,
        )
        paint.isFilterBitmap = true
        canvas.drawBitmap(bitmap, null, fitted, paint)
    }

    /**
     * mahjongKeys is a bitmask in which bits 0 to 13 stand for the keys A to N. The panel is
     * centred vertically using one row per key, 1.2 rows for the title, a 0.4 gap and 0.8 for each
     * legend line (Press plus each call key that is present).
     */
    private fun drawMahjongKeysInLeftPillar(canvas: Canvas) {
        if (mahjongKeys == 0) return
        val available = frameTarget.left
        val keySize = mahjongPanelRowHeight(available, canvasHeight)
        if (keySize <= 0f) return
        // For example, a mask with all fourteen bits set gives 14 key rows.
        val usedKeys = (0..13).count { (mahjongKeys and (1 shl it)) != 0 }
        val calls = ArcadeMahjongMapping.CALL_KEYS.count { (it and mahjongKeys) != 0 }
        val x = available * 0.5f
        val top = (canvasHeight - (usedKeys + 1.2f + 0.4f + (calls + 1) * 0.8f) * keySize) * 0.5f
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.argb(180, 255, 255, 255)
        text(canvas, t("麻将键", "Mahjong"), x, top + keySize * 0.7f, keySize * 0.42f, true)
        var y = top + keySize * 1.2f
        // Reads the volatile cursor once, so a single frame highlights one consistent key.
        val cursor = mahjongCursor
        for (key in 0..13) {
            if ((mahjongKeys and (1 shl key)) == 0) continue
            val active = key == cursor
            paint.color = if (active) Color.rgb(255, 214, 10) else Color.argb(26, 255, 255, 255)
            canvas.drawRoundRect(
                x - keySize * 0.85f, y, x + keySize * 0.85f, y + keySize * 0.86f,
                keySize * 0.18f, keySize * 0.18f, paint,
            )
            paint.color = if (active) Color.BLACK else Color.argb(190, 255, 255, 255)
            text(canvas, "ABCDEFGHIJKLMN"[key].toString(), x, y + keySize * 0.63f, keySize * 0.56f, true)
            y += keySize
        }
        y += keySize * 0.4f
        paint.textAlign = Paint.Align.LEFT
        val labelX = x - keySize * 1.15f
        legend(canvas, "A", t("按下", "Press"), labelX, y, keySize)
        y += keySize * 0.8f
        ArcadeMahjongMapping.CALL_KEYS.indices.forEach { index ->
            if ((mahjongKeys and ArcadeMahjongMapping.CALL_KEYS[index]) != 0) {
                legend(
                    canvas,
                    ArcadeMahjongMapping.CALL_BUTTONS[index],
                    ArcadeMahjongMapping.CALL_LABELS[index],
                    labelX,
                    y,
                    keySize,
                )
                y += keySize * 0.8f
            }
        }
        paint.textAlign = Paint.Align.LEFT
    }

    /**
     * Draws a small pill holding the button label, with the action text starting one size unit to
     * the right of it.
     */
    private fun legend(canvas: Canvas, button: String, action: String, left: Float, top: Float, size: Float) {
        paint.color = Color.argb(42, 255, 255, 255)
        canvas.drawRoundRect(left, top, left + size * 0.85f, top + size * 0.58f, size * 0.29f, size * 0.29f, paint)
        paint.textAlign = Paint.Align.CENTER
        paint.color = Color.argb(220, 255, 255, 255)
        text(canvas, button, left + size * 0.425f, top + size * 0.42f, size * 0.32f, true)
        paint.textAlign = Paint.Align.LEFT
        paint.color = Color.argb(190, 255, 255, 255)
        text(canvas, action, left + size, top + size * 0.44f, size * 0.36f, true)
    }

    /**
     * Sets only the size and the typeface, so colour and alignment remain the caller's job.
     */
    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, bold: Boolean) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        canvas.drawText(value, x, y, paint)
    }

    companion object {
        private const val LOGICAL_HEIGHT = 1080
        private const val PANEL_WIDTH = 1_060f
        private const val PANEL_HEIGHT = 850f
        /**
         * Chinese [title, subtitle] rows for the menu; each view clones them, so changing one
         * view's menu does not change this array.
         */
        @JvmField
        val MENU =
            arrayOf(
                arrayOf("保存存档", "保存当前进度并继续"),
                arrayOf("加载存档", "加载本机最近存档"),
                arrayOf("保存并退出", "保存后返回游戏库"),
                arrayOf("不保存退出", "放弃本次进度"),
                arrayOf("继续游戏", "关闭菜单"),
            )

        /**
         * Scales uniformly and centres the result. A 256 by 224 frame in 1920 by 1080 takes scale
         * min(7.5, 4.82) = 4.82, giving about 1234 by 1080 with its left edge near 343.
         */
        private fun aspectFit(width: Int, height: Int, bounds: RectF): RectF {
            val scale = minOf(bounds.width() / width, bounds.height() / height)
            val fittedWidth = width * scale
            val fittedHeight = height * scale
            return RectF(
                bounds.centerX() - fittedWidth / 2f,
                bounds.centerY() - fittedHeight / 2f,
                bounds.centerX() + fittedWidth / 2f,
                bounds.centerY() + fittedHeight / 2f,
            )
        }

        /**
         * Virtual row ids start here, so row 0 is 100, away from View.NO_ID.
         */
        private const val ACTION_BASE = 100

        /**
         * True only when the system is "neoGeo" or "arcade".
         */
        @JvmStatic
        fun usesCleanFullscreen(system: String?, manufacturer: String?): Boolean = "neoGeo" == system || "arcade" == system
        /**
         * Takes the smallest of 46, (canvasHeight - 90) / 23 and (pillarWidth - 20) / 2.9; for
         * 1080 and 582 this is about 43.0. Below 16 it returns 0, which hides the panel.
         */
        @JvmStatic
        fun mahjongPanelRowHeight(pillarWidth: Float, canvasHeight: Float): Float {
            val fit = minOf(46f, (canvasHeight - 90f) / 23f, (pillarWidth - 20f) / 2.9f)
            return if (fit >= 16f) fit else 0f
        }
    }

    /**
     * Zero hides the mahjong panel and lets the cover art use the left pillar.
     */
    private var mahjongKeys = 0

    /**
     * Written through setMahjongCursor, whose postInvalidateOnAnimation can be called from another
     * thread, and volatile makes that write visible to onDraw.
     */
    @Volatile
    private var mahjongCursor = 0

    /**
     * Uses invalidate, so unlike setMahjongCursor this is meant for the UI thread.
     */
    fun setMahjongKeys(keys: Int) {
        mahjongKeys = keys
        invalidate()
    }

    fun setMahjongCursor(cursor: Int) {
        mahjongCursor = cursor
        postInvalidateOnAnimation()
    }

    fun mahjongCursorForTesting(): Int = mahjongCursor
}
