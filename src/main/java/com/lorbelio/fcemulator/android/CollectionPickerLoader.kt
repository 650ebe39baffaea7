/*
 * Fetches the collection list through the activity's client, then on the UI thread lists their
 * names in a dialog. Picking one checks whether activity.romID is a member and passes
 * activity.confirm a "membership" operation requesting the opposite state, for example
 * member=false when the ROM is already in it.
 */
package com.lorbelio.fcemulator.android

import android.app.AlertDialog

internal class CollectionPickerLoader(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        val candidates = activity.client.collections()
        activity.runOnUiThread {
            AlertDialog.Builder(activity)
                .setTitle(activity.t("选择自己的合集", "Choose Your Collection"))
                .setItems(candidates.map { it.optString("name") }.toTypedArray()) { _, index ->
                    val chosen = candidates[index]
                    val member = RommWritebackClient.members(chosen).contains(activity.romID)
                    activity.confirm(
                        if (member) activity.t("从此合集移除？", "Remove from this collection?")
                        else activity.t("加入此合集？", "Add to this collection?"),
                        activity.operation(
                            "membership",
                            mapOf("collectionID" to chosen.get("id").toString(), "member" to (!member).toString()),
                            mapOf("member" to member.toString()),
                        ),
                    )
                }
                .setNegativeButton(activity.t("取消", "Cancel"), null)
                .show()
        }
    }
}
