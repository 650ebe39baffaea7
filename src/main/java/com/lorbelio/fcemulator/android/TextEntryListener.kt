/*
 * Adapts a string callback to TextEntryDialog.Listener, forwarding entered text and ignoring
 * cancellation.
 */
package com.lorbelio.fcemulator.android

private class TextEntryListener(private val action: (String) -> Unit) : TextEntryDialog.Listener {
    override fun onEntered(value: String) {
        action(value)
    }

    override fun onCancelled() = Unit
}
