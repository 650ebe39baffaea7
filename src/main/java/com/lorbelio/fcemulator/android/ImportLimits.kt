/*
 * Holds byte-size caps for imported files, and picks the right cap from a file name or from
 * archive flags.
 */
package com.lorbelio.fcemulator.android

object ImportLimits {
    const val NES_OR_FDS_BYTES: Int = 16 * 1024 * 1024
    const val GBA_CARTRIDGE_BYTES: Int = 32 * 1024 * 1024
    const val ARCADE_ARCHIVE_BYTES: Int = 512 * 1024 * 1024
    const val PORTABLE_PACKAGE_BYTES: Int = 64 * 1024 * 1024
    const val PORTABLE_PACKAGE_EXPANDED_BYTES: Long = 128L * 1024L * 1024L

    @JvmStatic
    fun cartridgeBytes(lowerName: String): Int {
        // endsWith is case-sensitive, so the caller must pass an already lower-cased name. A name
        // ending in .gba or .zip gets 32 MiB, and any other name gets 16 MiB.
        return if (lowerName.endsWith(".gba") || lowerName.endsWith(".zip")) GBA_CARTRIDGE_BYTES
        else NES_OR_FDS_BYTES
    }

    @JvmStatic
    fun compressedBytes(portablePackage: Boolean, arcadeArchive: Boolean): Int {
        // If both flags are true, the portable-package cap wins.
        return if (portablePackage) PORTABLE_PACKAGE_BYTES
        else if (arcadeArchive) ARCADE_ARCHIVE_BYTES
        else NES_OR_FDS_BYTES
    }
}
