package com.lorbelio.fcemulator.android

/**
 * Where a local import goes once the cartridge, disc and Atari checks have passed it by, decided
 * by the file name's extension alone.
 */
object RomImportRoutes {
    enum class Route {
        /** No extension: taken as an NES ROM and stored with ".nes" appended. */
        NES_DEFAULT,
        /** .nes, .fds, .qd, or a .zip/.7z arcade archive: the importer's own NES and arcade path. */
        NES_OR_ARCHIVE,
        /** Any other extension: only content identification (Atari) can still accept it. */
        UNRECOGNISED,
    }

    private val NES_OR_ARCHIVE_EXTENSIONS = setOf("nes", "fds", "qd", "zip", "7z")

    @JvmStatic
    fun route(name: String): Route {
        val extension = ROMIdentifyMessages.extensionOf(name) ?: return Route.NES_DEFAULT
        return if (extension in NES_OR_ARCHIVE_EXTENSIONS) Route.NES_OR_ARCHIVE else Route.UNRECOGNISED
    }
}
