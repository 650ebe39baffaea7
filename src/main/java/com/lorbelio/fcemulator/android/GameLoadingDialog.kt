/*
 * Shows a GameLoadingCard in a dimmed, centered, borderless dialog. The card's Cancel row, the
 * back key and the gamepad cancel and confirm keys all go through cancel, which runs onCancel at
 * most once. A key cancels only when this dialog saw both its press and its release, so a press
 * held down from before the dialog opened does not dismiss it.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.Window
import android.view.WindowManager
import android.widget.ScrollView
import kotlin.math.min

internal class GameLoadingDialog(
    private val activity: Activity,
    game: Game,
    private val onCancel: () -> Unit
) : Dialog(activity) {
    /**
     * The card's Cancel row goes through the dialog's cancel, so dismissal and the callback happen
     * together.
     */
    val card = GameLoadingCard(activity, game, onCancel = { cancel() })
    /**
     * Tracks presses seen here by device and key code, so two controllers' keys don't pair with
     * each other.
     */
    private val armed = HashSet<Pair<Int, Int>>()
    /**
     * Guards against a second onCancel when the button and a key both fire.
     */
    private var delivered = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Caps the height at 90% of the activity's height, using the display height before
                // the activity is laid out. Taller content scrolls.
                val height = activity.window.decorView.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((height * .9f).toInt().coerceAtLeast(1), MeasureSpec.AT_MOST))
            }
        }.also { it.addView(card) })
        // Touches outside the dialog do nothing; only explicit actions cancel it.
        setCanceledOnTouchOutside(false)
    }

    fun updateProgress(received: Long, total: Long) = card.setProgress(received, total)
    fun updateSubtitle(text: String) = card.setStatus(text)

    override fun show() {
        super.show()
        val available = activity.window.decorView.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(Gravity.CENTER)
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes = attributes.also { it.dimAmount = .25f }
            // The width is the smaller of 360dp and 92% of the available width. For example,
            // 1080px wide at density 3 gives min(1080, 993) = 993px.
            setLayout(min((360 * activity.resources.displayMetrics.density).toInt(), (available * .92f).toInt()), WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Posting waits for layout before focusing. The isShowing check skips this if the dialog
        // was dismissed in the meantime.
        card.post { if (isShowing) card.focusCancel() }
    }

    override fun cancel() {
        if (delivered) return
        delivered = true
        super.cancel()
        onCancel()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_BUTTON_L1 || GamepadMapping.isCancel(event) ||
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER || GamepadMapping.isConfirm(event)
        ) {
            // Cancel only on a release whose press was seen by this dialog.
            val arm = event.deviceId to event.keyCode
            // Auto-repeat presses are ignored, so holding a key arms it only once.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) armed += arm
            // A release cancels only if its press was armed and the system did not mark the event
            // canceled.
            if (event.action == KeyEvent.ACTION_UP && armed.remove(arm) && !event.isCanceled) cancel()
            // All listed keys are consumed on both press and release, so they never reach the
            // card's views.
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
