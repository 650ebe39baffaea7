/*
 * Maps a board bit mask to persistence kind numbers and a save-state revision string. forMask
 * rejects conflicting board bits with IllegalArgumentException, and the other two functions call
 * it first.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/** 基板マスクから持久媒体の種類を導く。 */
object ArcadePersistenceKinds {
    private const val CPS1 = 1 shl 4
    private const val NEOGEO = 0xc
    private const val XBOARD = 1 shl 13
    private const val NVRAM = 1 shl 16

    @JvmStatic
    fun forMask(mask: Int): IntArray {
        if (mask and XBOARD != 0) {
            // X-Board excludes every other checked flag and yields only kind 14.
            require(mask and (CPS1 or NEOGEO or NVRAM) == 0) { "街机持久介质板型冲突" }
            return intArrayOf(14)
        }
        require(mask and NEOGEO == 0 || mask and NVRAM == 0) { "街机持久介质板型冲突" }
        // NEOGEO covers masks 4 and 8, and kind n comes from bit n-1, so kinds 3, 4, 5 and 17
        // match masks 4, 8, 16 and 65536. Mask 0x14 gives [3, 5].
        val kinds = IntArray(Integer.bitCount(mask and (CPS1 or NEOGEO or NVRAM)))
        var offset = 0
        for (kind in intArrayOf(3, 4, 5, 17)) {
            if (mask and (1 shl (kind - 1)) != 0) kinds[offset++] = kind
        }
        return kinds
    }

    @JvmStatic
    fun backupKind(mask: Int): Int = forMask(mask).firstOrNull { it == 3 || it == 14 } ?: 0

    @JvmStatic
    @Throws(IOException::class)
    fun syncRevision(system: String, mask: Int, hardwareFamily: Int): String {
        // This call runs only the conflict checks, and its exception is not converted to
        // IOException.
        forMask(mask)
        if (mask and XBOARD != 0) {
            if ("arcade" != system) throw IOException("X-Board 存档系统不匹配")
            return "fcarcade-xboard-state-v1"
        }
        return if (hardwareFamily == 11) {
            if ("arcade" != system) throw IOException("System 1 存档系统不匹配")
            "fcarcade-system1-state-v2"
        } else {
            // Other families defer to ArcadeSyncEnvelope, with no system check here.
            ArcadeSyncEnvelope.coreRevision(system)
        }
    }
}
