/*
 * Callback that forwards to the activity's requireCurrent method when invoked.
 */
package com.lorbelio.fcemulator.android

internal class RommWritebackRequireCurrentAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.requireCurrent()
    }
}
