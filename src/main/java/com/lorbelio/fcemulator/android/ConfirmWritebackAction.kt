/*
 * Runs the given operation through the activity's queue with its client, then posts a success
 * message on the UI thread.
 */
package com.lorbelio.fcemulator.android

internal class ConfirmWritebackAction(
    private val activity: RommWritebackActivity,
    private val operation: RommWritebackOperation,
) : () -> Unit {
    override fun invoke() {
        activity.queue.run(operation, activity.client)
        // Reached only if queue.run returned without throwing, so no success text follows a
        // failure.
        activity.runOnUiThread {
            activity.message(
                activity.t(
                    "已提交并从服务器读回确认。",
                    "Submitted and confirmed by reading back from the server.",
                ),
            )
        }
    }
}
