package com.lorbelio.fcemulator.android

import android.app.Activity
import android.hardware.input.InputManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView

/**
 * Shared base of the emulator screens: a full-screen window without title or system bars, the
 * main-thread handler that loader threads post results to, the loading layout around plain status
 * text, and the recreation marker that turns a system restart into a resume.
 */
abstract class EmulatorActivity : Activity(), InputManager.InputDeviceListener {
    companion object {
        private const val EXTRA_GAME_ID = "game-id"
        private const val STATE_RESUME_AFTER_RECREATION = "resume-after-recreation"
    }

    /**
     * Loader threads post their results here; subclasses register input callbacks on it too.
     */
    protected val main = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before any content is set; subclasses that request it again are unaffected.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        hideSystemUI()
    }

    override fun onResume() {
        super.onResume()
        // Dialogs and other apps bring the bars back, so they are hidden again on every return.
        hideSystemUI()
    }

    /**
     * The game shown by the loading layout. Before the subclass has loaded its record, the
     * artwork remembered for the intent's game id is used.
     */
    protected open fun gameForLoading(): Game? = GameLaunchArtwork.find(intent.getStringExtra(EXTRA_GAME_ID))

    override fun setContentView(view: View?) {
        // Plain text views are status messages and are shown inside the loading layout; every
        // other view is the game itself and is set as is.
        super.setContentView(
            if (view is TextView) GameLoadingView(this, gameForLoading(), view) else view,
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Any system recreation counts as a resume, so onCreate restores the checkpoint even
        // when the launch intent did not ask for it. Subclasses may overwrite it after super.
        outState.putBoolean(STATE_RESUME_AFTER_RECREATION, true)
        super.onSaveInstanceState(outState)
    }

    override fun onInputDeviceAdded(deviceId: Int) = Unit

    override fun onInputDeviceChanged(deviceId: Int) = Unit

    override fun onInputDeviceRemoved(deviceId: Int) = Unit

    fun t(
        chinese: String,
        english: String,
        vararg values: Any?,
    ): String = AppLanguage.text(this, chinese, english, *values)

    protected fun hideSystemUI() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
