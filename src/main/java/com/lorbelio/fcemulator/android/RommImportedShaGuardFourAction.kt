/*
 * Runs the wrapped guard and then the cancellation check on the download control, so a throw from
 * the guard stops the action before that check.
 */
package com.lorbelio.fcemulator.android

private class RommImportedShaGuardFourAction(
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
