package com.lorbelio.fcemulator.android

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Finds every view implementing GameLoadingContent under the activity's content view and gives
 * each the game; finishing or destroyed activities are skipped.
 */
internal object GameLoadingPresentation {
    fun bind(activity: Activity, game: Game) {
        if (activity.isFinishing || activity.isDestroyed) return
        activity.findViewById<View>(android.R.id.content)?.let { visit(game, it) }
    }

    /**
     * The first matching branch wins, so children of a GameLoadingContent view are not visited.
     */
    private fun visit(game: Game, view: View) {
        when (view) {
            is GameLoadingContent -> view.bindGame(game)
            is ViewGroup -> for (index in 0 until view.childCount) visit(game, view.getChildAt(index))
        }
    }
}
