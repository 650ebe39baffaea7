/*
 * Dialog listener for one text field. It passes the entered value to the supplied callback, shows
 * any exception's message as the activity's issue, and re-renders with a tag built from the field
 * title.
 */
package com.lorbelio.fcemulator.android

final class ServerConnectionFieldDialogListener(
    private val activity: ServerConnectionActivity,
    private val title: String,
    private val onValue: (String) -> Unit,
) : TextEntryDialog.Listener {
    override fun onEntered(value: String) {
        activity.activeDialog = null
        // A failing value does not escape; the dialog is still cleared and the screen still
        // re-renders.
        try { onValue(value) } catch (exception: Exception) { activity.issue = with(activity) { exception.message() } }
        activity.render("field-$title")
    }

    override fun onCancelled() {
        activity.activeDialog = null
        activity.render("field-$title")
    }
}
