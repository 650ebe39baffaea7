/*
 * Callback that hands a FavoriteToggleLoader to the activity's work method.
 */
package com.lorbelio.fcemulator.android

internal class FavoriteToggleAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.work(FavoriteToggleLoader(activity))
    }
}
