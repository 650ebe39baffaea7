/*
 * Stores the trimmed text into the shared values array at index, then reopens the metadata editor;
 * cancelling reopens it with the values unchanged.
 */
package com.lorbelio.fcemulator.android

internal class MetadataEntryListener(
    private val values: Array<String>, private val index: Int, private val activity: MainActivity,
    private val game: Game,
) : TextEntryDialog.Listener {
    override fun onEntered(value: String) {
        values[index] = value.trim()
        activity.showMetadataEditor(game, values)
    }
    override fun onCancelled() = activity.showMetadataEditor(game, values)
}
