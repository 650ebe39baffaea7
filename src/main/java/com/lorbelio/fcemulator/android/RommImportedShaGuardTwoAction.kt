/*
 * Bundles the guard and the cancellation check on the download control into one action that runs
 * them in that fixed order.
 */
package com.lorbelio.fcemulator.android

private class RommImportedShaGuardTwoAction(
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
