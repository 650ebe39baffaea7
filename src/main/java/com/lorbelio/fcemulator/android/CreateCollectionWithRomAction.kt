/*
 * Callback that calls activity.createCollection with true instead of false.
 */
package com.lorbelio.fcemulator.android

internal class CreateCollectionWithRomAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.createCollection(true)
    }
}
