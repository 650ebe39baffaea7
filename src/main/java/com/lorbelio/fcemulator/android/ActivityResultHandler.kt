/*
 * Acts on the extras of a result Intent sent back to the main activity. It may open a connected
 * server source, show a prepared-content notice, or prepare a game again by its ID. For an offline
 * retry source, it looks up unfinished work on a background thread before offering a bulk retry.
 * Each extra is checked on its own, so one Intent can trigger several of these steps.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Intent
import android.widget.Toast

internal class ActivityResultHandler(
    private val data: Intent?, private val resultCode: Int,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        data?.getStringExtra("serverConnectedSourceID")?.let { sourceID ->
            activity.libraryView?.openServerSource(sourceID)
        }
        // Only the notice depends on RESULT_OK; the other extras are handled whatever the result
        // code.
        if (resultCode == Activity.RESULT_OK) data?.getStringExtra("rommPasswordPreparedGameID")?.let {
            Toast.makeText(activity, activity.t("内容已准备，请重新选择游戏启动", "Content prepared; select the game to start"), Toast.LENGTH_LONG).show()
        }
        data?.getStringExtra("rommCps3PrepareGameID")?.let { gameID ->
            activity.games?.firstOrNull { it.id == gameID }?.let { activity.prepareRommGame(it, false) }
        }
        data?.getStringExtra("rommVolumePrepareGameID")?.let { gameID ->
            activity.games?.firstOrNull { it.id == gameID }?.let { activity.prepareRommGame(it, false) }
        }
        // The library key wins when both retry keys are present.
        val retrySource = data?.getStringExtra("libraryOfflineRetrySource")
            ?: data?.getStringExtra("rommOfflineRetrySource")
        retrySource?.let { source ->
            Thread({
                try {
                    val unfinished = LibraryGatewayOffline.unfinished(activity.applicationContext, source)
                    activity.runOnUiThread {
                        // The activity may have closed while the lookup ran, so nothing is shown
                        // in that case.
                        if (!activity.isFinishing && !activity.isDestroyed) {
                            if (unfinished.isEmpty()) Toast.makeText(
                                activity,
                                activity.t("没有可继续的当前账户任务", "No unfinished work for this account"),
                                Toast.LENGTH_LONG,
                            ).show() else activity.confirmRommBulk(unfinished)
                        }
                    }
                } catch (error: Exception) {
                    activity.runOnUiThread { Toast.makeText(activity, error.message, Toast.LENGTH_LONG).show() }
                }
            }, "FC-Library-Retry-Range").start()
        }
    }
}
