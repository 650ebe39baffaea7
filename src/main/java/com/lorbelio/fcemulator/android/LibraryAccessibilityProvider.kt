/*
 * Exposes the custom-drawn library screen to accessibility services as a tree of virtual nodes.
 * While the browser is open the tree holds a back button; otherwise it holds header actions and
 * filters; in both cases it holds every rendered game card. rootNode lists the children, and
 * createAccessibilityNodeInfo builds each child's label and on-screen bounds from the view's
 * layout. performAction turns focus, click and long-click requests into changes of the view's zone
 * and index, then calls activate() or requests the game menu. Accessibility focus lives in the
 * view's accessibilityFocusedID, which node building reads and actions write, and each handled
 * action is announced through sendVirtualEvent.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeProvider

/**
 * A node id alone tells its group and index through the companion's bases: game index 5 is id
 * 1005, and filter 2 is id 10002.
 */
class LibraryAccessibilityProvider(
    private val view: LibraryView
) : AccessibilityNodeProvider() {
    override fun createAccessibilityNodeInfo(virtualViewID: Int): AccessibilityNodeInfo? {
        // HOST_VIEW_ID asks for the host itself, so it gets the root with its children list
        // instead of a virtual child.
        if (virtualViewID == AccessibilityNodeProvider.HOST_VIEW_ID) return rootNode()
        val info = AccessibilityNodeInfo.obtain().apply {
            packageName = view.context.packageName
            setSource(view, virtualViewID)
            setParent(view)
            isEnabled = true
            isFocusable = true
            isClickable = true
            addAction(AccessibilityNodeInfo.ACTION_CLICK)
            // Only the node whose id equals the stored focus id offers clearing focus, and every
            // other node offers taking it, so at most one node reads as focused.
            if (virtualViewID == view.accessibilityFocusedID) {
                isAccessibilityFocused = true
                addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS)
            } else {
                addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS)
            }
        }
        // Each branch fills these bounds in layout coordinates, and they are converted by
        // view.toViewBounds after the when.
        val bounds = RectF()
        when {
            // This id is accepted only while the browser is open; with the browser closed, id 1
            // matches no branch and yields null.
            view.browserOpen && virtualViewID == BROWSER_BACK -> {
                info.className = "android.widget.Button"
                info.contentDescription = view.t("返回游戏库", "Back to library")
                view.layout().let { layout ->
                    bounds.set(
                        layout.browserBackX,
                        layout.browserBackY,
                        layout.browserBackX + layout.browserBackWidth,
                        layout.browserBackY + layout.browserBackHeight
                    )
                }
            }

            // Header pills sit side by side: pill 2 starts at headerStartX + 2 * headerPitch and
            // spans headerPillWidth. isFocused mirrors the view's own header selection, which is
            // separate from accessibility focus.
            !view.browserOpen && virtualViewID >= HEADER_BASE &&
                virtualViewID < HEADER_BASE + view.headerActionCount() -> {
                val index = virtualViewID - HEADER_BASE
                val labels = view.headerActionLabels()
                info.className = "android.widget.Button"
                info.contentDescription = labels[index]
                info.isFocused = view.hasFocus() && view.zone == LibraryView.ZONE_HEADER && view.headerIndex == index
                val layout = view.layout()
                val left = view.headerStartX() + index * view.headerPitch()
                bounds.set(
                    left,
                    layout.headerPillY,
                    left + view.headerPillWidth(),
                    layout.headerPillY + layout.headerPillHeight
                )
            }

            // Cards are exposed whether or not the browser is open. Ids for games outside
            // visibleGames, or for cards not currently rendered, return null, so no node exists
            // for them.
            virtualViewID >= CARD_BASE && virtualViewID < FILTER_BASE -> {
                val gameIndex = virtualViewID - CARD_BASE
                if (gameIndex < 0 || gameIndex >= view.visibleGames.size) return null
                if (gameIndex !in view.renderedCardIndices()) return null
                val game = view.visibleGames[gameIndex]
                info.className = "android.widget.Button"
                info.contentDescription = view.run {
                    localizedTitle(game) + ", " +
                        AppLanguage.category(applicationContext, game.category) + ", " +
                        when {
                            game.isFDS -> "FDS"
                            game.isMegaDrive -> "Mega"
                            game.isMasterSystem -> "Master System"
                            game.isGameGear -> "Game Gear"
                            game.isSG1000 -> "SG-1000"
                            game.system == "gameBoy" -> "Game Boy"
                            game.system == "gameBoyColor" -> "Game Boy Color"
                            game.isGameBoyAdvance -> "Game Boy Advance"
                            game.isPlayStation -> "PlayStation"
                            game.isMegaCD -> "Mega CD"
                            game.isSaturn -> "Sega Saturn"
                            game.isSega32X -> "Sega 32X"
                            game.isWonderSwan -> "WonderSwan"
                            game.isNeoGeoPocket -> "Neo Geo Pocket"
                            game.isPCEngineCD -> "PC Engine CD"
                            game.isPCEngine -> "PC Engine"
                            game.isSNES -> "SNES"
                            game.isNintendo64 -> "Nintendo 64"
                            game.isPGM -> "PGM"
                            game.isAtari2600 -> "Atari 2600"
                            game.isAtari5200 -> "Atari 5200"
                            game.isAtari7800 -> "Atari 7800"
                            game.isArcade -> t("街机", "Arcade")
                            else -> "NES"
                        } +
                        if (game.favorite) t("，已收藏", ", favorite") else ""
                }
                // Only cards offer long click, which performAction maps to the game menu.
                info.isLongClickable = true
                info.addAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)
                bounds.set(view.cardBounds(gameIndex))
            }

            !view.browserOpen && virtualViewID >= FILTER_BASE &&
                virtualViewID < FILTER_BASE + view.filters.size -> {
                val filterIndex = virtualViewID - FILTER_BASE
                info.className = "android.widget.Button"
                info.contentDescription = view.t("筛选：", "Filter: ") +
                    view.filters[filterIndex].label
                val layout = view.layout()
                // filterSlot returns row then column; with slot [1, 2] the left edge is
                // filterOriginX + 2 * filterPitch and the top is filterOriginY + filterRowPitch.
                val slot = LibraryGrid.filterSlot(
                    filterIndex,
                    view.filterGroupSplit,
                    view.filterColumns()
                )
                val row = slot[0]
                val column = slot[1]
                val left = layout.filterOriginX + column * layout.filterPitch
                val top = layout.filterOriginY + row * layout.filterRowPitch
                bounds.set(
                    left,
                    top,
                    left + layout.filterWidth,
                    top + layout.filterHeight
                )
            }

            else -> return null
        }
        // Visibility follows the host's isShown, so every virtual node reports hidden whenever the
        // view is.
        view.applyAccessibilityBounds(info, view.toViewBounds(bounds))
        info.isVisibleToUser = view.isShown
        info.isImportantForAccessibility = true
        return info
    }

    /**
     * The root spans Rect(0, 0, width, height) in view coordinates without toViewBounds. Children
     * are added as the back button or the headers, then rendered cards, then filters, matching the
     * ids createAccessibilityNodeInfo accepts.
     */
    private fun rootNode(): AccessibilityNodeInfo {
        val root = AccessibilityNodeInfo.obtain(view).apply {
            className = LibraryView::class.java.name
            packageName = view.context.packageName
            contentDescription = if (view.browserOpen) {
                view.t("游戏浏览列表", "Game browser")
            } else {
                view.t("游戏库首页", "Game library home")
            }
            setSource(view)
            isEnabled = view.isEnabled
            isFocusable = view.isFocusable
            isFocused = view.hasFocus()
            isScrollable = true
            isVisibleToUser = view.isShown
            isImportantForAccessibility = true
        }
        view.applyAccessibilityBounds(
            root,
            Rect(0, 0, view.width, view.height)
        )
        if (view.browserOpen) {
            root.addChild(view, BROWSER_BACK)
        } else {
            repeat(view.headerActionCount()) { index ->
                root.addChild(view, HEADER_BASE + index)
            }
        }
        view.renderedCardIndices().forEach { gameIndex ->
            root.addChild(view, CARD_BASE + gameIndex)
        }
        if (!view.browserOpen) repeat(view.filters.size) { index ->
            root.addChild(view, FILTER_BASE + index)
        }
        return root
    }

    /**
     * Returns true only for actions it handled; unknown actions or ids return false.
     */
    override fun performAction(
        virtualViewID: Int,
        action: Int,
        arguments: Bundle?
    ): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
            // The focus id is stored before the event is sent, and invalidate() makes the view
            // redraw with the new id.
            view.accessibilityFocusedID = virtualViewID
            sendVirtualEvent(
                virtualViewID,
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED
            )
            view.invalidate()
            return true
        }
        // The stored id is reset only when it matches this node, so a late clear for an older node
        // does not drop focus that has moved on; the event is sent either way.
        if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
            if (view.accessibilityFocusedID == virtualViewID) {
                // No virtual node holds accessibility focus any more.
                view.accessibilityFocusedID = -1
            }
            sendVirtualEvent(
                virtualViewID,
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED
            )
            view.invalidate()
            return true
        }
        if (action == AccessibilityNodeInfo.ACTION_LONG_CLICK &&
            virtualViewID >= CARD_BASE && virtualViewID < FILTER_BASE
        ) {
            val gameIndex = virtualViewID - CARD_BASE
            // This checks only visibleGames, not renderedCardIndices. Zone and cardIndex move to
            // the card before the menu is requested, leaving the view's selection on that game.
            if (gameIndex in view.visibleGames.indices) {
                view.zone = LibraryView.ZONE_CARDS
                view.cardIndex = gameIndex
                view.listener.onGameMenuRequested(view.visibleGames[gameIndex])
                sendVirtualEvent(virtualViewID, AccessibilityEvent.TYPE_VIEW_LONG_CLICKED)
                return true
            }
            return false
        }
        // Any other action besides click is refused here.
        if (action != AccessibilityNodeInfo.ACTION_CLICK) return false
        when {
            view.browserOpen && virtualViewID == BROWSER_BACK -> view.closeBrowser()
            !view.browserOpen && virtualViewID >= HEADER_BASE &&
                virtualViewID < HEADER_BASE + view.headerActionCount() -> {
                // Each click branch sets zone and index before activate(), since activate() takes
                // no argument and works from that state.
                view.zone = LibraryView.ZONE_HEADER
                view.headerIndex = virtualViewID - HEADER_BASE
                view.activate()
            }

            virtualViewID >= CARD_BASE && virtualViewID < FILTER_BASE -> {
                val gameIndex = virtualViewID - CARD_BASE
                if (gameIndex !in view.visibleGames.indices) {
                    return false
                }
                view.zone = LibraryView.ZONE_CARDS
                view.cardIndex = gameIndex
                view.activate()
            }

            !view.browserOpen && virtualViewID >= FILTER_BASE &&
                virtualViewID < FILTER_BASE + view.filters.size -> {
                view.zone = LibraryView.ZONE_FILTERS
                view.filterIndex = virtualViewID - FILTER_BASE
                view.activate()
            }

            else -> return false
        }
        // This is reached only when a branch handled the id; unmatched ids have already returned
        // false.
        sendVirtualEvent(virtualViewID, AccessibilityEvent.TYPE_VIEW_CLICKED)
        return true
    }

    /**
     * Events are dropped without error when the view is hidden, detached or accessibility is off.
     * The event text is the node's content description, rebuilt through
     * createAccessibilityNodeInfo; a null node, such as an unrendered card, leaves the text empty.
     */
    private fun sendVirtualEvent(virtualViewID: Int, eventType: Int) {
        val parent = view.parent
        if (!view.isShown || parent == null) return
        val manager =
            view.context.getSystemService(Context.ACCESSIBILITY_SERVICE)
                as AccessibilityManager? ?: return
        if (!manager.isEnabled) return
        val event = AccessibilityEvent.obtain(eventType).apply {
            packageName = view.context.packageName
            className = "android.widget.Button"
            setSource(view, virtualViewID)
            val node = createAccessibilityNodeInfo(virtualViewID)
            node?.contentDescription?.let { text.add(it) }
        }
        // The event is sent up through the parent on the host view's behalf.
        parent.requestSendAccessibilityEvent(view, event)
    }

    companion object {
        // Virtual view id bases for each group of nodes.
        private const val BROWSER_BACK = 1
        /**
         * Card ids run from 1000 up to 9999, so card indices 0 to 8999 are addressable before
         * reaching filter ids.
         */
        private const val HEADER_BASE = 100
        private const val CARD_BASE = 1000
        private const val FILTER_BASE = 10_000
    }
}
