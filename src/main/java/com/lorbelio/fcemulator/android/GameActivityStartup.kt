/*
 * Shows a loading screen on an activity, looks up the requested game on a background thread, and
 * hands it to the caller on the UI thread only if that activity can still take it. Each activity
 * has a State in a weak map holding a generation counter, its worker thread and lifecycle flags.
 * Every load bumps the generation, so results from an older load are dropped. The lifecycle
 * callbacks, registered with the application on the first load, track resumed status and mark
 * destroyed activities abandoned, which also invalidates and interrupts any pending load.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

import java.io.IOException
import java.util.WeakHashMap

internal object GameActivityStartup : Application.ActivityLifecycleCallbacks {
    /**
     * Weak keys let an activity's State go once nothing else holds the activity; all map access
     * synchronizes on the map because the worker reaches it through canAdopt.
     */
    private val states = WeakHashMap<Activity, State>()
    /**
     * Ensures the callbacks are registered with the application only once.
     */
    private var installed = false

    fun load(activity: Activity, gameID: String, onReady: (Game) -> Unit) {
        if (!installed) {
            installed = true
            activity.application.registerActivityLifecycleCallbacks(this)
        }
        val state = synchronized(states) { states.getOrPut(activity) { State() } }
        // Interrupting the old worker and bumping the generation makes its pending result fail the
        // check below, e.g. a second load moves generation from 1 to 2 and the first worker's
        // callback, holding 1, returns early.
        state.worker?.interrupt()
        state.generation += 1
        val generation = state.generation
        val loading = TextView(activity).apply {
            text = AppLanguage.text(activity, "正在准备游戏…", "Preparing game…")
            setTextColor(0xffffffff.toInt())
            textSize = 24f
            gravity = Gravity.CENTER
            setBackgroundColor(0xff000000.toInt())
        }
        // Emulator and player activities show the plain text; any other activity wraps it in
        // GameLoadingView with launch artwork looked up by game id.
        val content = if (activity is EmulatorActivity || activity is PlayerActivity) loading
        else GameLoadingView(
            activity, GameLaunchArtwork.find(gameID), loading
        )
        activity.setContentView(content)
        val worker = Thread({
            try {
                AppFont.load(activity.applicationContext)
                // A null lookup becomes an IOException so it takes the same failure path as any
                // other thrown error.
                val game = GameLibrary.find(activity.applicationContext, gameID)
                    ?: throw IOException(
                        AppLanguage.text(activity, "找不到游戏", "Game not found")
                    )
                activity.runOnUiThread {
                    // Rechecked on the UI thread because the activity may have finished, been
                    // destroyed or started a newer load while the worker ran.
                    if (!canAdopt(activity) || state.generation != generation) {
                        return@runOnUiThread
                    }
                    state.worker = null
                    GameLaunchArtwork.remember(game)
                    GameLoadingPresentation.bind(activity, game)
                    onReady(game)
                }
            } catch (failure: Throwable) {
                activity.runOnUiThread {
                    if (canAdopt(activity) && state.generation == generation) {
                        state.worker = null
                        LaunchFailureNotice.show(activity, null, failure)
                    }
                }
            }
        }, "FC-Game-Catalogue-Startup")
        // Stored before start so a later load or onActivityDestroyed can interrupt this thread.
        state.worker = worker
        worker.start()
    }

    fun canAdopt(activity: Activity): Boolean {
        if (activity.isFinishing || activity.isDestroyed) {
            return false
        }
        // An activity with no State counts as adoptable; only one marked abandoned by
        // onActivityDestroyed is refused.
        return synchronized(states) { states[activity]?.abandoned != true }
    }

    fun isResumed(activity: Activity): Boolean {
        if (!canAdopt(activity)) {
            return false
        }
        // An activity that has never reached onActivityResumed reports false.
        return synchronized(states) { states[activity]?.resumed == true }
    }

    override fun onActivityCreated(
        activity: Activity,
        state: Bundle?
    ) {
    }

    // 前台状态在 resumed 到达时才打开。
    override fun onActivityResumed(activity: Activity) {
        synchronized(states) {
            states.getOrPut(activity) { State() }.resumed = true
        }
    }

    override fun onActivityPaused(activity: Activity) {
        synchronized(states) {
            states[activity]?.resumed = false
        }
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        state: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        synchronized(states) {
            // Only activities that already have State are touched; bumping generation here also
            // voids any UI callback still queued by the worker.
            states[activity]?.apply {
                abandoned = true
                resumed = false
                generation += 1
                worker?.interrupt()
                worker = null
            }
        }
    }

    private class State(
        var resumed: Boolean = false,
        var abandoned: Boolean = false,
        var generation: Int = 0,
        var worker: Thread? = null
    )
}
