/*
 * Callback that reads at most limit bytes from an SMB share, at a path relative to the location's
 * root. The path is first resolved against an empty base, and the shared PathSafetyCache is passed
 * to the bounded read.
 */
package com.lorbelio.fcemulator.android

import com.hierynomus.smbj.share.DiskShare

internal class SmbLibraryClientReadRelative(
    private val share: DiskShare,
    private val location: SmbLocation,
    private val pathSafety: SmbLibraryClient.PathSafetyCache
) : (String, Int) -> ByteArray {
    override fun invoke(relative: String, limit: Int): ByteArray =
        SmbLibraryClient.readRelativeBounded(
            share, location.rootPath,
            SmbLibraryClient.resolveRelative("", relative), limit,
            pathSafety
        )
}
