/*
 * Callback opening the activity's editor for the name field, labeled Server Title.
 */
package com.lorbelio.fcemulator.android

internal class EditServerTitleAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.edit("name", activity.t("服务器标题", "Server Title"))
    }
}
