/*
 * Callback that opens the activity's editor for the url_cover field with a localized label.
 */
package com.lorbelio.fcemulator.android

internal class EditCoverUrlAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        activity.edit("url_cover", activity.t("公开 HTTPS 图片网址", "Public HTTPS Image URL"))
    }
}
