/*
 * Turns pad buttons into a mahjong key mask, with bits 0–13 for the letter keys and higher bits
 * for the call keys. Pad keeps a cursor on one wired letter key. Left and right move it with
 * auto-repeat, edges of other bits jump it to either end, and call inputs map directly to call
 * bits. Repeat timing counts step calls. release clears the repeat and edge state, so the next
 * step treats every held button as newly pressed.
 */
package com.lorbelio.fcemulator.android

class ArcadeMahjongMapping private constructor() {
    class Pad {
        @JvmField var cursor = 0
        /**
         * Counts consecutive step calls with a direction held, capped at 255.
         */
        private var heldFrames = 0
        /**
         * Holds the buttons from the last step, so newly pressed bits can be found.
         */
        private var previous = 0

        /** 左右でカーソルを配線済みキー間で移動し、押下中のキーと鳴きキーのビットを返す。 */
        fun step(wiredKeys: Int, buttons: Int): Int {
            val keys = IntArray(14)
            var count = 0
            // Collects the wired letter bit positions in ascending order.
            for (bit in 0 until 14) if (wiredKeys and (1 shl bit) != 0) keys[count++] = bit
            val edge = buttons and previous.inv()
            var result = 0
            if (count > 0) {
                var index = 0
                // Finds the first wired key at or after cursor, wrapping to the first key, so a
                // stale cursor snaps onto a wired key.
                while (index < count && keys[index] < cursor) index++
                if (index == count) index = 0
                // Mask 1 moves right and mask 2 moves left; both together cancel.
                var direction = when (buttons and 3) {
                    1 -> 1
                    2 -> -1
                    else -> 0
                }
                if (direction == 0) {
                    heldFrames = 0
                } else if (edge and 3 != 0) {
                    heldFrames = 0
                } else {
                    // A fresh press moves at once, then a held direction moves again on counts 15,
                    // 19, 23 and so on.
                    if (heldFrames < 255) heldFrames++
                    if (heldFrames < REPEAT_DELAY || (heldFrames - REPEAT_DELAY) % REPEAT_EVERY != 0) {
                        direction = 0
                    }
                }
                // Adding count keeps the modulo non-negative when moving left from index 0.
                if (direction != 0) index = (index + direction + count) % count
                // An edge on mask 8 jumps to the last wired key and mask 4 to the first,
                // overriding a move in the same step.
                if (edge and 8 != 0) index = count - 1
                else if (edge and 4 != 0) index = 0
                cursor = keys[index]
                // Mask 16 presses the letter under the cursor.
                if (buttons and 16 != 0) result = result or (1 shl cursor)
            }
            for (mapping in CALL_INPUTS.indices) {
                // CALL_INPUTS is index-aligned with CALL_KEYS, CALL_LABELS and CALL_BUTTONS.
                if (CALL_INPUTS[mapping] and buttons != 0) result = result or CALL_KEYS[mapping]
            }
            previous = buttons
            // Call and letter bits that are not in wiredKeys are dropped.
            return result and wiredKeys
        }

        fun release() { heldFrames = 0; previous = 0 }
    }

    companion object {
        const val REPEAT_DELAY = 15
        const val REPEAT_EVERY = 4
        const val LETTERS = 0x3fff
        const val KAN = 0x4000
        const val PON = 0x8000
        const val CHI = 0x10000
        const val REACH = 0x20000
        const val RON = 0x40000
        const val LETTER_NAMES = "ABCDEFGHIJKLMN"
        @JvmField val CALL_KEYS = intArrayOf(PON, CHI, KAN, REACH, RON)
        @JvmField val CALL_LABELS = arrayOf("ポン", "チー", "カン", "リーチ", "ロン")
        @JvmField val CALL_BUTTONS = arrayOf("B", "X", "Y", "L2", "R2")
        private val CALL_INPUTS = intArrayOf(0x20, 0x40, 0x80, 0x100, 0x200)
    }
}
