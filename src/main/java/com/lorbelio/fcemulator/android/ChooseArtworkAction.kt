/*
 * Zero-argument callback that forwards to the activity's chooseArtwork when invoked.
 */
package com.lorbelio.fcemulator.android

internal class ChooseArtworkAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.chooseArtwork()
    }
}
