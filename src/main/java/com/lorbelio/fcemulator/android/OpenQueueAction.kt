/*
 * Callback that forwards to the activity's showQueue method when invoked.
 */
package com.lorbelio.fcemulator.android

internal class OpenQueueAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.showQueue()
    }
}
