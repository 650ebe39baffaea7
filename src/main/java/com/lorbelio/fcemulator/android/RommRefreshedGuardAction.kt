/*
 * Wraps only the cancellation check on the captured download control as a no-argument action.
 */
package com.lorbelio.fcemulator.android

internal class RommRefreshedGuardAction(
    private val control: RemoteLibraryClient.DownloadControl
) : () -> Unit {
    override fun invoke() {
        RommContentPreparation.checkCancelled(
            control
        )
    }
}
