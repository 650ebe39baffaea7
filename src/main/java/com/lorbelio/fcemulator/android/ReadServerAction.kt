/*
 * Callback that forwards to the activity's readServer method when invoked.
 */
package com.lorbelio.fcemulator.android

internal class ReadServerAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.readServer()
    }
}
