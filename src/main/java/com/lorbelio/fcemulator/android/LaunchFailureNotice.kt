/*
 * Logs a failed game launch and shows the user an InfoPanelDialog with the technical details
 * attached. Dismissing the dialog finishes the activity, and the activity also finishes at once if
 * showing the dialog throws.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.util.Log

object LaunchFailureNotice {
    @JvmStatic
    fun show(activity: Activity, game: Game?, error: Throwable) {
        val gameTitle = if (game == null) null else AppLanguage.gameTitle(activity, game)
        val technicalDetails = UserMessages.technical(error)
        // "-" stands in for the id when there is no game.
        val gameId = game?.id ?: "-"
        Log.e("FCLibrary", "launch failed " + gameId + ": " + technicalDetails, error)
        // The failure is always logged, but no dialog is built for an activity that is already
        // finishing or destroyed.
        if (activity.isFinishing || activity.isDestroyed) return

        val dialog = InfoPanelDialog(
                activity,
                UserMessages.launchTitle(activity),
                UserMessages.launchFailure(gameTitle, error, activity),
                technicalDetails)
        dialog.setOnDismissListener { activity.finish() }
        try {
            dialog.show()
        } catch (ignored: RuntimeException) {
            activity.finish()
        }
    }
}
