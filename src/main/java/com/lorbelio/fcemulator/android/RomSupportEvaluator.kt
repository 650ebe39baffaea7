/*
 * Translates a RomM entry's platform slug into an internal system key, then combines that key with
 * the entry's missing flag to give a status and a user-facing reason. Both status and reason run
 * the same platform check through RemoteLibraryClient.supportsRemoteSystem. Because status runs
 * that check before consulting reason, needsAttention only appears for a missing entry whose
 * platform is supported or unrecognised.
 */
package com.lorbelio.fcemulator.android

import java.util.Locale

object RomSupportEvaluator {
    @JvmStatic
    fun status(entry: RommEntry): String {
        val platform = system(entry.slug)
        // Unrecognised slugs skip the support check, so an entry with slug "foo" maps to "unknown"
        // and is reported pending rather than unsupported.
        if (platform != "unknown" && !RemoteLibraryClient.supportsRemoteSystem(platform)) {
            return "unsupported"
        }
        return if (reason(entry).isEmpty()) "pending" else "needsAttention"
    }

    @JvmStatic
    fun system(slug: String): String {
        // Lowercasing with Locale.ROOT keeps matching case-insensitive on any device locale, so
        // "NES" and "nes" both give "nes"; the unsupported keys still embed the slug as originally
        // given.
        return when (slug.lowercase(Locale.ROOT)) {
            "nes", "famicom" -> "nes"
            "fds", "famicom-disk-system" -> "fds"
            "atari2600" -> "atari2600"
            "atari5200" -> "atari5200"
            "atari7800" -> "atari7800"
            "mastersystem", "master-system", "sms" -> "masterSystem"
            "megadrive", "mega-drive", "genesis" -> "megaDrive"
            "megacd", "segacd", "sega-cd" -> "megaCD"
            "pcenginecd", "turbografx-cd", "turbografx-16-cd", "pc-engine-cd" -> "pcEngineCD"
            "saturn", "sega-saturn" -> "saturn"
            "turbografx16", "turbografx-16", "tg16", "pce", "pcengine" -> "pcEngine"
            "playstation", "psx", "ps" -> "playStation"
            "nintendo-64", "n64" -> "nintendo64"
            "neo-geo-pocket", "neo-geo-pocket-color", "ngp", "ngpc" -> "neoGeoPocket"
            "arcade", "mame" -> "arcade"
            "game-gear", "gg", "gamegear" -> "gameGear"
            "sega32", "32x", "sega32x" -> "sega32x"
            "sg1000", "sg-1000" -> "sg1000"
            "pgm" -> "pgm"
            "wonderswan", "ws", "wsc" -> "wonderSwan"
            "gb" -> "gameBoy"
            "gbc" -> "gameBoyColor"
            "gba" -> "gameBoyAdvance"
            "snes" -> "snes"
            "sfam", "super-famicom" -> "snes"
            "dc", "nds", "3ds", "ps2", "xbox", "psp", "wii", "ngc", "ps3", "ps4", "wiiu", "xbox360", "ps5" -> "unsupported:${slug}"
            "neogeo", "neogeoaes", "neo-geo-aes", "neo-geo-mvs" -> "neoGeo"
            "switch" -> "unsupported:${slug}"
            "fbneo" -> "arcade"
            "wonderswan-color" -> "wonderSwan"
            else -> "unknown"
        }
    }

    @JvmStatic
    fun reason(entry: RommEntry): String {
        // A missing file takes precedence over the platform check, so a missing entry on a
        // supported platform gets this message and status reports needsAttention.
        if (entry.missing) return "RomM \u4e2d\u6ca1\u6709\u53ef\u4e0b\u8f7d\u7684\u6e38\u620f\u6587\u4ef6"
        val platform = system(entry.slug)
        if (platform != "unknown" && !RemoteLibraryClient.supportsRemoteSystem(platform)) {
            return "\u5f53\u524d\u7248\u672c\u672a\u5f00\u653e\u6b64\u5e73\u53f0\uff1a${entry.slug}"
        }
        return ""
    }
}
