package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Shared test input: the application, key presses as a gamepad or remote sends them, and idling. */
internal object TestInput {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Runs what the main looper has queued, including delayed posts up to [millis] ahead. */
    fun idle(millis: Long = 0) {
        if (millis > 0) ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Presses and releases [keyCode] on the activity's focused window, as a device would. */
    fun press(activity: Activity, keyCode: Int, holdMillis: Long = 0) {
        val now = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        idle(holdMillis)
        activity.dispatchKeyEvent(KeyEvent(now, now + holdMillis, KeyEvent.ACTION_UP, keyCode, 0))
        idle()
    }

    /** Presses and releases [keyCode] on whatever has focus in the dialog's window. */
    fun press(dialog: android.app.Dialog, keyCode: Int) {
        val now = SystemClock.uptimeMillis()
        dialog.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        dialog.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0))
        idle()
    }

    /**
     * Waits until the save-sync thread has run the work handed to it so far (it takes work in
     * order), so no upload outlives the test's server and posts its result into the next test.
     */
    fun awaitSaveSync() {
        var done = false
        QueuedSaveSync.findConflict(app, emptyList()) { _, _ -> done = true }
        until { done }
    }

    /** Waits, a bounded time, for work on other threads to post its result to the main looper. */
    fun until(timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(10)
            idle()
        }
    }
}
