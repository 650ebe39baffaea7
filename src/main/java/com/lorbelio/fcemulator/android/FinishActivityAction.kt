/*
 * Callback that closes the activity by calling its finish method.
 */
package com.lorbelio.fcemulator.android

internal class FinishActivityAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
