/*
 * Pure integer arithmetic, with no stored state, for a filter grid whose first `split` entries and
 * the remaining entries each start on a fresh row: it converts between list indices and [row,
 * column] slots and picks scroll offsets that keep the focused item in view.
 */
package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

internal object LibraryGrid {
    // Filters before `split` and filters from `split` on each start on a fresh row.
    @JvmStatic
    fun filterRowCount(split: Int, count: Int, columns: Int): Int =
        ((split + columns - 1) / columns) + ((count - split + columns - 1) / columns)

    /**
     * Returns [row, column]. For index 5, split 4 and columns 3: firstRowCount is 2 and offset is
     * 1, so the result is [2, 1].
     */
    @JvmStatic
    fun filterSlot(index: Int, split: Int, columns: Int): IntArray =
        if (index < split) {
            intArrayOf(index / columns, index % columns)
        } else {
            val firstRowCount = (split + columns - 1) / columns
            val offset = index - split
            intArrayOf(firstRowCount + offset / columns, offset % columns)
        }

    /**
     * This is the inverse of filterSlot. With row 2, column 1, split 4, count 7 and columns 3,
     * start is 4 and the index is 5. A column past the row's end is clamped to that row's last
     * entry. A negative row, or a row with no entries, gives -1.
     */
    @JvmStatic
    fun filterIndexAt(row: Int, column: Int, split: Int, count: Int, columns: Int): Int {
        val firstRows = (split + columns - 1) / columns
        if (row < 0) return -1
        val start: Int
        val end: Int
        if (row < firstRows) {
            start = row * columns
            end = min(split, start + columns)
        } else {
            start = split + (row - firstRows) * columns
            end = min(count, start + columns)
        }
        if (start >= end) return -1
        return start + min(max(column, 0), end - start - 1)
    }

    /**
     * When the list is empty this returns 0 rather than clamping to the range 0..-1.
     */
    @JvmStatic
    fun nextFilterIndex(current: Int, delta: Int, count: Int): Int =
        if (count > 0) clamp(current + delta, 0, count - 1) else 0

    /**
     * Keeps the focus two slots from the left edge, but never scrolls past the last full page. For
     * focus 5, count 8 and fullColumns 6, min(3, 2) gives 2.
     */
    @JvmStatic
    fun firstShelfIndex(focusedIndex: Int, count: Int, fullColumns: Int): Int =
        max(0, min(focusedIndex - 2, max(0, count - fullColumns)))

    /**
     * Keeps one row above the focused row, with the same end clamp.
     */
    @JvmStatic
    fun firstBrowserRow(focusedRow: Int, totalRows: Int, fullRows: Int): Int =
        max(0, min(focusedRow - 1, max(0, totalRows - fullRows)))

    private fun clamp(value: Int, minimum: Int, maximum: Int): Int =
        max(minimum, min(maximum, value))
}
