/*
 * Handles the address dialog. Confirming an entry clears the login, the seed and any shown issue,
 * hands the new address to the coordinator and re-renders. Cancelling only dismisses the dialog.
 */
package com.lorbelio.fcemulator.android

final class ServerConnectionAddressDialogListener(
    private val activity: ServerConnectionActivity,
) : TextEntryDialog.Listener {
    override fun onEntered(value: String) {
        activity.activeDialog = null
        // The login and seed are cleared before the address changes, so credentials for the old
        // server are not carried over.
        activity.clearLogin()
        activity.seed = null
        activity.coordinator.editAddress(value)
        activity.issue = null
        activity.render()
    }

    override fun onCancelled() {
        activity.activeDialog = null
        activity.render()
    }
}
