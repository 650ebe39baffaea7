/*
 * Runs the wrapped guard and then RommContentPreparation.checkCancelled on the download control,
 * so a throw from the guard skips the cancellation check.
 */
package com.lorbelio.fcemulator.android

private class RommCartridgeGuardAction(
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
