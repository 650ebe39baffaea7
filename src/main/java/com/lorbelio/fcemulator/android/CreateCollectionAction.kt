/*
 * Callback that calls activity.createCollection with false; CreateCollectionWithRomAction passes
 * true.
 */
package com.lorbelio.fcemulator.android

internal class CreateCollectionAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.createCollection(false)
    }
}
