/*
 * Calls ServerConfig.requireCurrentRomm for the source and then checkCancelled on the control, in
 * that order, so a throw from the source check skips the cancellation check.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class RommPrepareSourceCheckAction(
    private val context: Context,
    private val source: ServerConfig,
    private val control: RemoteLibraryClient.DownloadControl
) : () -> Unit {
    override fun invoke() {
        ServerConfig.requireCurrentRomm(
            context,
            source
        )
        RommContentPreparation.checkCancelled(
            control
        )
    }
}
