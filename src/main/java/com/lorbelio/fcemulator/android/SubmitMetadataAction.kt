/*
 * Validates the page's pending edits and, if they pass, asks the activity to confirm a "metadata"
 * operation. It stops with a message when no baseline was read, when nothing was edited, or when
 * the cover URL is not HTTPS or carries user info.
 */
package com.lorbelio.fcemulator.android

import java.net.URI

internal class SubmitMetadataAction(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        val baseline = activity.baseline ?: return activity.message(
            activity.t("请先读取服务器版本", "Read the server version first"),
        )
        if (activity.edits.isEmpty()) {
            activity.message(activity.t("没有本页改动", "No changes on this page"))
            return
        }
        // Copy taken so the operation keeps these values even if edits changes afterward.
        val changes = activity.edits.toMap()
        val cover = changes["url_cover"].orEmpty()
        if (
            cover.isNotEmpty() &&
            (!cover.startsWith("https://") || runCatching { URI(cover).userInfo != null }.getOrDefault(true))
        ) {
            activity.message(
                activity.t(
                    "封面请使用不带凭据的公开HTTPS图片网址",
                    "Use a public HTTPS image URL without credentials",
                ),
            )
            return
        }
        activity.confirm(
            activity.t(
                "会修改同服共享资料；服务器无条件更新锁，检测到冲突时本任务会停止。",
                "This changes shared server metadata. The server has no conditional update lock; this task stops if a conflict is detected.",
            ),
            activity.operation(
                "metadata", changes,
                // Server values of the edited fields and updated_at, as read before editing.
                (changes.keys + "updated_at").associateWith {
                    // Editing only summary gives the keys summary and updated_at.
                    RommWritebackClient.text(baseline, it)
                },
            ),
        )
    }
}
