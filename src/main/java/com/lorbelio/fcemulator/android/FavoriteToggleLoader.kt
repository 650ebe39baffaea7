/*
 * Finds the single collection flagged is_favorite, checks whether activity.romID is in it, and on
 * the UI thread asks the activity to confirm a "favorite" operation that flips that membership,
 * recording the membership seen now.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal class FavoriteToggleLoader(private val activity: RommWritebackActivity) : () -> Unit {
    override fun invoke() {
        val favorites = activity.client.collections().filter { it.optBoolean("is_favorite") }
        // Zero or several favorite collections both throw, so the toggle never guesses which one
        // to change.
        if (favorites.size != 1) {
            throw IOException(
                activity.t(
                    "请先创建唯一收藏合集",
                    "Create a single favorite collection first",
                ),
            )
        }
        val favorite = favorites.single()
        val member = RommWritebackClient.members(favorite).contains(activity.romID)
        activity.runOnUiThread {
            activity.confirm(
                if (member) activity.t("从RomM收藏移除？", "Remove from RomM favorites?")
                else activity.t("加入RomM收藏？", "Add to RomM favorites?"),
                activity.operation(
                    "favorite",
                    mapOf("collectionID" to favorite.get("id").toString(), "member" to (!member).toString()),
                    mapOf("member" to member.toString()),
                ),
            )
        }
    }
}
