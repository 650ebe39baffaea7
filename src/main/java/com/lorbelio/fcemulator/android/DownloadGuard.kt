/*
 * Runs before download work: first the client-level cancellation check, then this download's
 * control, then the entry's visibility.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal class DownloadGuard(
    private val control: RemoteLibraryClient.DownloadControl?,
    private val requireVisible: (String) -> Unit,
    private val entry: RommEntry
) : () -> Unit {
    override fun invoke() {
        RommApiClient.checkCancelled()
        // A null control skips only this per-download check.
        if (control?.isCancelled == true) {
            throw IOException("RomM准备已取消")
        }
        requireVisible(entry.id)
    }
}
