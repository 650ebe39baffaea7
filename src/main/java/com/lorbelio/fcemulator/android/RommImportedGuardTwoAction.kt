/*
 * Chains the supplied guard with RommContentPreparation.checkCancelled on the control, so callers
 * get both checks from one no-argument invoke.
 */
package com.lorbelio.fcemulator.android

private class RommImportedGuardTwoAction(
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
