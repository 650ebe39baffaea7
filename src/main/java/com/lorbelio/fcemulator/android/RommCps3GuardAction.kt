/*
 * Runs the guard first, then passes the control to RommContentPreparation.checkCancelled, as one
 * reusable action.
 */
package com.lorbelio.fcemulator.android

internal class RommCps3GuardAction(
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
