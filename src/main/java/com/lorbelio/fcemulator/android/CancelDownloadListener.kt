/*
 * Cancels the download whether the user picks any option or dismisses the dialog.
 */
package com.lorbelio.fcemulator.android

internal class CancelDownloadListener(private val control: RemoteLibraryClient.DownloadControl) :
    ControllerChoiceDialog.Listener {
    override fun onChoice(index: Int) = control.cancel()
    override fun onCancelled() = control.cancel()
}
