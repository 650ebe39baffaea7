/*
 * Maps a field key to its display label through activity.fieldLabel.
 */
package com.lorbelio.fcemulator.android

internal class FieldLabelMapper(private val activity: RommWritebackActivity) : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = activity.fieldLabel(it)
}
