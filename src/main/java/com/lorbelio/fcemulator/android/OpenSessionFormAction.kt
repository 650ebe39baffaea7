/*
 * Callback that forwards to the activity's sessionForm method when invoked.
 */
package com.lorbelio.fcemulator.android

internal class OpenSessionFormAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.sessionForm()
    }
}
