/*
 * Draws a controller-driven game library on a fixed logical canvas that is scaled uniformly and
 * centred in the view. It has a home screen (header pills, a shelf of cards, filter pills and a
 * footer) and a browser screen that lists the games matching one filter. Focus is a zone (header,
 * cards or filters) plus one index per zone. Key, joystick and touch input move that focus or call
 * activate(), which either calls back the Listener or opens and closes the browser. Every draw,
 * hit test and accessibility query reads from visibleGames through cardIndex; showHomeShelf and
 * populateBrowserGames refill that list, and rebuildFilters must run whenever allGames changes.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.Log
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider
import android.view.animation.AnimationUtils
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * The private primary constructor takes both the newly imported set and the optional home state;
 * the two public constructors each supply one of them. When homeState is present it orders the
 * home shelf; otherwise the newly imported set feeds the default home comparator.
 */
class LibraryView private constructor(
    context: Context,
    games: List<Game>,
    newlyImported: Set<String>?,
    private val homeState: HomeLibraryState?,
    internal val listener: Listener,
) : View(context) {
    /**
     * Callbacks the view raises for the host to act on; the view only reports choices and does not
     * start games itself. onGameResumeChoice gets resume = true for Continue and false for
     * Restart; choosing Cancel on the prompt calls nothing.
     */
    interface Listener {
        fun onSettingsRequested()
        fun onInfoRequested()
        fun onLibraryRefreshRequested()
        fun onLibrarySearchRequested()
        fun onGameSelected(game: Game)
        fun onGameFavoriteToggleRequested(game: Game)
        fun onGameResumeChoice(game: Game, resume: Boolean)
        fun onGameMenuRequested(game: Game)
        fun onImportRequested()
    }

    /**
     * Takes the newly imported set from the home state, so home ordering and the newly imported
     * marks come from one source.
     */
    constructor(context: Context, games: List<Game>, homeState: HomeLibraryState?, listener: Listener) :
        this(context, games, homeState?.newlyImported(), homeState, listener)

    /**
     * Without a home state, showHomeShelf sorts with HomeLibraryState.defaultHomeComparator built
     * from this set.
     */
    constructor(context: Context, games: List<Game>, newlyImported: Set<String>?, listener: Listener) :
        this(context, games, newlyImported, null, listener)

    /**
     * Value holder written by navigationSnapshot and read by restoreNavigation. It records the
     * browser filter by identity (kind, value and collection id) plus its label, so a shelf
     * missing from the rebuilt filter list can be recreated. Empty strings stand for an absent
     * filter or collection.
     */
    class NavigationSnapshot(
        val browserOpen: Boolean,
        val filterKind: FilterKind?,
        val filterLabel: String,
        val filterValue: String,
        val collectionID: String,
        val query: String,
        val selectedGameID: String?,
    )

    /**
     * Master list of games after the disc-set visibility filter; replaceGames refills it, and
     * filters and shelves are always derived from it.
     */
    private val allGames = ArrayList(PS1DiscSetVisibility.visibleGames(games))
    /**
     * The games currently on screen, either the ordered home shelf or one filter's matches;
     * cardIndex is an index into this list and must be valid whenever the list is non-empty.
     */
    internal val visibleGames = ArrayList<Game>()
    /**
     * Filter pills on the home screen; indices below filterGroupSplit form the first group and the
     * rest are platform and maker shelves.
     */
    internal val filters = ArrayList<LibraryFilter>()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
    internal val applicationContext: Context = context.applicationContext
    /**
     * Created lazily, so the registry exists only once a remote card's status label is first
     * drawn.
     */
    private val gateway by lazy { LibraryGatewayRegistry(applicationContext) }
    private val theme = AppAppearance.theme(context)
    private val newlyImported = newlyImported ?: emptySet()
    /**
     * source and destination are reused for every cover draw instead of being allocated per card
     * per frame.
     */
    private val source = Rect()
    private val destination = RectF()
    /**
     * drawnZone and drawnIndex hold the focus target painted in the last frame, and leavingZone
     * and leavingIndex hold the one before it. All start at -1, so the first frame always counts
     * as a focus change.
     */
    private var drawnZone = -1
    private var drawnIndex = -1
    private var leavingZone = -1
    private var leavingIndex = -1
    private var focusMotionStart = 0L
    /**
     * Empty means no sync message; drawHeader skips the line in that case, and syncFailed picks
     * the warning colour.
     */
    private var syncStatus: String = ""
    private var syncFailed = false
    /**
     * Separate paint for header measurements, so computing pill widths never changes the size or
     * typeface of the shared drawing paint in the middle of a frame.
     */
    private val headerMeasure = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * One of the ZONE_* constants; focus starts on the cards.
     */
    internal var zone = ZONE_CARDS
    internal var headerIndex = 0
    internal var filterIndex = 0
    internal var cardIndex = 0
    /**
     * Index in filters where the platform and maker group starts; set at the end of
     * rebuildFilters.
     */
    internal var filterGroupSplit = 0
    internal var browserOpen = false
    private var browserFilter: LibraryFilter? = null
    private var searchQuery: String = ""
    internal var accessibilityFocusedID = -1
    private var remoteRefreshAvailable = false
    private var refreshInProgress = false
    private val accessibilityProvider: AccessibilityNodeProvider = LibraryAccessibilityProvider(this)
    /**
     * While resumePromptGame is non-null, the prompt is drawn over everything and takes all key
     * input. resumePromptSelection is 0 for Continue, 1 for Restart and 2 for Cancel.
     */
    private var resumePromptGame: Game? = null
    private var resumePromptSelection = 0
    /**
     * Shelves folded under the Other pill, or null when every shelf fit; populateBrowserGames
     * expands them when that pill is opened.
     */
    private var otherShelfEntries: List<LibraryFilter>? = null
    /**
     * Decoded default cover art keyed by art name. A null value is stored for an asset that failed
     * to load, so it is not read and logged again on every frame.
     */
    private val defaultCovers: MutableMap<String, Bitmap?> = HashMap()
    /**
     * The loader calls back to repaint when a cover arrives, and uses post to run work on the UI
     * thread.
     */
    private val coverLoader = CoverLoader(applicationContext, object : CoverLoader.Host {
        override fun onCoverReady() { invalidate() }
        override fun postToUi(action: Runnable) { post(action) }
    })
    /**
     * Runs 550 ms after the activation key goes down, or at once when the system marks the press
     * as a long press. It acts only if the press is still pending and a card has focus. It sets
     * centerLongPressed so that onKeyUp does not also open the game.
     */
    private val centerLongPress = Runnable {
        if (centerPressPending && zone == ZONE_CARDS && visibleGames.isNotEmpty()) {
            centerLongPressed = true
            centerPressPending = false
            listener.onGameMenuRequested(visibleGames[cardIndex])
        }
    }
    private var centerPressPending = false
    private var centerLongPressed = false
    private val navigationInput = NavigationInputRouter()
    /**
     * Uptime of the last 30-second clock repaint request; onDraw uses it so that frequent redraws
     * do not queue more than one delayed repaint.
     */
    private var lastClockInvalidate = 0L

    /**
     * The view is focusable in touch mode as well, so D-pad and gamepad keys reach onKeyDown. The
     * default focus highlight is off because focus is drawn on each card and pill. The filter list
     * is built and the home shelf filled before the first draw.
     */
    init {
        isFocusable = true
        isFocusableInTouchMode = true
        defaultFocusHighlightEnabled = false
        setBackgroundColor(theme.canvas)
        contentDescription = t("红白机街机模拟器 Android 游戏库", "Retro Console game library")
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        rebuildFilters()
        showHomeShelf()
    }

    /**
     * These helpers read the layout for the current orientation on every call, so they follow
     * rotation without any cached state.
     */
    internal fun filterColumns(): Int = layout().filterColumns

    private fun browserColumns(): Int = layout().browserColumns

    private fun browserRenderRows(): Int = layout().browserRenderRows

    private fun browserFullRows(): Int = layout().browserFullRows

    /**
     * Number of card slots drawn on the home shelf; drawShelf, renderedCardIndices and cardBounds
     * all place cards in this render grid.
     */
    private fun homeRenderSlots(): Int {
        val layout = layout()
        return layout.shelfRenderColumns * layout.shelfRenderRows
    }

    /**
     * Chooses the first game index shown on the shelf. A single full row uses
     * LibraryGrid.firstShelfIndex; with several rows the shelf scrolls by whole rows. For example,
     * with 10 games and 4 full columns there are 3 rows, and focus on index 9 (row 2) gives a top
     * row from firstBrowserRow, multiplied back by 4 into an index.
     */
    private fun firstShelfIndex(): Int {
        val layout = layout()
        val size = visibleGames.size
        if (layout.shelfFullRows <= 1) {
            return LibraryGrid.firstShelfIndex(cardIndex, size, layout.shelfFullColumns)
        }
        // Ceiling division: (10 + 4 - 1) / 4 = 3 rows for 10 games in 4 columns.
        val totalRows = (size + layout.shelfFullColumns - 1) / layout.shelfFullColumns
        return LibraryGrid.firstBrowserRow(cardIndex / layout.shelfFullColumns, totalRows, layout.shelfFullRows) *
            layout.shelfFullColumns
    }

    /**
     * At least one row, so the filter touch test still has a valid row range when the filter list
     * is empty.
     */
    private fun filterRows(): Int =
        max(1, LibraryGrid.filterRowCount(filterGroupSplit, filters.size, filterColumns()))

    /**
     * Orientation comes from the view size; before the first layout both sides are 0 and landscape
     * is used.
     */
    internal fun layout(): LibraryLayout =
        if (height > width) LibraryLayout.PORTRAIT else LibraryLayout.LANDSCAPE

    private fun firstBrowserRow(focusedRow: Int, totalRows: Int): Int =
        LibraryGrid.firstBrowserRow(focusedRow, totalRows, browserFullRows())

    override fun getAccessibilityNodeProvider(): AccessibilityNodeProvider = accessibilityProvider

    /**
     * Bounds from cardBounds and toViewBounds are relative to this view; the screen bounds add the
     * view's on-screen origin from getLocationOnScreen.
     */
    internal fun applyAccessibilityBounds(node: AccessibilityNodeInfo, parentBounds: Rect) {
        node.setBoundsInParent(parentBounds)
        val location = IntArray(2)
        getLocationOnScreen(location)
        val screenBounds = Rect(parentBounds)
        screenBounds.offset(location[0], location[1])
        node.setBoundsInScreen(screenBounds)
    }

    /**
     * Returns exactly the index range that drawShelf or drawBrowser paints, so accessibility nodes
     * match the visible cards. In the browser, the range starts at the first visible row and
     * covers browserRenderRows rows, cut off at the end of the list.
     */
    internal fun renderedCardIndices(): List<Int> {
        val indices = ArrayList<Int>()
        if (visibleGames.isEmpty()) return indices
        if (browserOpen) {
            val totalRows = (visibleGames.size + browserColumns() - 1) / browserColumns()
            val firstIndex = firstBrowserRow(cardIndex / browserColumns(), totalRows) * browserColumns()
            val lastExclusive = min(visibleGames.size, firstIndex + browserColumns() * browserRenderRows())
            for (index in firstIndex until lastExclusive) indices.add(index)
        } else {
            val firstIndex = firstShelfIndex()
            for (index in firstIndex until min(visibleGames.size, firstIndex + homeRenderSlots())) {
                indices.add(index)
            }
        }
        return indices
    }

    /**
     * Logical canvas rectangle of a card, relative to the first shown index; the 252 by 300 size
     * matches the rectangle drawCard uses. The browser branch repeats the row scrolling of
     * drawBrowser so both agree.
     */
    internal fun cardBounds(index: Int): RectF {
        val layout = layout()
        if (!browserOpen) {
            val slot = index - firstShelfIndex()
            val x = layout.cardOriginX + (slot % layout.shelfRenderColumns) * layout.cardPitch
            val y = layout.cardOriginY + (slot / layout.shelfRenderColumns) * layout.cardPitchY
            return RectF(x, y, x + 252f, y + 300f)
        }
        val columns = layout.browserColumns
        val totalRows = (visibleGames.size + columns - 1) / columns
        val slot = index - firstBrowserRow(cardIndex / columns, totalRows) * columns
        val x = layout.browserOriginX + (slot % columns) * layout.browserPitchX
        val y = layout.browserOriginY + (slot / columns) * layout.browserPitchY
        return RectF(x, y, x + 252f, y + 300f)
    }

    /**
     * Maps a logical canvas rectangle to view pixels with the same transform as onDraw: one
     * uniform scale (the smaller of the two size ratios) plus centring offsets. For example, a
     * 2000 by 1000 view and a 1000 by 600 canvas give scale min(2, 1.667) = 1.667, left offset
     * (2000 - 1667) / 2 ≈ 167 and top offset 0.
     */
    internal fun toViewBounds(base: RectF): Rect {
        val layout = layout()
        val scale = min(width.toFloat() / layout.canvasWidth, height.toFloat() / layout.canvasHeight)
        val left = (width.toFloat() - layout.canvasWidth * scale) * 0.5f
        val top = (height.toFloat() - layout.canvasHeight * scale) * 0.5f
        return Rect(
            Math.round(base.left * scale + left),
            Math.round(base.top * scale + top),
            Math.round(left + base.right * scale),
            Math.round(top + base.bottom * scale),
        )
    }

    /**
     * Fills the whole logical canvas with a diagonal gradient. The shader is cleared afterwards
     * because the paint is shared; otherwise every later fill would use the gradient.
     */
    private fun drawCanvas(canvas: Canvas) {
        val layout = layout()
        paint.setShader(LinearGradient(0f, 0f, layout.canvasWidth, layout.canvasHeight,
            theme.rgb(215, 222, 217), theme.rgb(238, 240, 235), Shader.TileMode.CLAMP))
        canvas.drawRect(0f, 0f, layout.canvasWidth, layout.canvasHeight, paint)
        paint.setShader(null)
    }

    /**
     * Header pills are placed from headerStartX, one headerPitch apart, and each pill's focus glow
     * comes from focusAmount. The sync message is right-aligned at emptyRight and cut to half the
     * canvas width.
     */
    private fun drawHeader(canvas: Canvas) {
        val layout = layout()
        drawConsoleMark(canvas, layout.logoLeft, layout.logoTop, layout.logoRight, layout.logoBottom)
        paint.setColor(theme.rgb(32, 42, 40))
        text(canvas, t("红白机街机模拟器", "Retro Console"), layout.titleX, layout.titleY, layout.titleSize, true)
        paint.setColor(theme.rgb(86, 97, 93))
        text(canvas, "8-BIT · 16-BIT · ARCADE", layout.subtitleX, layout.subtitleY, layout.subtitleSize, false)
        val labels = headerActionLabels()
        var x = headerStartX()
        for (index in labels.indices) {
            drawPill(canvas, x, layout.headerPillY, headerPillWidth(), layout.headerPillHeight,
                labels[index], focusAmount(ZONE_HEADER, index))
            x += headerPitch()
        }
        paint.setColor(theme.rgb(32, 42, 40))
        // The time is formatted fresh on each draw; onDraw's 30-second delayed repaint keeps it
        // current while nothing else redraws.
        val now = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        text(canvas, now, layout.clockX, layout.clockY, layout.clockSize, false)
        if (syncStatus.isNotEmpty()) {
            paint.setColor(if (syncFailed) theme.rgb(198, 83, 61) else theme.rgb(86, 97, 93))
            rightText(canvas, syncStatus, layout.emptyRight, layout.clockY + layout.clockSize,
                layout.subtitleSize, false, layout.canvasWidth * 0.5f)
        }
    }

    /**
     * Draws the logo on a 100 by 82 unit grid, scaled to fit the given box without distortion and
     * centred in it. For example, a 200 by 100 box gives unit = min(2, 1.22) = 1.22, a mark of 122
     * by 100, and a left margin of 39.
     */
    private fun drawConsoleMark(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
    ) {
        val width = right - left
        val height = bottom - top
        val unit = minOf(width / 100f, height / 82f)
        val markWidth = 100f * unit
        val markHeight = 82f * unit
        val markLeft = left + (width - markWidth) / 2f
        val markTop = top + (height - markHeight) / 2f
        val markRight = markLeft + markWidth
        val markBottom = markTop + markHeight
        val shadowOffset = 5f * unit
        val corner = 11f * unit

        // The translucent shadow is drawn first, 5 units lower, so the body drawn next covers all
        // of it except the bottom edge.
        paint.color = android.graphics.Color.argb(40, 32, 42, 40)
        canvas.drawRoundRect(
            markLeft,
            markTop + shadowOffset,
            markRight,
            markBottom + shadowOffset,
            corner,
            corner,
            paint,
        )
        paint.color = theme.rgb(242, 243, 237)
        canvas.drawRoundRect(markLeft, markTop, markRight, markBottom, corner, corner, paint)

        // Clipping to the rounded body makes the top colour band follow the rounded corners;
        // restore removes the clip before the controls are drawn.
        canvas.save()
        val roundedBody = Path()
        roundedBody.addRoundRect(
            markLeft,
            markTop,
            markRight,
            markBottom,
            corner,
            corner,
            Path.Direction.CW,
        )
        canvas.clipPath(roundedBody)
        paint.color = theme.rgb(198, 83, 61)
        canvas.drawRect(markLeft, markTop, markRight, markTop + 17f * unit, paint)
        canvas.restore()

        // The cross is two rounded bars of the same size, one horizontal and one vertical,
        // crossing at (controlX, controlY); the two circles sit on the same line further right.
        paint.color = theme.rgb(32, 42, 40)
        val controlY = markTop + 49f * unit
        val controlX = markLeft + 28f * unit
        val armHalfLength = 11f * unit
        val armHalfWidth = 6.5f * unit / 2f
        val radius = 1.5f * unit
        canvas.drawRoundRect(
            controlX - armHalfLength,
            controlY - armHalfWidth,
            controlX + armHalfLength,
            controlY + armHalfWidth,
            radius,
            radius,
            paint,
        )
        canvas.drawRoundRect(
            controlX - armHalfWidth,
            controlY - armHalfLength,
            controlX + armHalfWidth,
            controlY + armHalfLength,
            radius,
            radius,
            paint,
        )
        canvas.drawCircle(markLeft + 62f * unit, controlY, 5f * unit, paint)
        canvas.drawCircle(markLeft + 79f * unit, controlY, 5f * unit, paint)
    }

    /**
     * With no games it draws a placeholder panel and returns early. Otherwise cards are clipped to
     * the shelf area, so cards enlarged by focus or cut off at the edge do not paint over the
     * header or filters.
     */
    private fun drawShelf(canvas: Canvas) {
        val layout = layout()
        paint.setColor(theme.rgb(32, 42, 40))
        text(canvas, t("全部游戏", "All Games"), layout.shelfTitleX, layout.shelfTitleY, 27f, true)
        if (visibleGames.isEmpty()) {
            paint.setColor(theme.rgb(242, 243, 237))
            canvas.drawRoundRect(layout.emptyLeft, layout.emptyTop, layout.emptyRight,
                layout.emptyBottom, 18f, 18f, paint)
            paint.setColor(theme.rgb(46, 101, 92))
            text(canvas, t("此分类还没有游戏", "No games in this category"),
                layout.emptyTitleX, layout.emptyTitleY, 32f, true)
            paint.setColor(theme.rgb(86, 97, 93))
            text(canvas, t("请在设置中配置并同步远程资料库", "Configure and sync a remote library in Settings"),
                layout.emptyHintX, layout.emptyHintY, 20f, false)
            return
        }
        val firstIndex = firstShelfIndex()
        canvas.save()
        canvas.clipRect(layout.clipLeft, layout.clipTop, layout.clipRight, layout.clipBottom)
        for (slot in 0 until homeRenderSlots()) {
            val index = firstIndex + slot
            // The render grid can have more slots than remaining games; the loop stops at the end
            // of the list.
            if (index >= visibleGames.size) break
            val x = layout.cardOriginX + (slot % layout.shelfRenderColumns).toFloat() * layout.cardPitch
            val y = layout.cardOriginY + (slot / layout.shelfRenderColumns).toFloat() * layout.cardPitchY
            drawCard(canvas, visibleGames[index], x, y, focusAmount(ZONE_CARDS, index))
        }
        canvas.restore()

        paint.setColor(android.graphics.Color.argb(115, 86, 97, 93))
        text(canvas, t("‹   方向键左右浏览游戏   ›", "‹   Browse with Left / Right   ›"),
            layout.hintX, layout.hintY, 21f, false)
    }

    /**
     * Draws one 252 by 300 card at logical (x, y); focus runs from 0 to 1 during the focus
     * animation. Focus enlarges the card by up to 4% around (x + 126, y + 145), deepens its shadow
     * and drops it lower. For example, focus 0.5 gives shadow alpha round(49.5) = 50 and a drop of
     * 7 + 3 = 10 px.
     */
    private fun drawCard(canvas: Canvas, game: Game, x: Float, y: Float, focus: Float) {
        canvas.save()
        if (focus > 0f) {
            val scale = 1f + 0.04f * focus
            canvas.scale(scale, scale, x + 126f, y + 145f)
        }
        paint.setColor(Color.argb(
            Math.round(34f + 31f * focus),
            Math.round(33f + 13f * focus),
            Math.round(48f + 53f * focus),
            Math.round(44f + 48f * focus),
        ))
        canvas.drawRoundRect(x, y + 7f + 6f * focus, x + 252f, y + 300f + 7f + 6f * focus, 15f, 15f, paint)
        paint.setColor(theme.rgb(242, 243, 237))
        canvas.drawRoundRect(x, y, x + 252f, y + 300f, 15f, 15f, paint)

        // The cover area is 252 by 168, a 1.5 to 1 ratio. A wider bitmap is cropped at both sides:
        // 400 by 200 gives a source width of 300 starting at x = 50. A narrower one is cropped at
        // top and bottom: 300 by 300 gives a source height of 200 starting at y = 50.
        val cover = coverLoader.cover(game)
        destination.set(x, y, x + 252f, y + 168f)
        // Default art is looked up only when no loaded cover exists, so a real cover never gets
        // the default label.
        val defaultCoverArt = if (cover == null) {
            LibraryCoverArt.defaultCoverArt(game)
        } else {
            null
        }
        val fallback = cover ?: defaultCover(defaultCoverArt)
        if (fallback != null) {
            val bitmapRatio = fallback.width.toFloat() / fallback.height.toFloat()
            if (bitmapRatio > 1.5f) {
                val sourceWidth = Math.round(fallback.height.toFloat() * 1.5f)
                val left = (fallback.width - sourceWidth) / 2
                source.set(left, 0, left + sourceWidth, fallback.height)
            } else {
                val sourceHeight = Math.round(fallback.width.toFloat() / 1.5f)
                val top = (fallback.height - sourceHeight) / 2
                source.set(0, top, fallback.width, top + sourceHeight)
            }
            paint.isFilterBitmap = true
            canvas.drawBitmap(fallback, source, destination, paint)
            // The name and "No cover" label are drawn only over default art, not over a real
            // cover.
            if (cover == null && defaultCoverArt != null) {
                drawDefaultCoverLabel(canvas, game, defaultCoverArt, x, y)
            }
        } else {
            // With no bitmap at all, a dark block shows a short system tag. The earlier branch
            // wins, so a game for which two flags hold gets the tag of the first one checked; any
            // system not listed falls back to its display name.
            paint.setColor(theme.rgb(31, 42, 40))
            canvas.drawRect(destination, paint)
            paint.setColor(theme.rgb(198, 83, 61))
            text(canvas, when {
                game.isFDS -> "FDS"
                game.isMegaDrive -> "MD"
                game.isMasterSystem -> "SMS"
                game.isGameGear -> "GG"
                game.isSG1000 -> "SG"
                "gameBoy" == game.system -> "GB"
                "gameBoyColor" == game.system -> "GBC"
                game.isGameBoyAdvance -> "GBA"
                game.isPlayStation -> "PS1"
                game.isMegaCD -> "MCD"
                game.isSega32X -> "32X"
                game.isSaturn -> "SAT"
                game.isWonderSwan -> "WS"
                game.isNeoGeoPocket -> "NGP"
                game.isPCEngineCD -> "PCCD"
                game.isPCEngine -> "PCE"
                game.isSNES -> "SNES"
                game.isNintendo64 -> "N64"
                game.isPGM -> "PGM"
                game.isAtari2600 -> "2600"
                game.isAtari5200 -> "5200"
                game.isAtari7800 -> "7800"
                game.isArcade -> "ARC"
                else -> LibraryGatewayPresentation.systemName(game.system)
            }, x + 83f, y + 96f, 32f, true)
        }

        paint.setColor(theme.rgb(32, 42, 40))
        // The title is cut to 225 px, which fits the card width less the 12 px left inset.
        textEllipsized(canvas, localizedTitle(game), x + 12f, y + 211f, 21f, 225f, true)
        paint.setColor(theme.rgb(86, 97, 93))
        val system = LibraryGatewayPresentation.systemName(game.system)
        text(canvas, AppLanguage.category(applicationContext, game.category) + " / " + system,
            x + 12f, y + 244f, 16f, false)
        // The third line is either a warning, when PGMDrivers does not support the game's driver,
        // or the game's origin: built-in, remote (gateway status plus source name) or local.
        if (game.isPGM && !PGMDrivers.supported(game.arcadeDriverID)) {
            paint.setColor(theme.rgb(198, 83, 61))
            text(canvas, t("保护芯片尚未接通", "Protection not wired yet"),
                x + 12f, y + 272f, 13f, false)
        } else {
            text(canvas, when {
                game.isBundled -> t("内置原创游戏", "Built-in original")
                game.isRemote ->
                    AppLanguage.rendered(
                        applicationContext,
                        LibraryGatewayPresentation.statusLabel(
                            gateway.item(game).status,
                            AppLanguage.englishSource(applicationContext),
                        ),
                    ) + " · " + game.remoteSourceName
                else -> t("本机 ROM", "Local ROM")
            }, x + 12f, y + 272f, 13f, false)
        }
        // Favourite badge: a dark circle centred at (x + 222, y + 138) with radius 20, and a star
        // centred in the 40 by 40 box around the same point.
        if (game.favorite) {
            paint.setColor(android.graphics.Color.argb(205, 24, 24, 24))
            canvas.drawCircle(x + 222f, y + 138f, 20f, paint)
            paint.setColor(theme.rgb(245, 190, 45))
            centerText(canvas, "★", x + 202f, y + 118f, 40f, 40f, 20f, true)
        }
        // The focus outline fades in with focus. Style and alpha are reset afterwards because the
        // next element drawn with the shared paint expects an opaque fill.
        if (focus > 0f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            val accentRgb = theme.rgb(46, 101, 92)
            paint.color = Color.argb(
                Math.round(255f * focus),
                Color.red(accentRgb),
                Color.green(accentRgb),
                Color.blue(accentRgb),
            )
            canvas.drawRoundRect(x, y, x + 252f, y + 300f, 15f, 15f, paint)
            paint.style = Paint.Style.FILL
            paint.alpha = 255
        }
        canvas.restore()
    }

    /**
     * containsKey tells a cached failure (stored as null) apart from a name not yet tried, so each
     * asset is opened and decoded at most once.
     */
    private fun defaultCover(art: String?): Bitmap? {
        if (art == null) return null
        if (defaultCovers.containsKey(art)) return defaultCovers[art]
        val bitmap = try {
            applicationContext.assets.open("default-covers/$art.png").use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (error: IOException) {
            Log.w("LibraryView", "default cover $art missing", error)
            null
        }
        defaultCovers[art] = bitmap
        return bitmap
    }

    /**
     * Draws over default art in the colour LibraryCoverArt gives for that art. The generic
     * "default" art shows only a larger picture icon and "No cover"; other art shows the
     * ellipsized name above a smaller icon and label.
     */
    private fun drawDefaultCoverLabel(
        canvas: Canvas,
        game: Game,
        art: String,
        x: Float,
        y: Float,
    ) {
        paint.color = LibraryCoverArt.defaultCoverInk(art)
        val left = x + 16.632f
        if ("default" == art) {
            val baseline = y + 141.96f
            drawPictureIcon(canvas, left, baseline, 1.35f)
            text(canvas, t("未上传封面", "No cover"), left + 22f, baseline, 13.5f, false)
            return
        }

        val title = LibraryCoverArt.defaultCoverName(game, art)
        textEllipsized(
            canvas,
            title,
            left,
            y + 134.40001f,
            18.5f,
            216.72f,
            true,
        )
        val baseline = y + 152.04f
        drawPictureIcon(canvas, left, baseline, 1f)
        text(canvas, t("未上传封面", "No cover"), left + 16f, baseline, 10f, false)
    }

    /**
     * Small picture icon whose 12 by 9.5 frame sits on the baseline, with a mountain shape and a
     * sun dot inside; every size is multiplied by scale. The paint is left in fill style.
     */
    private fun drawPictureIcon(
        canvas: Canvas,
        left: Float,
        baseline: Float,
        scale: Float,
    ) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1.4f * scale
        canvas.drawRoundRect(
            left,
            baseline - 9.5f * scale,
            left + 12f * scale,
            baseline,
            1.5f * scale,
            1.5f * scale,
            paint,
        )
        paint.style = Paint.Style.FILL
        val mountain = Path()
        mountain.moveTo(left + 1.5f * scale, baseline - 1.5f * scale)
        mountain.lineTo(left + 5f * scale, baseline - 5.5f * scale)
        mountain.lineTo(left + 7.5f * scale, baseline - 3.5f * scale)
        mountain.lineTo(left + 9f * scale, baseline - 5f * scale)
        mountain.lineTo(left + 10.5f * scale, baseline - 1.5f * scale)
        mountain.close()
        canvas.drawPath(mountain, paint)
        canvas.drawCircle(left + 8.6f * scale, baseline - 7.2f * scale, 1.1f * scale, paint)
    }

    /**
     * Each pill's row and column come from LibraryGrid.filterSlot, which takes the group split
     * into account. A focused pill grows by up to 3% and gets an outline 3 px outside it; pills
     * are 59 px tall.
     */
    private fun drawFilters(canvas: Canvas) {
        for (index in filters.indices) {
            val layout = layout()
            val position = LibraryGrid.filterSlot(index, filterGroupSplit, filterColumns())
            val row = position[0]
            val column = position[1]
            val x = layout.filterOriginX + column.toFloat() * layout.filterPitch
            val y = layout.filterOriginY + row.toFloat() * layout.filterRowPitch
            val focus = focusAmount(ZONE_FILTERS, index)
            val filterWidth = layout.filterWidth
            canvas.save()
            if (focus > 0f) {
                val scale = 1f + 0.03f * focus
                canvas.scale(scale, scale, x + filterWidth / 2f, y + 30f - 0.5f)
            }
            paint.setColor(theme.rgb(224, 229, 224))
            canvas.drawRoundRect(x, y, x + filterWidth, y + 60f - 1f, 13f, 13f, paint)
            if (focus > 0f) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                val accentRgb = theme.rgb(46, 101, 92)
                paint.color = Color.argb(
                    Math.round(255f * focus),
                    Color.red(accentRgb),
                    Color.green(accentRgb),
                    Color.blue(accentRgb),
                )
                canvas.drawRoundRect(x - 3f * focus, y - 3f * focus, x + filterWidth + 3f * focus,
                    y + 60f - 1f + 3f * focus, 15f, 15f, paint)
                paint.style = Paint.Style.FILL
                paint.alpha = 255
            }
            paint.setColor(theme.rgb(32, 42, 40))
            centerText(canvas, filters[index].label, x, y, filterWidth, 60f - 1f, 18f, true)
            canvas.restore()
        }
    }

    /**
     * Shows the controls hint and how many input devices GamepadMapping counts as controllers; the
     * count is taken again on every frame.
     */
    private fun drawFooter(canvas: Canvas) {
        paint.setColor(android.graphics.Color.argb(185, 86, 97, 93))
        val layout = layout()
        text(canvas, t("A：打开游戏    长按 A：游戏选项    B/L/返回：返回",
            "A: Open    Hold A: Game Options    B/L/Back: Back"),
            layout.footerX, layout.footerY, 16f, false)
        val gamepads = connectedGamepads()
        text(canvas, if (gamepads > 0) t("手柄已连接：", "Controllers: ") + gamepads
            else t("未检测到外接手柄", "No controller detected"),
            layout.footerControllerX, layout.footerY, 14f, false)
    }

    /**
     * Direction keys go through NavigationInputRouter, which returns 0 or a D-pad key code; they
     * are always consumed, even when the router returns 0. The resume prompt is checked only after
     * the directions, because applyDirection handles prompt movement itself.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val direction = navigationInput.keyDown(
            keyCode,
            event.deviceId,
            event.repeatCount,
            event.eventTime,
        )
        if (NavigationInputRouter.isDirectionalKey(keyCode)) {
            if (direction != 0) applyDirection(direction)
            return true
        }
        // While the prompt is open every other key goes to it, so the activation and long-press
        // logic below cannot run.
        if (resumePromptGame != null) return handleResumePromptKey(keyCode, event)
        if (isActivationKey(event)) {
            // The first press arms the long-press timer. A repeat that the system marks as a long
            // press cancels the timer and fires the long press at once, so holding the key never
            // waits longer than either path.
            if (event.repeatCount == 0) {
                centerPressPending = true
                centerLongPressed = false
                postDelayed(centerLongPress, 550)
            } else if (event.isLongPress && centerPressPending) {
                removeCallbacks(centerLongPress)
                centerLongPress.run()
            }
            return true
        }
        // Cancel leaves the browser; on the home screen it falls through to the default handling.
        if (GamepadMapping.isCancel(event) && browserOpen) {
            closeBrowser()
            return true
        }
        if (browserOpen) return handleBrowserKey(keyCode, event)
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_MODE ||
            keyCode == KeyEvent.KEYCODE_INFO
        ) {
            if (zone == ZONE_CARDS && visibleGames.isNotEmpty()) {
                listener.onGameMenuRequested(visibleGames[cardIndex])
            } else {
                listener.onInfoRequested()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Releasing the activation key opens the focused item only when the press is still pending and
     * the long press did not fire. Presses taken by the resume prompt never set
     * centerPressPending, so releasing them activates nothing.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (NavigationInputRouter.isDirectionalKey(keyCode)) {
            navigationInput.keyUp(keyCode, event.deviceId)
            return true
        }
        if (!isActivationKey(event)) return super.onKeyUp(keyCode, event)

        removeCallbacks(centerLongPress)
        val shouldActivate = centerPressPending && !centerLongPressed
        centerPressPending = false
        centerLongPressed = false
        if (shouldActivate) activate()
        return true
    }

    /**
     * Only ACTION_UP acts; other touch actions are consumed so the gesture keeps coming here. The
     * touch point is mapped back to logical canvas coordinates by undoing onDraw's centring and
     * scale, then tested against the header, the shelf, the browser grid and the filters in turn.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action != MotionEvent.ACTION_UP) return true
        val layout = layout()
        val canvasScale = minOf(width.toFloat() / layout.canvasWidth, height.toFloat() / layout.canvasHeight)
        val x = (event.x - (width.toFloat() - layout.canvasWidth * canvasScale) * 0.5f) / canvasScale
        val y = (event.y - (height.toFloat() - layout.canvasHeight * canvasScale) * 0.5f) / canvasScale
        // The header touch band reaches 12 logical px past the first and last pills.
        val headerLeft = headerStartX() - 12f
        val headerRight = headerStartX() + (headerActionCount() - 1).toFloat() * headerPitch() +
            headerPillWidth() + 12f
        if (!browserOpen && y in layout.headerTouchTop..layout.headerTouchBottom &&
            x in headerLeft..headerRight
        ) {
            // The pill index is the distance from 7 px left of the first pill divided by the
            // pitch; anything outside the pill count is ignored.
            val index = ((x - (headerStartX() - 7f)) / headerPitch()).toInt()
            if (index in 0 until headerActionCount()) {
                headerIndex = index
                zone = ZONE_HEADER
                activate()
            }
            return true
        }
        // A shelf tap focuses the card and calls performClick, which goes through activate and
        // opens the game.
        if (!browserOpen && y >= layout.cardOriginY && y <= layout.clipBottom) {
            val column = ((x - layout.cardOriginX) / layout.cardPitch).toInt()
            val row = ((y - layout.cardOriginY) / layout.cardPitchY).toInt()
            val index = firstShelfIndex() + row * layout.shelfRenderColumns + column
            if (column in 0 until layout.shelfRenderColumns && row in 0 until layout.shelfRenderRows &&
                index in visibleGames.indices
            ) {
                cardIndex = index
                zone = ZONE_CARDS
                performClick()
                invalidate()
            }
            return true
        }
        // The browser test also requires the point to lie inside the 252 by 300 card, so taps in
        // the gaps between cards do nothing.
        if (browserOpen && y >= layout.browserOriginY && y <= layout.browserClipBottom) {
            val totalRows = (visibleGames.size + browserColumns() - 1) / browserColumns()
            val firstVisibleRow = firstBrowserRow(cardIndex / browserColumns(), totalRows)
            val row = ((y - layout.browserOriginY) / layout.browserPitchY).toInt()
            val column = ((x - layout.browserOriginX) / layout.browserPitchX).toInt()
            val xOffset = x - (layout.browserOriginX + column * layout.browserPitchX)
            val yOffset = y - (layout.browserOriginY + row * layout.browserPitchY)
            val index = (firstVisibleRow + row) * browserColumns() + column
            if (row in 0 until browserRenderRows() && column in 0 until browserColumns() &&
                xOffset in 0f..252f && yOffset in 0f..300f && index in visibleGames.indices
            ) {
                cardIndex = index
                zone = ZONE_CARDS
                performClick()
                invalidate()
            }
            return true
        }
        // The final check that filterSlot of the found index gives back the tapped column rejects
        // taps that filterIndexAt resolved to a pill in another column. Taps inside a pill open
        // the browser for it.
        if (!browserOpen && y in layout.filterTouchTop..layout.filterTouchBottom) {
            val row = ((y - layout.filterOriginY) / layout.filterRowPitch).toInt()
            val column = ((x - layout.filterOriginX) / layout.filterPitch).toInt()
            val index = LibraryGrid.filterIndexAt(
                row,
                column,
                filterGroupSplit,
                filters.size,
                filterColumns(),
            )
            val xOffset = x - (layout.filterOriginX + column * layout.filterPitch)
            val yOffset = y - (layout.filterOriginY + row * layout.filterRowPitch)
            if (row in 0 until filterRows() && column in 0 until filterColumns() &&
                xOffset in 0f..layout.filterWidth && yOffset in 0f..layout.filterHeight &&
                index >= 0 &&
                LibraryGrid.filterSlot(index, filterGroupSplit, filterColumns())[1] == column
            ) {
                filterIndex = index
                zone = ZONE_FILTERS
                activate()
            }
            return true
        }
        return true
    }

    /**
     * Joystick moves pass both hat and stick axes to the router, which returns a direction only
     * when it decides a step is due; direction moves are consumed either way.
     */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (GamepadMapping.isJoystickSource(event.source) && event.action == MotionEvent.ACTION_MOVE) {
            val direction = navigationInput.axes(
                event.deviceId,
                event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y),
                event.eventTime,
            )
            if (direction != 0) applyDirection(direction)
            return true
        }
        return super.onGenericMotionEvent(event)
    }

    /**
     * Touch and accessibility clicks end in activate, after the superclass call has done its click
     * handling.
     */
    override fun performClick(): Boolean {
        super.performClick()
        activate()
        return true
    }

    /**
     * beginFocusFrame records a focus change before anything is drawn. Another frame is requested
     * while the focus animation is still running. Drawing uses the letterbox transform that
     * toViewBounds and onTouchEvent invert.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        beginFocusFrame()
        if (focusMotion() < 1f) postInvalidateOnAnimation()
        val layout = layout()
        val scale = minOf(width.toFloat() / layout.canvasWidth, height.toFloat() / layout.canvasHeight)
        val left = (width.toFloat() - layout.canvasWidth * scale) * 0.5f
        val top = (height.toFloat() - layout.canvasHeight * scale) * 0.5f
        canvas.save()
        canvas.translate(left, top)
        canvas.scale(scale, scale)
        drawCanvas(canvas)
        if (browserOpen) {
            drawBrowser(canvas)
        } else {
            drawHeader(canvas)
            drawShelf(canvas)
            drawFilters(canvas)
            drawFooter(canvas)
        }
        if (resumePromptGame != null) drawResumePrompt(canvas)
        canvas.restore()
        val now = SystemClock.uptimeMillis()
        // A new delayed repaint is posted only when the last one is over 30 s old, so frequent
        // redraws never queue more than one for the clock.
        if (now - lastClockInvalidate > 30_000L) {
            lastClockInvalidate = now
            postInvalidateDelayed(30_000L)
        }
    }

    /**
     * In the browser, the menu-type keys open the game menu for the focused card and are consumed
     * even when there is no card.
     */
    private fun handleBrowserKey(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BUTTON_MODE ||
            keyCode == KeyEvent.KEYCODE_INFO
        ) {
            if (zone == ZONE_CARDS && visibleGames.isNotEmpty()) {
                listener.onGameMenuRequested(visibleGames[cardIndex])
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Browser grid movement. Up from the top row or from the header goes to the header (the back
     * pill). Down moves from the header to the cards when there are any. Left and right stay
     * within a row: with 4 columns, Left on index 4 and Right on index 7 do nothing.
     */
    private fun applyBrowserDirection(direction: Int) {
        when (direction) {
            KeyEvent.KEYCODE_DPAD_UP ->
                if (zone == ZONE_CARDS && cardIndex >= browserColumns()) {
                    cardIndex -= browserColumns()
                } else {
                    zone = ZONE_HEADER
                }

            KeyEvent.KEYCODE_DPAD_DOWN ->
                when {
                    zone == ZONE_HEADER && visibleGames.isNotEmpty() -> zone = ZONE_CARDS
                    zone == ZONE_CARDS &&
                        cardIndex + browserColumns() < visibleGames.size ->
                        cardIndex += browserColumns()
                }

            KeyEvent.KEYCODE_DPAD_LEFT ->
                if (zone == ZONE_CARDS && cardIndex % browserColumns() > 0) cardIndex -= 1

            KeyEvent.KEYCODE_DPAD_RIGHT ->
                if (zone == ZONE_CARDS && cardIndex + 1 < visibleGames.size &&
                    cardIndex % browserColumns() < browserColumns() - 1
                ) {
                    cardIndex += 1
                }

            else -> Unit
        }
        invalidate()
    }

    /**
     * The back pill is the only header target in the browser, so its glow uses zoneFocusAmount,
     * which ignores the index. A search title adds the query in quotes. The visible rows match
     * renderedCardIndices.
     */
    private fun drawBrowser(canvas: Canvas) {
        val layout = layout()
        drawPill(canvas, layout.browserBackX, layout.browserBackY, layout.browserBackWidth,
            layout.browserBackHeight, t("‹ 返回", "‹ Back"), zoneFocusAmount(ZONE_HEADER))
        paint.setColor(theme.rgb(32, 42, 40))
        val filterLabel = browserFilter?.label ?: t("全部游戏", "All Games")
        val title = if (browserFilter?.kind == FilterKind.SEARCH && searchQuery.isNotEmpty()) {
            "$filterLabel：“$searchQuery”"
        } else {
            filterLabel
        }
        text(canvas, title, layout.browserTitleX, layout.browserTitleY,
            layout.browserTitleSize, true)
        paint.setColor(theme.rgb(86, 97, 93))
        text(canvas, visibleGames.size.toString() + t(" 款游戏", " games"),
            layout.browserCountX, layout.browserCountY, 18f, false)
        if (visibleGames.isEmpty()) {
            paint.setColor(theme.rgb(242, 243, 237))
            canvas.drawRoundRect(layout.browserEmptyLeft, layout.browserEmptyTop,
                layout.browserEmptyRight, layout.browserEmptyBottom, 18f, 18f, paint)
            paint.setColor(theme.rgb(46, 101, 92))
            text(canvas, t("没有符合条件的游戏", "No matching games"),
                layout.browserEmptyTitleX, layout.browserEmptyTitleY, 32f, true)
            paint.setColor(theme.rgb(86, 97, 93))
            text(canvas, t("按 B、L 或返回键回到游戏库", "Press B, L or Back to return"),
                layout.browserEmptyHintX, layout.browserEmptyHintY, 20f, false)
            drawBrowserFooter(canvas)
            return
        }
        val totalRows = (visibleGames.size + browserColumns() - 1) / browserColumns()
        val firstVisibleRow = firstBrowserRow(cardIndex / browserColumns(), totalRows)
        val firstIndex = firstVisibleRow * browserColumns()
        val lastExclusive = min(visibleGames.size,
            firstIndex + browserColumns() * browserRenderRows())
        canvas.save()
        canvas.clipRect(layout.browserClipLeft, layout.browserClipTop,
            layout.browserClipRight, layout.browserClipBottom)
        for (index in firstIndex until lastExclusive) {
            val localIndex = index - firstIndex
            val row = localIndex / browserColumns()
            val column = localIndex % browserColumns()
            val x = layout.browserOriginX + column * layout.browserPitchX
            val y = layout.browserOriginY + row * layout.browserPitchY
            drawCard(canvas, visibleGames[index], x, y, focusAmount(ZONE_CARDS, index))
        }
        canvas.restore()
        drawBrowserFooter(canvas)
    }

    /**
     * The page number is the focused row, counted from 1, out of the total rows. For example, 10
     * games in 4 columns with focus on index 9 shows "3 / 3".
     */
    private fun drawBrowserFooter(canvas: Canvas) {
        paint.setColor(android.graphics.Color.argb(185, 86, 97, 93))
        val layout = layout()
        text(canvas, t("A：打开游戏    菜单：游戏选项    B/L/返回：返回",
            "A: Open    Menu: Options    B/L/Back: Back"),
            layout.browserFooterX, layout.browserFooterY, 16f, false)
        if (visibleGames.isNotEmpty()) {
            val page = (cardIndex / browserColumns()) + 1
            val pages = max(1, (visibleGames.size + browserColumns() - 1) / browserColumns())
            text(canvas, "$page / $pages", layout.browserPageX,
                layout.browserFooterY, 16f, false)
        }
    }

    /**
     * Rounded label pill that grows by up to 3% around its centre and gets an outline 3 px outside
     * its edges, both scaled by focus.
     */
    private fun drawPill(canvas: Canvas, x: Float, y: Float, width: Float, height: Float, label: String, focus: Float) {
        canvas.save()
        if (focus > 0f) canvas.scale(1f + 0.03f * focus, 1f + 0.03f * focus, x + width / 2f, y + height / 2f)
        paint.setColor(theme.rgb(224, 229, 224))
        canvas.drawRoundRect(x, y, x + width, y + height, 13f, 13f, paint)
        if (focus > 0f) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 3f
            val accentRgb = theme.rgb(46, 101, 92)
            paint.color = Color.argb(
                Math.round(255f * focus),
                Color.red(accentRgb),
                Color.green(accentRgb),
                Color.blue(accentRgb),
            )
            canvas.drawRoundRect(x - 3f * focus, y - 3f * focus, x + width + 3f * focus, y + height + 3f * focus, 15f, 15f, paint)
            paint.style = Paint.Style.FILL
            paint.alpha = 255
        }
        paint.setColor(theme.rgb(32, 42, 40))
        centerText(canvas, label, x, y, width, height, 18f, true)
        canvas.restore()
    }

    private fun text(canvas: Canvas, value: String, x: Float, baseline: Float, size: Float, bold: Boolean) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        canvas.drawText(value, x, baseline, paint)
    }

    /**
     * Right-aligned text. If the text is too wide, characters are dropped from the end until the
     * text plus an ellipsis fits, keeping at least one character; the result is then measured
     * again and drawn so it ends at right.
     */
    private fun rightText(
        canvas: Canvas,
        value: String,
        right: Float,
        baseline: Float,
        size: Float,
        bold: Boolean,
        maxWidth: Float,
    ) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        var shown = value
        if (paint.measureText(shown) > maxWidth) {
            while (shown.length > 1 && paint.measureText("$shown…") > maxWidth) {
                shown = shown.substring(0, shown.length - 1)
            }
            shown = "$shown…"
        }
        canvas.drawText(shown, right - paint.measureText(shown), baseline, paint)
    }

    /**
     * Centres the font's top-to-bottom box vertically. For example, height 59 with metrics top -20
     * and bottom 5 gives baseline y + (59 - 5 - 20) / 2 + 20 = y + 37, which leaves 17 px above
     * and below the text.
     */
    private fun centerText(
        canvas: Canvas,
        value: String,
        x: Float,
        y: Float,
        width: Float,
        height: Float,
        size: Float,
        bold: Boolean,
    ) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        val metrics = paint.fontMetrics
        val baseline = y + (height - metrics.bottom + metrics.top) * 0.5f - metrics.top
        canvas.drawText(value, x + (width - paint.measureText(value)) * 0.5f, baseline, paint)
    }

    /**
     * Left-aligned text cut to width by dropping characters from the end; the ellipsis is added
     * only when something was removed and more than one character remains.
     */
    private fun textEllipsized(
        canvas: Canvas,
        value: String,
        x: Float,
        baseline: Float,
        size: Float,
        width: Float,
        bold: Boolean,
    ) {
        paint.textSize = size
        paint.typeface = AppFont.of(bold)
        var shown = value
        while (shown.length > 1 && paint.measureText(shown) > width) {
            shown = shown.substring(0, shown.length - 1)
        }
        // Drop one more character to make room for the ellipsis.
        if (shown != value && shown.length > 1) {
            shown = shown.substring(0, shown.length - 1) + "…"
        }
        canvas.drawText(shown, x, baseline, paint)
    }

    /**
     * Darkens the whole canvas, then draws a 660 px tall panel no wider than 800 px, with at least
     * 48 px on each side. The three options sit 135 px apart and the selected one gets a green
     * fill and outline. Labels are picked in the English or Chinese source form and then passed
     * through AppLanguage.rendered.
     */
    private fun drawResumePrompt(canvas: Canvas) {
        val layout = layout()
        paint.setColor(android.graphics.Color.argb(200, 0, 0, 0))
        canvas.drawRect(0f, 0f, layout.canvasWidth, layout.canvasHeight, paint)
        val panelWidth = min(800f, layout.canvasWidth - 96f)
        val left = (layout.canvasWidth - panelWidth) / 2f
        val right = left + panelWidth
        val panelHeight = 660f
        val top = (layout.canvasHeight - panelHeight) / 2f
        paint.setColor(theme.rgb(25, 27, 29))
        canvas.drawRoundRect(left, top, right, top + panelHeight, 28f, 28f, paint)
        paint.setColor(android.graphics.Color.WHITE)
        text(canvas, t("继续之前的游戏？", "Continue previous game?"), left + 48f, top + 82f, 34f, true)
        paint.setColor(theme.rgb(170, 176, 180))
        text(canvas, t("本机已有存档；重新开始不会删除它", "A local save exists; restarting will not delete it"),
            left + 48f, top + 123f, 18f, false)
        val english = AppLanguage.englishSource(applicationContext)
        val rows = if (english) {
            arrayOf(arrayOf("Continue", "Restore the latest save"),
                arrayOf("Restart", "Start from the beginning"),
                arrayOf("Cancel", "Stay in the library"))
        } else {
            arrayOf(arrayOf("继续游戏", "从最近存档恢复"),
                arrayOf("重新开始", "从游戏开头进入"),
                arrayOf("取消", "留在游戏库"))
        }
        for (index in rows.indices) {
            val selected = resumePromptSelection == index
            val y = top + 170f + index * 135f
            paint.setColor(if (selected) theme.rgb(45, 116, 82) else theme.rgb(48, 51, 54))
            canvas.drawRoundRect(left + 48f, y, right - 48f, y + 112f, 14f, 14f, paint)
            if (selected) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.color = theme.rgb(119, 238, 177)
                canvas.drawRoundRect(left + 48f, y, right - 48f, y + 112f, 14f, 14f, paint)
                paint.style = Paint.Style.FILL
            }
            paint.setColor(android.graphics.Color.WHITE)
            text(canvas, AppLanguage.rendered(applicationContext, rows[index][0]),
                left + 82f, y + 50f, 26f, true)
            paint.setColor(theme.rgb(185, 191, 194))
            text(canvas, AppLanguage.rendered(applicationContext, rows[index][1]),
                left + 82f, y + 84f, 17f, false)
        }
    }

    /**
     * Returns true when the back press closed the browser; false lets the host handle it.
     */
    fun handleBack(): Boolean {
        if (browserOpen) {
            closeBrowser()
            return true
        }
        return false
    }

    /**
     * Null when the list is empty or cardIndex is out of range.
     */
    fun selectedGameID(): String? {
        return if (visibleGames.isNotEmpty() && cardIndex in visibleGames.indices) {
            visibleGames[cardIndex].id
        } else {
            null
        }
    }

    /**
     * Captures the browser state and the focused game so restoreNavigation can rebuild them after
     * the list changes.
     */
    fun navigationSnapshot(): NavigationSnapshot {
        val filter = browserFilter
        return NavigationSnapshot(
            browserOpen,
            filter?.kind,
            filter?.label ?: "",
            filter?.value ?: "",
            filter?.collection?.id ?: "",
            searchQuery,
            selectedGameID(),
        )
    }

    /**
     * A null snapshot does nothing. A filter still in filters is reused first; otherwise only
     * kinds that do not depend on that list are recreated, and a source only while its server
     * config still exists. openBrowser resets cardIndex, so the saved game is looked up
     * afterwards. If no filter can be restored, only the home selection is restored.
     */
    fun restoreNavigation(snapshot: NavigationSnapshot?) {
        if (snapshot == null) return
        if (snapshot.browserOpen && snapshot.filterKind != null) {
            // Shelves that are not in the filter list are rebuilt from the saved identity.
            val restoredFilter = matchingFilter(snapshot)
                ?: if (snapshot.filterKind == FilterKind.ADDED ||
                    snapshot.filterKind == FilterKind.RECENT ||
                    snapshot.filterKind == FilterKind.SEARCH ||
                    (snapshot.filterKind == FilterKind.SOURCE &&
                        ServerConfig.find(applicationContext, snapshot.filterValue) != null)
                ) {
                    LibraryFilter(
                        snapshot.filterKind,
                        snapshot.filterLabel,
                        snapshot.filterValue,
                        null,
                    )
                } else {
                    null
                }
            if (restoredFilter != null) {
                openBrowser(restoredFilter, snapshot.query)
                restoreCard(snapshot.selectedGameID)
                zone = if (visibleGames.isNotEmpty()) ZONE_CARDS else ZONE_HEADER
                invalidate()
                return
            }
        }
        restoreHomeSelection(snapshot.selectedGameID)
    }

    /**
     * A missing collection is compared as the empty string, matching how navigationSnapshot stores
     * it.
     */
    private fun matchingFilter(snapshot: NavigationSnapshot): LibraryFilter? {
        return filters.firstOrNull {
            it.kind == snapshot.filterKind &&
                it.value == snapshot.filterValue &&
                (it.collection?.id ?: "") == snapshot.collectionID
        }
    }

    fun restoreHomeSelection(gameID: String?) {
        if (gameID == null || browserOpen) return
        restoreCard(gameID)
        invalidate()
    }

    /**
     * Applies stored state to the played game, rebuilds the current list so its new order shows,
     * and puts focus back on that game. When the list is empty, focus falls back to the header.
     */
    fun refreshAfterPlaying(playedGameID: String) {
        allGames.firstOrNull { game -> game.id == playedGameID }?.let { game ->
            LibraryState.apply(applicationContext, game)
        }

        val filter = browserFilter
        if (browserOpen && filter != null) {
            populateBrowserGames(filter, searchQuery)
        } else {
            showHomeShelf()
        }
        restoreCard(playedGameID)
        zone = if (visibleGames.isNotEmpty()) ZONE_CARDS else ZONE_HEADER
        invalidate()
    }

    /**
     * A null message clears the status line.
     */
    fun setSyncStatus(message: String?, failed: Boolean) {
        syncStatus = message ?: ""
        syncFailed = failed
        invalidate()
    }

    /**
     * Applies stored state to every game and rebuilds the filters, since categories and shelves
     * can change, then refills the current view and refocuses the preferred game. The focus zone
     * is left as it was.
     */
    fun refreshGameMetadata(preferredGameID: String?) {
        allGames.forEach { game -> LibraryState.apply(applicationContext, game) }
        rebuildFilters()
        val filter = browserFilter
        if (browserOpen && filter != null) {
            populateBrowserGames(filter, searchQuery)
        } else {
            showHomeShelf()
        }
        restoreCard(preferredGameID)
        invalidate()
    }

    /**
     * The snapshot is taken before the lists are cleared, so it still describes the old screen.
     * The cover loader keeps entries only for ids in the new list. The prompt and browser are
     * reset, and the filters and home shelf rebuilt, before navigation is restored; the
     * accessibility event makes services read the nodes again.
     */
    fun replaceGames(updatedGames: List<Game>) {
        val navigation = navigationSnapshot()
        val retainedIds = HashSet<String>()
        for (game in updatedGames) {
            retainedIds.add(game.id)
        }

        allGames.clear()
        allGames.addAll(PS1DiscSetVisibility.visibleGames(updatedGames))
        coverLoader.retain(retainedIds)
        resumePromptGame = null
        resumePromptSelection = 0
        browserOpen = false
        browserFilter = null
        searchQuery = ""
        rebuildFilters()
        showHomeShelf()
        restoreNavigation(navigation)
        sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED)
        invalidate()
    }

    /**
     * Refills visibleGames with all games in home order: the home state reorders the list in
     * place, or the default comparator sorts it. Focus moves to the first card but the zone is
     * left as it was.
     */
    private fun showHomeShelf() {
        visibleGames.clear()
        visibleGames.addAll(allGames)
        if (homeState != null) {
            homeState.orderHome(visibleGames)
        } else {
            visibleGames.sortWith(HomeLibraryState.defaultHomeComparator(newlyImported))
        }
        cardIndex = 0
    }

    /**
     * An unknown source id is ignored; otherwise the browser opens on that server's games with an
     * empty query.
     */
    internal fun openServerSource(sourceID: String) {
        val config = ServerConfig.find(applicationContext, sourceID) ?: return
        openBrowser(LibraryFilter(FilterKind.SOURCE, config.name, sourceID, null), "")
    }

    /**
     * Remote games among those on screen, in display order.
     */
    internal fun displayedRemoteRange(): List<Game> {
        return visibleGames.filter { it.isRemote }
    }

    /**
     * Rebuilds all pills from allGames. The first group is All, New, Classic (if any), collections
     * that are not built-in shelves, and the primary categories present, in GameCategory.PRIMARY
     * order. The platform and maker shelves then follow, capped at MAX_PLATFORM_SHELVES with the
     * rest grouped under Other.
     */
    private fun rebuildFilters() {
        filters.clear()
        filters.add(LibraryFilter(FilterKind.ALL, t("全部游戏", "All Games")))
        filters.add(LibraryFilter(FilterKind.ADDED, t("新到", "New")))
        val commonFilters: MutableList<LibraryFilter> = ArrayList()
        val categories = LinkedHashSet<String>()
        var hasClassic = false
        var hasSaturn = false
        var hasPlayStation = false
        var hasMegaCD = false
        var hasSega32X = false
        var hasWonderSwan = false
        var hasNeoGeoPocket = false
        var hasPCEngine = false
        var hasPCEngineCD = false
        var hasGameBoy = false
        var hasGameBoyAdvance = false
        var hasFamicom = false
        var hasMegaDrive = false
        var hasMasterSystem = false
        var hasGameGear = false
        var hasSG1000 = false
        var hasSNES = false
        var hasNintendo64 = false
        var hasAtari = false
        // One pass sets a flag for each platform family found in the library and collects the
        // categories in use.
        for (game in allGames) {
            hasClassic = hasClassic or game.isClassic
            categories.add(game.category)
            hasSaturn = hasSaturn or game.isSaturn
            hasPlayStation = hasPlayStation or game.isPlayStation
            hasMegaCD = hasMegaCD or game.isMegaCD
            hasSega32X = hasSega32X or game.isSega32X
            hasWonderSwan = hasWonderSwan or game.isWonderSwan
            hasNeoGeoPocket = hasNeoGeoPocket or game.isNeoGeoPocket
            hasPCEngine = hasPCEngine or ("pcEngine" == game.system)
            hasPCEngineCD = hasPCEngineCD or game.isPCEngineCD
            hasGameBoy = hasGameBoy or game.isGameBoy
            hasGameBoyAdvance = hasGameBoyAdvance or game.isGameBoyAdvance
            hasFamicom = hasFamicom or ("nes" == game.system || "fds" == game.system)
            hasMegaDrive = hasMegaDrive or game.isMegaDrive
            hasMasterSystem = hasMasterSystem or game.isMasterSystem
            hasGameGear = hasGameGear or game.isGameGear
            hasSG1000 = hasSG1000 or game.isSG1000
            hasSNES = hasSNES or game.isSNES
            hasNintendo64 = hasNintendo64 or game.isNintendo64
            hasAtari = hasAtari or (game.isAtari2600 || game.isAtari5200 || game.isAtari7800)
        }
        // Maker collections come from the cached remote collections and are keyed by the MAKERS
        // values.
        val collections = RemoteManufacturerCollections(
            RemoteLibraryClient.loadCachedCollections(applicationContext),
            MAKERS.map { it[0] },
        )
        // Cached server counts per maker are used for ranking when present; otherwise local
        // membership is used (see makerRank).
        val generationCounts = RemoteLibraryClient.loadCachedManufacturerCounts(applicationContext)
        val generationMemberships = IntArray(MAKERS.size)
        var hasNeoGeo = false
        var hasPGM = false
        // A game counts for a maker when its arcade manufacturer equals that maker's value or a
        // cached collection for that maker contains it, so one game can count for several makers.
        for (game in allGames) {
            hasNeoGeo = hasNeoGeo or ("neoGeo" == game.system)
            hasPGM = hasPGM or ("pgm" == game.system)
            val group = game.arcadeManufacturer()
            for (index in MAKERS.indices) {
                if (MAKERS[index][0] == group ||
                    belongsToManufacturerCollection(game, MAKERS[index][0], collections)
                ) {
                    generationMemberships[index]++
                }
            }
        }
        val shelves: MutableList<LibraryFilter> = ArrayList()
        val shelfCounts = ArrayList<Int>()
        // The call order sets the on-screen order of the shelves. shelfCounts stays parallel to
        // shelves and feeds the overflow ranking.
        addSystemShelf(shelves, shelfCounts, allGames, hasFamicom, "NES", "nes")
        addSystemShelf(shelves, shelfCounts, allGames, hasMegaDrive || hasMegaCD || hasSega32X,
            "Mega", "megaDrive")
        addSystemShelf(shelves, shelfCounts, allGames,
            hasMasterSystem || hasGameGear || hasSG1000, "Master System", "masterSystem")
        addSystemShelf(shelves, shelfCounts, allGames, hasGameBoy || hasGameBoyAdvance,
            "Game Boy", "gameBoy")
        addSystemShelf(shelves, shelfCounts, allGames, hasSNES, "SNES", "snes")
        addSystemShelf(shelves, shelfCounts, allGames, hasNintendo64, "N64", "nintendo64")
        addSystemShelf(shelves, shelfCounts, allGames, hasPlayStation, "PlayStation", "playStation")
        addSystemShelf(shelves, shelfCounts, allGames, hasSaturn, "Saturn", "saturn")
        addSystemShelf(shelves, shelfCounts, allGames, hasWonderSwan, "WonderSwan", "wonderSwan")
        addSystemShelf(shelves, shelfCounts, allGames, hasPCEngine || hasPCEngineCD, "PC Engine", "pcEngine")
        addSystemShelf(shelves, shelfCounts, allGames, hasAtari, "Atari", "atari2600")
        // A maker shelf is added only when at least one game counts for it.
        for (index in MAKERS.indices) {
            if (generationMemberships[index] != 0) {
                shelves.add(LibraryFilter(FilterKind.MANUFACTURER, MAKERS[index][1],
                    MAKERS[index][0], null))
                shelfCounts.add(makerRank(generationMemberships, generationCounts, index))
            }
        }
        addSystemShelf(shelves, shelfCounts, allGames, hasNeoGeo || hasNeoGeoPocket,
            "Neo Geo", "neoGeo")
        addSystemShelf(shelves, shelfCounts, allGames, hasPGM, "PGM", "pgm")
        otherShelfEntries = null
        // When shelves overflow, indices are sorted by count, largest first; the sort is stable,
        // so equal counts keep their order. The top MAX_PLATFORM_SHELVES - 1 are kept in original
        // order and the Other pill fills the last place. For example, 20 shelves keep 17, fold 3
        // under Other, and show 18 pills.
        if (shelves.size <= MAX_PLATFORM_SHELVES) {
            commonFilters.addAll(shelves)
        } else {
            // Keep the largest shelves in their original order and group the rest under "Other".
            val ranking = shelves.indices.toMutableList()
            ranking.sortWith { left, right ->
                shelfCounts[right].compareTo(shelfCounts[left])
            }
            val retained = HashSet(ranking.subList(0, MAX_PLATFORM_SHELVES - 1))
            val overflow: MutableList<LibraryFilter> = ArrayList()
            for (index in shelves.indices) {
                if (retained.contains(index)) {
                    commonFilters.add(shelves[index])
                } else {
                    overflow.add(shelves[index])
                }
            }
            otherShelfEntries = overflow
            commonFilters.add(LibraryFilter(
                FilterKind.MANUFACTURER,
                t("其他", "Other"),
                OTHER_MAKERS_VALUE,
                null,
            ))
        }
        if (hasClassic) filters.add(LibraryFilter(FilterKind.CLASSIC, AppLanguage.category(applicationContext, "经典")))
        for (collection in RemoteLibraryClient.loadCachedCollections(applicationContext)) {
            if (!collection.isBuiltInShelf()) {
                filters.add(LibraryFilter(FilterKind.COLLECTION, collection.title, collection.id, collection))
            }
        }
        for (category in GameCategory.PRIMARY) {
            if (categories.contains(category)) {
                filters.add(LibraryFilter(FilterKind.CATEGORY, AppLanguage.category(applicationContext, category), category, null))
            }
        }
        // The split is recorded before the platform group is appended.
        filterGroupSplit = filters.size
        filters.addAll(commonFilters)
        // Keeps filterIndex valid when the rebuilt list is shorter.
        filterIndex = clamp(filterIndex, 0, max(0, filters.size - 1))
    }

    /**
     * Adds a system shelf only when present is true, and records how many games match it for
     * ranking; the parameter names shadow the class's filters list, so the shelf goes into the
     * list passed in.
     */
    private fun addSystemShelf(
        filters: MutableList<LibraryFilter>,
        generationMemberships: MutableList<Int>,
        games: List<Game>,
        present: Boolean,
        label: String,
        system: String,
    ) {
        if (!present) return
        var membership = 0
        for (game in games) {
            if (matchesSystem(game, system)) membership++
        }
        filters.add(LibraryFilter(FilterKind.SYSTEM, label, system, null))
        generationMemberships.add(membership)
    }

    /**
     * The list is refilled before cardIndex is reset; focus goes to the cards, or to the back pill
     * when nothing matches.
     */
    private fun openBrowser(filter: LibraryFilter, query: String) {
        browserOpen = true
        browserFilter = filter
        searchQuery = query
        populateBrowserGames(filter, query)
        cardIndex = 0
        zone = if (visibleGames.isNotEmpty()) ZONE_CARDS else ZONE_HEADER
        invalidate()
    }

    // Fills visibleGames with the games matching the filter and orders them for that shelf.
    private fun populateBrowserGames(filter: LibraryFilter, query: String) {
        visibleGames.clear()
        // Search matching is case-insensitive, with the query and every field lowercased under the
        // root locale.
        val lowercaseQuery = query.lowercase(Locale.ROOT)
        // Cached collections are loaded only for maker filters; other kinds get an empty set.
        val remoteCollections = if (filter.kind == FilterKind.MANUFACTURER) {
            RemoteLibraryClient.loadCachedCollections(applicationContext)
        } else {
            emptyList()
        }
        val manufacturerCollections = RemoteManufacturerCollections(
            remoteCollections,
            MAKERS.map { it[0] },
        )
        var nestedManufacturers: Set<String> = emptySet()
        var nestedSystems: List<String> = emptyList()
        // For the Other pill, the overflow entries are split into system values and maker values,
        // so one browser can show everything that was folded away.
        if (OTHER_MAKERS_VALUE == filter.value && otherShelfEntries != null) {
            val makerValues = HashSet<String>()
            val systemValues = ArrayList<String>()
            for (entry in otherShelfEntries!!) {
                if (entry.kind == FilterKind.SYSTEM) {
                    systemValues.add(entry.value)
                } else {
                    makerValues.add(entry.value)
                }
            }
            nestedManufacturers = makerValues
            nestedSystems = systemValues
        }
        for (game in allGames) {
            val matches = when (filter.kind) {
                FilterKind.ALL -> true
                FilterKind.SOURCE -> game.remoteSourceID == filter.value
                FilterKind.FAVORITES -> game.favorite
                FilterKind.CLASSIC -> game.isClassic
                FilterKind.CATEGORY -> filter.value == game.category
                FilterKind.SYSTEM -> matchesSystem(game, filter.value)
                // Other matches a game that matches any folded system, or whose manufacturer or
                // maker collection is among the folded makers.
                FilterKind.MANUFACTURER -> if (OTHER_MAKERS_VALUE == filter.value) {
                    nestedSystems.any { matchesSystem(game, it) } ||
                        (nestedManufacturers.isNotEmpty() && (
                            nestedManufacturers.contains(game.arcadeManufacturer()) ||
                                nestedManufacturers.any {
                                    belongsToManufacturerCollection(game, it, manufacturerCollections)
                                }
                            ))
                } else {
                    filter.value == game.arcadeManufacturer() ||
                        belongsToManufacturerCollection(game, filter.value, manufacturerCollections)
                }
                FilterKind.COLLECTION -> filter.collection?.contains(game) == true
                // New holds games that are not bundled and have a positive arrival time.
                FilterKind.ADDED -> !game.isBundled && game.arrivalTime() > 0L
                FilterKind.RECENT -> game.lastPlayed > 0L
                // An empty query matches every game; otherwise the query may appear in the raw
                // title, the localized title, or the localized or raw category.
                FilterKind.SEARCH -> {
                    lowercaseQuery.isEmpty() ||
                        game.title.lowercase(Locale.ROOT).contains(lowercaseQuery) ||
                        localizedTitle(game).lowercase(Locale.ROOT).contains(lowercaseQuery) ||
                        AppLanguage.category(applicationContext, game.category).lowercase(Locale.ROOT)
                            .contains(lowercaseQuery) ||
                        game.category.lowercase(Locale.ROOT).contains(lowercaseQuery)
                }
            }
            if (matches) visibleGames.add(game)
        }
        // Recently played is sorted by last played time, newest first, with ties broken by the
        // title comparator from GameOrdering. New is sorted newest first, favorites by title, and
        // every other kind by most recently updated.
        if (filter.kind == FilterKind.RECENT) {
            visibleGames.sortWith { a, b ->
                var result = b.lastPlayed.compareTo(a.lastPlayed)
                if (result == 0) result = GameOrdering.compareAppleTVTitle(a, b)
                result
            }
        } else if (filter.kind == FilterKind.ADDED) {
            visibleGames.sortWith(GameOrdering.NEWEST_FIRST)
        } else if (filter.kind == FilterKind.FAVORITES) {
            visibleGames.sortWith(GameOrdering.APPLE_TV_TITLE)
        } else {
            visibleGames.sortWith(GameOrdering.UPDATED_FIRST)
        }
    }

    private fun belongsToManufacturerCollection(
        game: Game,
        manufacturer: String,
        collections: RemoteManufacturerCollections,
    ): Boolean {
        return collections.contains(game, manufacturer)
    }

    /**
     * Returns to the home shelf with focus on the filters. filterIndex is left unchanged, so a
     * browser opened from a pill returns with that pill focused.
     */
    internal fun closeBrowser() {
        browserOpen = false
        browserFilter = null
        searchQuery = ""
        showHomeShelf()
        cardIndex = 0
        zone = ZONE_FILTERS
        invalidate()
    }

    /**
     * A null id changes nothing; an id not in the list moves focus to the first card.
     */
    private fun restoreCard(gameID: String?) {
        if (gameID == null) return
        for (index in visibleGames.indices) {
            if (gameID == visibleGames[index].id) {
                cardIndex = index
                return
            }
        }
        cardIndex = 0
    }

    /**
     * Activation means the centre or enter keys, or any event GamepadMapping treats as confirm.
     */
    private fun isActivationKey(event: KeyEvent): Boolean {
        return isCenterKey(event.keyCode) || GamepadMapping.isConfirm(event)
    }

    /**
     * 4 pills normally, 5 when remote refresh is offered.
     */
    internal fun headerActionCount(): Int = if (remoteRefreshAvailable) HEADER_ACTION_COUNT + 1 else HEADER_ACTION_COUNT

    /**
     * The label order must match activate: Played 0, Favorites 1, Search 2, then Refresh 3 when
     * present, and Settings last.
     */
    internal fun headerActionLabels(): List<String> = buildList {
        add(t("玩过", "Played"))
        add(t("收藏", "Favorites"))
        add(t("搜索", "Search"))
        if (remoteRefreshAvailable) add(if (refreshInProgress) t("刷新中", "Syncing") else t("刷新", "Refresh"))
        add(t("设置", "Settings"))
    }

    /**
     * Pill width is the widest label plus 24 px, but never below the standard width. It is capped
     * by the width that lets every pill fit the available span, yet that cap is never below
     * standard either. For example, standard 150, labels 170 and fitting 160 give min(170, 160) =
     * 160.
     */
    internal fun headerPillWidth(): Float {
        val layout = layout()
        headerMeasure.textSize = 18f
        headerMeasure.typeface = AppFont.of(true)
        val standard = layout.headerPillWidth
        val labelWidth = headerActionLabels().maxOf { headerMeasure.measureText(it) } + 24f
        val gap = layout.headerPitch - layout.headerPillWidth
        val available = if (layout.canvasWidth > layout.canvasHeight) {
            headerMeasure.textSize = layout.titleSize
            val titleEnd = layout.titleX + headerMeasure.measureText(t("红白机街机模拟器", "Retro Console")) + 32f
            // In landscape the span runs from 32 px past the title to where a fourth standard pill
            // would end; in portrait it is the canvas width less 96.
            layout.headerStartX + 3f * layout.headerPitch + layout.headerPillWidth - titleEnd
        } else {
            layout.canvasWidth - 96f
        }
        val fittingWidth = (available - (headerActionCount() - 1) * gap) / headerActionCount()
        return min(maxOf(standard, labelWidth), maxOf(layout.headerPillWidth, fittingWidth))
    }

    /**
     * The gap between pills stays the layout's own gap however wide the pills become.
     */
    internal fun headerPitch(): Float {
        return headerPillWidth() + layout().headerPitch - layout().headerPillWidth
    }

    /**
     * In landscape the row is right-aligned, so the last pill ends where a fourth standard pill
     * would; adding the refresh pill moves the start left by one pitch. Portrait starts at the
     * fixed layout position.
     */
    internal fun headerStartX(): Float {
        val layout = layout()
        return if (layout.canvasWidth > layout.canvasHeight) {
            layout.headerStartX + 3f * layout.headerPitch + layout.headerPillWidth -
                (headerActionCount() - 1) * headerPitch() - headerPillWidth()
        } else {
            layout.headerStartX
        }
    }

    /**
     * headerIndex is clamped because the pill count can drop from 5 to 4.
     */
    fun setRemoteRefreshState(available: Boolean, inProgress: Boolean) {
        remoteRefreshAvailable = available
        refreshInProgress = inProgress
        headerIndex = clamp(headerIndex, 0, headerActionCount() - 1)
        invalidate()
    }

    /**
     * In the browser the header is the back pill, so it closes the browser. With refresh offered,
     * index 3 asks for a refresh unless one is already running, and index 4 opens settings;
     * without refresh, index 3 opens settings.
     */
    internal fun activate() {
        if (zone == ZONE_CARDS && visibleGames.isNotEmpty()) {
            listener.onGameSelected(visibleGames[cardIndex])
        } else if (zone == ZONE_FILTERS && filters.isNotEmpty()) {
            openBrowser(filters[filterIndex], "")
        } else if (zone == ZONE_HEADER) {
            if (browserOpen) {
                closeBrowser()
            } else if (headerIndex == 0) {
                openBrowser(LibraryFilter(FilterKind.RECENT, t("玩过的游戏", "Recently Played")), "")
            } else if (headerIndex == 1) {
                openBrowser(LibraryFilter(FilterKind.FAVORITES, t("收藏", "Favorites")), "")
            } else if (headerIndex == 2) {
                listener.onLibrarySearchRequested()
            } else if (headerIndex == 3 && remoteRefreshAvailable) {
                if (!refreshInProgress) listener.onLibraryRefreshRequested()
            } else {
                listener.onSettingsRequested()
            }
        }
    }

    /**
     * A null query becomes empty and other queries are trimmed; the browser lists all games when
     * the query is empty.
     */
    fun openSearch(query: String?) {
        openBrowser(LibraryFilter(
            FilterKind.SEARCH,
            t("搜索游戏", "Search Games"),
        ), query?.trim()?.toString() ?: "")
    }

    /**
     * Shows the prompt with Continue selected.
     */
    fun openResumePrompt(game: Game) {
        resumePromptGame = game
        resumePromptSelection = 0
        invalidate()
    }

    /**
     * Only first key-down events act. Up and down keep the selection in 0 to 2. Back, L1, L2 and B
     * cancel. A confirm closes the prompt before calling the listener, so a listener that opens
     * the prompt again is not undone. Cancel (selection 2) calls nothing.
     */
    private fun handleResumePromptKey(keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            resumePromptSelection = max(0, resumePromptSelection - 1)
            invalidate()
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            resumePromptSelection = min(2, resumePromptSelection + 1)
            invalidate()
        } else if (keyCode == KeyEvent.KEYCODE_BACK ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_B
        ) {
            closeResumePrompt()
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            keyCode == KeyEvent.KEYCODE_BUTTON_A ||
            keyCode == KeyEvent.KEYCODE_BUTTON_X ||
            keyCode == KeyEvent.KEYCODE_BUTTON_Y ||
            GamepadMapping.isConfirm(event)
        ) {
            val game = resumePromptGame
            val selection = resumePromptSelection
            closeResumePrompt()
            if (selection < 2 && game != null) {
                listener.onGameResumeChoice(game, selection == 0)
            }
        }
        return true
    }

    private fun closeResumePrompt() {
        resumePromptGame = null
        resumePromptSelection = 0
        invalidate()
    }

    /**
     * When the focus target differs from the last frame, the old target becomes the leaving one
     * and the animation clock restarts.
     */
    private fun beginFocusFrame() {
        val frameZone = zone
        val frameIndex = focusedIndexForZone()
        if (frameZone != drawnZone || frameIndex != drawnIndex) {
            leavingZone = drawnZone
            leavingIndex = drawnIndex
            drawnZone = frameZone
            drawnIndex = frameIndex
            focusMotionStart = AnimationUtils.currentAnimationTimeMillis()
        }
    }

    private fun focusedIndexForZone(): Int {
        return when (zone) {
            ZONE_HEADER -> headerIndex
            ZONE_FILTERS -> filterIndex
            else -> cardIndex
        }
    }

    /**
     * Ease-out cubic over FOCUS_MOTION_MS. For example, 75 ms into 150 leaves 0.5, giving 1 -
     * 0.125 = 0.875. A start time of 0 means no change has been animated yet, so 1 is returned.
     */
    private fun focusMotion(): Float {
        val elapsed = AnimationUtils.currentAnimationTimeMillis() - focusMotionStart
        if (elapsed >= FOCUS_MOTION_MS || focusMotionStart == 0L) return 1f
        val remaining = 1f - elapsed.toFloat() / FOCUS_MOTION_MS.toFloat()
        return 1f - remaining * remaining * remaining
    }

    /**
     * Zone-level fade for targets that have no index: the new zone fades in with motion and the
     * old one fades out.
     */
    private fun zoneFocusAmount(activeZone: Int): Float {
        val motion = focusMotion()
        if (activeZone == drawnZone) return motion
        if (activeZone == leavingZone) return 1f - motion
        return 0f
    }

    /**
     * The newly focused item gets motion and the one left behind gets 1 - motion; at motion 0.875
     * they get 0.875 and 0.125, and every other item gets 0.
     */
    private fun focusAmount(activeZone: Int, activeIndex: Int): Float {
        val motion = focusMotion()
        if (activeZone == drawnZone && activeIndex == drawnIndex) return motion
        if (activeZone == leavingZone && activeIndex == leavingIndex) return 1f - motion
        return 0f
    }

    /**
     * Header and card moves clamp at the ends without wrapping; filter moves go through
     * LibraryGrid.nextFilterIndex.
     */
    private fun moveHorizontal(direction: Int) {
        if (zone == ZONE_HEADER) {
            headerIndex = clamp(headerIndex + direction, 0, headerActionCount() - 1)
        } else if (zone == ZONE_FILTERS) {
            filterIndex = LibraryGrid.nextFilterIndex(filterIndex, direction, filters.size)
        } else if (visibleGames.isNotEmpty()) {
            cardIndex = clamp(cardIndex + direction, 0, visibleGames.size - 1)
        }
        invalidate()
    }

    /**
     * The prompt takes precedence, then the browser grid. On the home screen, up goes from a
     * filter to the row above, or to the cards from the top filter row, and from the cards to the
     * header. Down goes header to cards, cards to filters, then to lower filter rows while one
     * exists at that column.
     */
    private fun applyDirection(direction: Int) {
        if (resumePromptGame != null) {
            when (direction) {
                KeyEvent.KEYCODE_DPAD_UP -> resumePromptSelection = max(0, resumePromptSelection - 1)
                KeyEvent.KEYCODE_DPAD_DOWN -> resumePromptSelection = min(2, resumePromptSelection + 1)
                else -> Unit
            }
            invalidate()
            return
        }

        if (browserOpen) {
            applyBrowserDirection(direction)
            return
        }

        when (direction) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (zone == ZONE_FILTERS) {
                    val position = LibraryGrid.filterSlot(
                        filterIndex,
                        filterGroupSplit,
                        filterColumns(),
                    )
                    val upper = LibraryGrid.filterIndexAt(
                        position[0] - 1,
                        position[1],
                        filterGroupSplit,
                        filters.size,
                        filterColumns(),
                    )
                    if (upper >= 0) filterIndex = upper else zone = ZONE_CARDS
                } else if (zone == ZONE_CARDS) {
                    zone = ZONE_HEADER
                }
                invalidate()
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (zone == ZONE_HEADER) {
                    zone = ZONE_CARDS
                } else if (zone == ZONE_CARDS) {
                    zone = ZONE_FILTERS
                    filterIndex = clamp(filterIndex, 0, max(0, filters.size - 1))
                } else if (zone == ZONE_FILTERS) {
                    val position = LibraryGrid.filterSlot(
                        filterIndex,
                        filterGroupSplit,
                        filterColumns(),
                    )
                    val lower = LibraryGrid.filterIndexAt(
                        position[0] + 1,
                        position[1],
                        filterGroupSplit,
                        filters.size,
                        filterColumns(),
                    )
                    if (lower >= 0) filterIndex = lower
                }
                invalidate()
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> moveHorizontal(-1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> moveHorizontal(1)
            else -> Unit
        }
    }

    /**
     * Returns whichever of the two strings AppLanguage selects for the app context, formatted with
     * values.
     */
    internal fun t(chinese: String, english: String, vararg values: Any): String =
        AppLanguage.text(applicationContext, chinese, english, *values)

    internal fun localizedTitle(game: Game): String =
        AppLanguage.gameTitle(applicationContext, game)

    /**
     * Stops the cover loader when the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        coverLoader.shutdown()
        super.onDetachedFromWindow()
    }

    companion object {
        /**
         * Focus zones: header pills, cards, and filter pills.
         */
        const val ZONE_HEADER = 0
        const val ZONE_CARDS = 1
        const val ZONE_FILTERS = 2
        /**
         * Header pill count without the optional refresh pill.
         */
        const val HEADER_ACTION_COUNT = 4
        private const val FOCUS_MOTION_MS = 150L
        /**
         * Value of the Other pill; populateBrowserGames checks for it to expand otherShelfEntries.
         */
        private const val OTHER_MAKERS_VALUE = "__other_makers"
        // Largest number of platform and maker shelves shown before the rest move under "Other".
        private const val MAX_PLATFORM_SHELVES = 18
        /**
         * Each entry is [key, label]. The key is compared with arcadeManufacturer, with collection
         * membership and with the cached counts; the array order is the shelf order.
         */
        private val MAKERS: Array<Array<String>> = arrayOf(
            arrayOf("capcom", "Capcom"),
            arrayOf("sega", "SEGA"),
            arrayOf("konami", "Konami"),
            arrayOf("taito", "Taito"),
            arrayOf("namco", "Namco"),
            arrayOf("psikyo", "Psikyo"),
            arrayOf("irem", "Irem"),
            arrayOf("seibu", "Seibu"),
            arrayOf("cave", "Cave"),
            arrayOf("technos", "Technos"),
            arrayOf("dataeast", "Data East"),
            arrayOf("toaplan", "Toaplan"),
            arrayOf("midway", "Midway"),
            arrayOf("nintendo", "Nintendo"),
            arrayOf("williams", "Williams"),
            arrayOf("kaneko", "Kaneko"),
            arrayOf("jaleco", "Jaleco"),
            arrayOf("tecmo", "Tecmo"),
            arrayOf("snk", "SNK"),
            arrayOf("vsystem", "Video System"),
            arrayOf("fcemulator", "FC Emulator Project"),
        )

        /**
         * A shelf value covers its whole family: an exact system match, or one of the listed
         * companion systems, such as "fds" games on the "nes" shelf.
         */
        private fun matchesSystem(game: Game, system: String): Boolean {
            return (system == game.system ||
                    ("nes" == system && "fds" == game.system) ||
                    ("gameBoy" == system && (game.isGameBoy || game.isGameBoyAdvance)) ||
                    ("megaDrive" == system && (game.isMegaCD || game.isSega32X)) ||
                    ("masterSystem" == system && (game.isGameGear || game.isSG1000)) ||
                    ("pcEngine" == system && game.isPCEngineCD) ||
                    ("neoGeo" == system && game.isNeoGeoPocket) ||
                    ("atari2600" == system &&
                        (game.isAtari5200 || game.isAtari7800)))
        }

        /**
         * A cached server count for the maker wins over the local count; with no cache entry and 4
         * local games, the rank is 4.
         */
        private fun makerRank(
            membership: IntArray,
            cachedCounts: Map<String, Int>,
            index: Int,
        ): Int {
            val cached = cachedCounts[MAKERS[index][0]]
            return cached ?: membership[index]
        }

        /**
         * Counts input devices whose sources GamepadMapping treats as game controllers; devices
         * that have gone away return null and are skipped.
         */
        private fun connectedGamepads(): Int {
            val ids = InputDevice.getDeviceIds()
            var count = 0
            for (id in ids) {
                val device = InputDevice.getDevice(id)
                if (device != null && GamepadMapping.isGameControllerSource(device.sources)) count++
            }
            return count
        }

        private fun isCenterKey(keyCode: Int): Boolean {
            return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
        }

        /**
         * Bounds value to the range; if maximum is below minimum, minimum wins, so clamp(5, 0, -1)
         * = 0.
         */
        private fun clamp(value: Int, minimum: Int, maximum: Int): Int = max(minimum, min(maximum, value))
    }
}
