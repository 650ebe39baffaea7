/*
 * Callback that hands a CollectionPickerLoader to the activity's work method.
 */
package com.lorbelio.fcemulator.android

internal class CollectionPickerAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.work(CollectionPickerLoader(activity))
    }
}
