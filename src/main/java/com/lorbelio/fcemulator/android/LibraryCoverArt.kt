/*
 * Builds a fallback cover for games: defaultCoverArt picks an art key from the game's system,
 * defaultCoverName picks the title printed on it, and defaultCoverInk maps an art key to a text
 * colour. defaultCoverName takes that key as its art argument and uses it to name the Capcom, Sega
 * and Konami covers.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Color

object LibraryCoverArt {
    /**
     * Branches run in order: unknown, unsupported and plain "saturn" systems get "default" first.
     * Arcade games keep their manufacturer as the key only for capcom, sega or konami, so a taito
     * game gets "default". The listed systems without their own art also get "default", and
     * everything else gets "nes".
     */
    fun defaultCoverArt(game: Game): String = when {
        game.system == "unknown" ||
            game.system.startsWith("unsupported:") ||
            game.system == "saturn" -> "default"
        game.isSNES -> "snes"
        game.isMegaDrive || game.isMegaCD || game.isSega32X -> "mega_drive"
        game.isGameBoy || game.isGameBoyAdvance -> "game_boy"
        game.isPGM -> "pgm"
        game.system == "neoGeo" -> "neo_geo"
        game.isArcade -> game.arcadeManufacturer().takeIf {
            it == "capcom" || it == "sega" || it == "konami"
        } ?: "default"
        game.isSega8 ||
            game.isPlayStation ||
            game.isSaturn ||
            game.isWonderSwan ||
            game.isNeoGeoPocket ||
            game.isNintendo64 ||
            game.isAtari2600 ||
            game.isAtari5200 ||
            game.isAtari7800 -> "default"
        else -> "nes"
    }

    /**
     * Earlier checks win: a "gameBoyColor" system reads Game Boy Color before the broader
     * isGameBoy check, and "unsupported:xyz" yields "XYZ". Capcom, Sega and Konami come from the
     * art key, other arcade makers come from arcadeManufacturer(), the remaining arcade games read
     * "Arcade", and "NES" is the last case.
     */
    fun defaultCoverName(game: Game, art: String): String = when {
        game.system == "unknown" -> "LIBRARY"
        game.system.startsWith("unsupported:") ->
            game.system.substringAfter(':').uppercase()
        game.system == "saturn" -> "SATURN"
        game.isFDS -> "FDS"
        game.isMegaDrive -> "Mega Drive"
        game.isMasterSystem -> "Master System"
        game.isGameGear -> "Game Gear"
        game.isSG1000 -> "SG-1000"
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
        game.isGameBoy -> "Game Boy"
        game.isSNES -> "SNES"
        game.isNintendo64 -> "Nintendo 64"
        game.isPGM -> "IGS PGM"
        game.isAtari2600 -> "Atari 2600"
        game.isAtari5200 -> "Atari 5200"
        game.isAtari7800 -> "Atari 7800"
        game.system == "neoGeo" -> "Neo Geo"
        art == "capcom" -> "Capcom"
        art == "sega" -> "SEGA"
        art == "konami" -> "Konami"
        game.isArcade && game.arcadeManufacturer() == "taito" -> "Taito"
        game.isArcade && game.arcadeManufacturer() == "namco" -> "Namco"
        game.isArcade && game.arcadeManufacturer() == "psikyo" -> "Psikyo"
        game.isArcade && game.arcadeManufacturer() == "irem" -> "Irem"
        game.isArcade && game.arcadeManufacturer() == "seibu" -> "Seibu"
        game.isArcade && game.arcadeManufacturer() == "cave" -> "Cave"
        game.isArcade && game.arcadeManufacturer() == "technos" -> "Technos"
        game.isArcade && game.arcadeManufacturer() == "dataeast" -> "Data East"
        game.isArcade && game.arcadeManufacturer() == "toaplan" -> "Toaplan"
        game.isArcade && game.arcadeManufacturer() == "midway" -> "Midway"
        game.isArcade && game.arcadeManufacturer() == "williams" -> "Williams"
        game.isArcade && game.arcadeManufacturer() == "kaneko" -> "Kaneko"
        game.isArcade && game.arcadeManufacturer() == "jaleco" -> "Jaleco"
        game.isArcade && game.arcadeManufacturer() == "tecmo" -> "Tecmo"
        game.isArcade && game.arcadeManufacturer() == "snk" -> "SNK"
        game.isArcade && game.arcadeManufacturer() == "vsystem" -> "Video System"
        game.isArcade -> "Arcade"
        else -> "NES"
    }

    /**
     * Keys without an entry, such as "mega_drive", "neo_geo", "capcom" or "konami", get near-white
     * rgb(250, 249, 250); the listed keys get dark tones.
     */
    fun defaultCoverInk(art: String): Int = when (art) {
        "snes" -> Color.rgb(50, 44, 66)
        "sega" -> Color.rgb(20, 44, 73)
        "game_boy" -> Color.rgb(43, 57, 40)
        "pgm" -> Color.rgb(36, 63, 48)
        "nes" -> Color.rgb(39, 23, 21)
        "default" -> Color.rgb(53, 72, 87)
        else -> Color.rgb(250, 249, 250)
    }
}
