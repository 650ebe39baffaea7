/*
 * Holds the fixed list of supported PGM driver IDs. It matches a driver ID, or a lower-case
 * archive name, against that list. A launch guard checks a game record both before and after its
 * content is read.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal object PGMDrivers {
    /**
     * Array order fixes the order that archiveNameList prints; the hash set serves lookups.
     */
    private val ORDERED = arrayOf(
        "orlegend",
        "drgw2",
        "killbld",
        "olds",
        "kovsh",
        "martmast",
        "ddp2",
        "killbldp",
        "dmnfrnt"
    )
    private val SUPPORTED = ORDERED.toHashSet()

    @JvmStatic
    fun supported(driverID: String?): Boolean {
        return driverID != null && SUPPORTED.contains(driverID)
    }

    @Throws(IOException::class)
    internal fun <T> prepareForLaunch(game: Game, read: () -> T): Pair<T, String> {
        if (!game.isPGM || !supported(game.arcadeDriverID)) {
            throw IOException("PGM游戏记录无效或保护芯片尚未接通")
        }
        val content = read()
        // The same check runs after read, so the returned driver ID comes from the record as it
        // stands once content is loaded.
        if (!game.isPGM || !supported(game.arcadeDriverID)) {
            throw IOException("PGM内容换版后的保护芯片尚未接通，请返回资料库")
        }
        return content to game.arcadeDriverID
    }

    @JvmStatic
    fun supportedArchiveName(lowerCaseName: String?): Boolean {
        // For example, drgw2.zip loses its last four characters to give drgw2, which is supported.
        return lowerCaseName != null &&
            lowerCaseName.endsWith(".zip") &&
            supported(lowerCaseName.dropLast(4))
    }

    @JvmStatic
    fun archiveNameList(): String {
        // Yields names joined by '/', starting orlegend.zip/drgw2.zip/killbld.zip.
        return buildString {
            for (driverID in ORDERED) {
                if (supported(driverID)) {
                    if (isNotEmpty()) append('/')
                    append(driverID).append(".zip")
                }
            }
        }
    }
}
