/*
 * Lays out pause-menu rows and hit-tests a point against them, returning a row index or -1.
 */
package com.lorbelio.fcemulator.android

/** ポーズ行は 128px ピッチ、108px 高さ (6 行以上では 108px ピッチ、92px 高さ)。 */
object ArcadePauseMenuGeometry {
    @JvmStatic
    fun rowStep(count: Int) = if (count > 5) 108f else 128f
    @JvmStatic
    fun rowHeight(count: Int) = if (count > 5) 92f else 108f
    @JvmStatic
    fun itemAt(x: Float, y: Float, width: Float, height: Float, count: Int): Int {
        // Non-finite coordinates or an empty menu match no row.
        if (count <= 0 || x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN()) return -1
        // The panel is centred, at most 1060 wide with 20 on each side, and rows are inset 55
        // more. For width 1920, left is 485 and right is 1435.
        val panelWidth = minOf(1060f, width - 40f)
        val left = (width - panelWidth) / 2f + 55f
        val right = (width + panelWidth) / 2f - 55f
        if (x < left || x >= right) return -1
        // With height 1080, row 0 starts at 290. Gaps between rows match nothing.
        val firstTop = (height - 850f) / 2f + 175f
        for (index in 0 until count) {
            val top = firstTop + index * rowStep(count)
            if (y >= top && y < top + rowHeight(count)) return index
        }
        return -1
    }
}
