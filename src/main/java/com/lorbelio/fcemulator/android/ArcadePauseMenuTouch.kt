/*
 * Tracks the row a touch went down on. up always clears it, so a release with no matching press,
 * or on row -1, returns false.
 */
package com.lorbelio.fcemulator.android

/** 押下と解放が同じ行で起きた場合だけ確定する、タッチ固有の状態機械。 */
class ArcadePauseMenuTouch {
    private var pressedRow = -1

    fun down(row: Int) { pressedRow = row }

    /** 押下状態を破棄する。 */
    fun cancel() { pressedRow = -1 }

    fun up(row: Int): Boolean {
        val selected = row >= 0 && row == pressedRow
        cancel()
        return selected
    }
}
