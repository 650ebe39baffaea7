/*
 * Only choice 0 with a non-empty list reopens the bulk confirmation; any other choice does
 * nothing.
 */
package com.lorbelio.fcemulator.android

internal class UnfinishedRetryListener(
    private val unfinished: List<Game>,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(choice: Int) {
        if (unfinished.isNotEmpty() && choice == 0) activity.confirmRommBulk(unfinished)
    }
}
