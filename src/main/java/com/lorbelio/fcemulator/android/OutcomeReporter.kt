/*
 * A progress callback that shows a one-based count and the title in the dialog subtitle on the UI
 * thread, and skips a dialog that is no longer showing.
 */
package com.lorbelio.fcemulator.android

internal class OutcomeReporter(
    private val activity: MainActivity, private val dialog: ControllerChoiceDialog,
) : (Int, Int, String) -> Unit {
    override fun invoke(finished: Int, total: Int, title: String) =
        activity.runOnUiThread {
            if (dialog.isShowing) dialog.updateSubtitle("${finished + 1} / $total\n$title")
            Unit
        }
}
