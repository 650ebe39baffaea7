/*
 * Shows a full-screen modal that asks for one line of text and reports at most one of onEntered or
 * onCancelled. Submission comes from the IME done action or from Enter, D-pad center or gamepad A
 * in onKeyDown. All of these go through deliver, while Back cancels through the cancel listener.
 * The delivered flag is the shared state that stops a submission from being reported twice or
 * followed by onCancelled. The layout is built in code, with sizes scaled by dp.
 */
package com.lorbelio.fcemulator.android

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

class TextEntryDialog(
    context: Context,
    title: String,
    hint: String?,
    initialValue: String?,
    inputType: Int,
    private val listener: Listener
) : Dialog(context) {
    /**
     * onEntered receives the text as typed, untrimmed and possibly empty.
     */
    interface Listener {
        fun onEntered(value: String)
        fun onCancelled()
    }

    private val field: EditText
    /**
     * Set by deliver before it notifies the listener, and read by the cancel listener.
     */
    private var delivered = false

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // dp turns density-independent units into pixels; 40 at density 2.0 gives 80.
            setPadding(dp(context, 40), dp(context, 34), dp(context, 40), dp(context, 34))
            background = roundRect(Color.rgb(25, 27, 29), dp(context, 22))
        }
        panel.addView(TextView(context).apply {
            text = title
            textSize = 26f
            setTextColor(Color.WHITE)
            typeface = AppFont.of(700)
        }, matchWrap(context, 0))

        if (!hint.isNullOrBlank()) {
            panel.addView(TextView(context).apply {
                text = hint
                textSize = 14f
                setTextColor(Color.rgb(170, 176, 180))
                typeface = AppFont.of(400)
            }, matchWrap(context, 4))
        }

        field = EditText(context).apply {
            setSingleLine(true)
            setText(initialValue.orEmpty())
            // Puts the cursor after the initial text so typing appends.
            setSelection(text.length)
            textSize = 20f
            setTextColor(Color.WHITE)
            typeface = AppFont.of(400)
            // The this qualifier is needed because the constructor parameter inputType would
            // otherwise shadow the EditText property.
            this.inputType = inputType
            setPadding(dp(context, 18), dp(context, 14), dp(context, 18), dp(context, 14))
            background = roundRect(Color.rgb(38, 41, 44), dp(context, 12))
            imeOptions = EditorInfo.IME_ACTION_DONE
            // Returning true consumes the editor action once deliver has run.
            setOnEditorActionListener { _, _, _ ->
                deliver()
                true
            }
        }
        panel.addView(field, matchWrap(context, 20))
        panel.addView(TextView(context).apply {
            text = AppLanguage.text(context, "按返回键取消。", "Press Back to cancel.")
            textSize = 13f
            setTextColor(Color.rgb(140, 146, 150))
            typeface = AppFont.of(400)
        }, matchWrap(context, 14))

        val root = LinearLayout(context).apply {
            // The panel sits at the top, which leaves room below it for the soft keyboard.
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
            setPadding(
                dp(context, 60),
                dp(context, 48),
                dp(context, 60),
                dp(context, 40)
            )
        }
        root.addView(panel, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        setContentView(root)
        window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.argb(190, 0, 0, 0)))
            // The window fills the screen, so its translucent black background dims everything
            // around the panel.
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // Shows the keyboard at once and resizes the layout instead of letting the keyboard
            // cover it.
            setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
            )
        }
        // A touch outside does not cancel, but Back still does, as the footer text says.
        setCanceledOnTouchOutside(false)
        setOnCancelListener {
            if (!delivered) listener.onCancelled()
        }
        field.requestFocus()
    }

    private fun deliver() {
        // Both the editor action and onKeyDown can reach this, so the flag allows only one
        // delivery.
        if (delivered) return
        delivered = true
        listener.onEntered(field.text.toString())
        dismiss()
    }

    /**
     * Confirm keys from keyboards, remotes and gamepads submit. Other keys, including Back, get
     * the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER ||
            keyCode == KeyEvent.KEYCODE_BUTTON_A
        ) {
            deliver()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }

    companion object {
        private fun dp(context: Context, value: Int): Int =
            (value * context.resources.displayMetrics.density).roundToInt()

        private fun matchWrap(context: Context, topMarginDp: Int): LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = dp(context, topMarginDp) }

        /**
         * radius is already in pixels, because callers pass it through dp.
         */
        private fun roundRect(color: Int, radius: Int): GradientDrawable =
            GradientDrawable().apply {
                setColor(color)
                cornerRadius = radius.toFloat()
            }
    }
}
