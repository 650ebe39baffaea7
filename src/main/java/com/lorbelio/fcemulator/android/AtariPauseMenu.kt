/*
 * Models a pause menu as rows of items that a D-pad cursor moves over, and turns those rows into
 * panel geometry for drawing. Each row is either one full-width button or a grid of up to four
 * keys. build puts the fixed rows around the console keys, and translated copies the menu with new
 * titles. move updates row and column, remembering the last column chosen with left or right so
 * that up and down moves return to it where the row is wide enough. layout and contentHeight walk
 * the rows with the same spacing rules, so the panel height matches where the items are placed.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import kotlin.math.min

class AtariPauseMenu(val rows: List<AtariMenuRow>) {
    var row = 0
        private set
    var column = 0
        private set
    /**
     * Column from the last left or right move. Up and down moves clamp it to the target row
     * without overwriting it. For example, going from grid column 3 down to a single button
     * (column 0) and then into another grid restores column 3.
     */
    private var preferredColumn = 0

    init {
        // A row must hold one to GRID_COLUMNS items, and a non-grid row exactly one, or
        // construction throws IllegalArgumentException; selected, move and layout index items
        // relying on this.
        require(rows.isNotEmpty() && rows.all { it.items.isNotEmpty() && it.items.size <= GRID_COLUMNS && (it.grid || it.items.size == 1) })
    }

    val selected: AtariMenuItem get() = rows[row].items[column]

    /**
     * Builds a new menu, so the cursor starts again at row 0, column 0, and the constructor check
     * runs again.
     */
    fun translated(labels: (String) -> String): AtariPauseMenu =
        AtariPauseMenu(rows.map { row ->
            AtariMenuRow(row.items.map { item -> AtariMenuItem(labels(item.title), item.action, item.prominent, item.destructive) }, row.grid, row.label?.let(labels))
        })

    /**
     * direction is an Android key code. Up and down wrap, so up from row 0 of 7 rows goes to row
     * 6. Left and right stop at the row edges, and other codes are ignored. The result is false
     * when nothing moved, such as at an edge.
     */
    fun move(direction: Int): Boolean {
        val oldRow = row
        val oldColumn = column
        when (direction) {
            KeyEvent.KEYCODE_DPAD_UP -> enterRow((row - 1 + rows.size) % rows.size)
            KeyEvent.KEYCODE_DPAD_DOWN -> enterRow((row + 1) % rows.size)
            KeyEvent.KEYCODE_DPAD_LEFT -> if (column > 0) {
                column -= 1
                preferredColumn = column
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (column < rows[row].items.size - 1) {
                column += 1
                preferredColumn = column
            }
        }
        return row != oldRow || column != oldColumn
    }

    private fun enterRow(target: Int) {
        row = target
        column = preferredColumn.coerceAtMost(rows[row].items.size - 1)
    }

    fun layout(canvasWidth: Float, canvasHeight: Float): AtariMenuLayout {
        // The width is PANEL_WIDTH unless the canvas is narrower, keeping MARGIN on each side: a
        // 600-wide canvas gives 560.
        val width = min(PANEL_WIDTH, canvasWidth - MARGIN * 2)
        val panelHeight = contentHeight()
        val left = (canvasWidth - width) / 2f
        // Vertical centring reserves METRICS_BAND below the panel for the metrics line placed at
        // METRICS_BASELINE.
        val top = (canvasHeight - panelHeight - METRICS_BAND) / 2f
        val textLeft = left + PADDING
        val textRight = left + width - PADDING
        var cursor = top + TITLE_BAND
        val labels = mutableListOf<AtariMenuLabel>()
        val items = mutableListOf<AtariMenuPlacedItem>()

        rows.forEachIndexed { index, menuRow ->
            if (index > 0) cursor += if (menuRow.grid && rows[index - 1].grid) KEY_GAP else GAP
            menuRow.label?.let {
                labels += AtariMenuLabel(it, textLeft, cursor + LABEL_BASELINE)
                cursor += LABEL_HEIGHT
            }
            if (menuRow.grid) {
                // Key width always assumes four columns and three gaps, so a short last chunk
                // leaves the right side empty. For a 664-wide text span this gives (664 - 30) / 4
                // = 158.5.
                val keyWidth = (textRight - textLeft - KEY_GAP * 3) / GRID_COLUMNS
                menuRow.items.forEachIndexed { itemColumn, item ->
                    val keyLeft = textLeft + itemColumn * (keyWidth + KEY_GAP)
                    items += AtariMenuPlacedItem(item, index, itemColumn, AtariMenuBox(keyLeft, cursor, keyLeft + keyWidth, cursor + KEY_HEIGHT))
                }
                cursor += KEY_HEIGHT
            } else {
                items += AtariMenuPlacedItem(
                    menuRow.items[0],
                    index,
                    0,
                    AtariMenuBox(textLeft, cursor, textRight, cursor + BUTTON_HEIGHT),
                )
                cursor += BUTTON_HEIGHT
            }
        }
        return AtariMenuLayout(
            AtariMenuBox(left, top, left + width, top + panelHeight),
            top + TITLE_BASELINE,
            labels,
            items,
            top + panelHeight + METRICS_BASELINE,
        )
    }

    /**
     * Mirrors layout's cursor walk without placing anything, then adds PADDING_BOTTOM. Changing
     * spacing in one method requires the same change in the other.
     */
    fun contentHeight(): Float {
        var height = TITLE_BAND
        rows.forEachIndexed { index, row ->
            if (index > 0) height += if (row.grid && rows[index - 1].grid) KEY_GAP else GAP
            if (row.label != null) height += LABEL_HEIGHT
            height += if (row.grid) KEY_HEIGHT else BUTTON_HEIGHT
        }
        return height + PADDING_BOTTOM
    }

    companion object {
        const val MARGIN = 20f
        const val PANEL_WIDTH = 760f
        const val PADDING = 48f
        const val PADDING_BOTTOM = 36f
        const val TITLE_BAND = 96f
        const val TITLE_BASELINE = 62f
        const val METRICS_BAND = 52f
        const val METRICS_BASELINE = 36f
        const val LABEL_HEIGHT = 34f
        const val LABEL_BASELINE = 22f
        const val BUTTON_HEIGHT = 62f
        const val KEY_HEIGHT = 54f
        const val GAP = 12f
        const val KEY_GAP = 10f
        const val GRID_COLUMNS = 4

        /**
         * More than GRID_COLUMNS console keys are chunked into grid rows, with consoleLabel only
         * on the first: 6 keys give rows of 4 and 2. Four or fewer become separate full-width
         * buttons with no label, and zero keys add no rows.
         */
        fun build(english: Boolean, consoleLabel: String, consoleKeys: List<AtariMenuItem>): AtariPauseMenu {
            fun pick(chinese: String, englishValue: String) = if (english) englishValue else chinese
            val rows = mutableListOf(
                AtariMenuRow(listOf(AtariMenuItem(pick("继续游戏", "Resume"), AtariMenuAction.Resume, prominent = true)), false),
                AtariMenuRow(listOf(AtariMenuItem(pick("保存存档", "Save"), AtariMenuAction.Save)), false),
                AtariMenuRow(listOf(AtariMenuItem(pick("加载存档", "Load"), AtariMenuAction.Load)), false),
            )
            if (consoleKeys.size > GRID_COLUMNS) {
                consoleKeys.chunked(GRID_COLUMNS).forEachIndexed { index, chunk ->
                    rows += AtariMenuRow(chunk, grid = true, label = consoleLabel.takeIf { index == 0 })
                }
            } else {
                rows += consoleKeys.map { AtariMenuRow(listOf(it), grid = false) }
            }
            rows += AtariMenuRow(listOf(AtariMenuItem(pick("保存并退出", "Save and Exit"), AtariMenuAction.SaveAndExit)), false)
            rows += AtariMenuRow(listOf(AtariMenuItem(pick("不保存退出", "Exit without Saving"), AtariMenuAction.ExitWithoutSaving, destructive = true)), false)
            return AtariPauseMenu(rows)
        }
    }
}
