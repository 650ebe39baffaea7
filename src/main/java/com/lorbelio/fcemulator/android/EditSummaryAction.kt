/*
 * Callback opening the activity's editor for the summary field, labeled Server Description.
 */
package com.lorbelio.fcemulator.android

internal class EditSummaryAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.edit("summary", activity.t("服务器说明", "Server Description"))
    }
}
