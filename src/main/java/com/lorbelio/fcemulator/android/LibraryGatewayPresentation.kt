/*
 * Maps gateway item statuses and system identifiers to the text shown to users.
 */
package com.lorbelio.fcemulator.android

/** Derives display labels for library gateway statuses and systems. */
object LibraryGatewayPresentation {
    /**
     * Returns the English label when english is true and the Chinese label otherwise; the when
     * covers every status, so any new status needs a label here before this compiles.
     */
    fun statusLabel(
        status: LibraryGatewayItem.Status,
        english: Boolean,
    ): String = when (status) {
        LibraryGatewayItem.Status.READY -> if (english) "Cached" else "已缓存"
        LibraryGatewayItem.Status.INSPECT -> if (english) "Inspect" else "待检查"
        LibraryGatewayItem.Status.NEEDS_INPUT -> if (english) "Needs Input" else "需补充资料"
        LibraryGatewayItem.Status.UNSUPPORTED -> if (english) "Unsupported" else "当前不支持"
    }

    /**
     * Known identifiers map to fixed names, and an empty string or "unknown" gives UNKNOWN; any
     * other value loses an "unsupported:" prefix and is upper-cased, so "unsupported:foo" becomes
     * "FOO" and "bar" becomes "BAR".
     */
    fun systemName(system: String): String = when (system) {
        "nes" -> "NES"
        "fds" -> "FDS"
        "atari2600" -> "ATARI 2600"
        "atari5200" -> "ATARI 5200"
        "atari7800" -> "ATARI 7800"
        "sg1000" -> "SG-1000"
        "masterSystem" -> "MASTER SYSTEM"
        "gameGear" -> "GAME GEAR"
        "megaDrive" -> "MEGA DRIVE"
        "sega32x" -> "SEGA 32X"
        "megaCD" -> "MEGA CD"
        "saturn" -> "SEGA SATURN"
        "pcEngine" -> "PC ENGINE"
        "pcEngineCD" -> "PC ENGINE CD"
        "snes" -> "SNES"
        "gameBoy" -> "GAME BOY"
        "gameBoyColor" -> "GAME BOY COLOR"
        "gameBoyAdvance" -> "GAME BOY ADVANCE"
        "neoGeoPocket" -> "NEO GEO POCKET"
        "wonderSwan" -> "WONDERSWAN"
        "playStation" -> "PLAYSTATION"
        "nintendo64" -> "NINTENDO 64"
        "neoGeo" -> "NEO GEO"
        "pgm" -> "PGM"
        "arcade" -> "ARCADE"
        "unknown", "" -> "UNKNOWN"
        else -> system.removePrefix("unsupported:").uppercase()
    }
}
