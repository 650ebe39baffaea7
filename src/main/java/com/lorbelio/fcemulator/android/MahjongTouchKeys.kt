package com.lorbelio.fcemulator.android

/** Tracks the held touch keys and reports the ones that are wired. */
class MahjongTouchKeys(private val wiredKeys: Int) {
    private var down: Int = 0

    /**
     * Held keys outside wiredKeys are still tracked but never reported. For example, wired 0b011
     * and held 0b110 returns 0b010.
     */
    fun set(key: Int, pressed: Boolean): Int {
        down = if (pressed) down or key else down and key.inv()
        return wiredKeys and down
    }

    fun clear(): Int {
        down = 0
        return 0
    }

    companion object {
        /**
         * Keeps the CALL_KEYS order and drops keys with no wired bit.
         */
        @JvmStatic fun calls(wiredKeys: Int): IntArray = ArcadeMahjongMapping.CALL_KEYS
            .filter { wiredKeys and it != 0 }
            .toIntArray()

        /** Bit indices of the wired letter keys. */
        @JvmStatic fun letters(wiredKeys: Int): IntArray = (0..13)
            .filter { wiredKeys and (1 shl it) != 0 }
            .toIntArray()
    }
}
