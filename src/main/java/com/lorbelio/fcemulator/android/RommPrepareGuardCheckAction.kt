/*
 * Calls the supplied guard and then checks cancellation on the download control, so callers can
 * pass both as one action.
 */
package com.lorbelio.fcemulator.android

internal class RommPrepareGuardCheckAction(
    private val guard: () -> Unit,
    private val control: RemoteLibraryClient.DownloadControl
) : () -> Unit {
    override fun invoke() {
        guard()
        RommContentPreparation.checkCancelled(
            control
        )
    }
}
