/*
 * Forwards a picked index to the handler. On cancel, it hides the system UI again and returns
 * focus to the library view.
 */
package com.lorbelio.fcemulator.android

internal class ChoiceDialogListener(
    private val handler: (Int) -> Unit, private val activity: MainActivity,
) : ControllerChoiceDialog.Listener {
    override fun onChoice(index: Int) = handler(index)
    override fun onCancelled() { activity.hideSystemUI(); activity.libraryView?.requestFocus() }
}
