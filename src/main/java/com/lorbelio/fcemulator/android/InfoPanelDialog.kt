/*
 * Shows a full-screen, dimmed dialog with a title, a scrollable body and a key hint, laid out for
 * D-pad or remote navigation. When technical details are supplied, the first confirm key press
 * swaps the title and body to those details, and a second press dismisses the dialog. Without
 * details, confirm dismisses straight away. The Back key and other keys fall through to Dialog's
 * default handling. The ForTesting accessors expose the current text and mode so tests can check
 * that flow.
 */
package com.lorbelio.fcemulator.android

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

class InfoPanelDialog : Dialog {
    private val details: String?
    private val titleView: TextView
    private val bodyView: TextView
    private val hintView: TextView
    private val scrollView: ScrollView
    private var showingDetails: Boolean = false

    constructor(context: Context, title: String, body: String) : this(context, title, body, null)

    constructor(context: Context, title: String, body: String, technicalDetails: String?) : super(context) {
        // An empty details string is treated as null, so the hint text and the confirm-key
        // behaviour match the no-details case.
        details = if (technicalDetails != null && !technicalDetails.isEmpty()) technicalDetails else null
        // requestWindowFeature must run before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val card = LinearLayout(context)
        card.orientation = LinearLayout.VERTICAL
        // Padding and the corner radius are given in dp and converted to pixels for the current
        // screen density.
        card.setPadding(dp(context, 34), dp(context, 28), dp(context, 34), dp(context, 26))
        card.setBackground(roundRect(Color.rgb(25, 27, 29), dp(context, 22)))

        titleView = TextView(context)
        titleView.text = title
        titleView.textSize = 26f
        titleView.setTextColor(Color.WHITE)
        titleView.setTypeface(AppFont.of(700))
        card.addView(titleView, wrap(context, 0))

        bodyView = TextView(context)
        bodyView.text = body
        bodyView.textSize = 16f
        bodyView.setTextColor(Color.rgb(206, 211, 214))
        bodyView.setTypeface(AppFont.of(400))
        bodyView.setLineSpacing(0f, 1.25f)
        bodyView.setTextIsSelectable(false)
        bodyView.setFocusable(false)

        scrollView = ScrollView(context)
        scrollView.addView(bodyView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT))
        // The scroll view holds focus instead of the body text. Pointing next-focus up and down
        // back at itself keeps D-pad presses from moving focus out of the dialog.
        scrollView.setFocusable(true)
        scrollView.setId(View.generateViewId())
        scrollView.setNextFocusUpId(scrollView.getId())
        scrollView.setNextFocusDownId(scrollView.getId())
        scrollView.setDefaultFocusHighlightEnabled(false)
        // A height of 0 with weight 1 lets the scroll view take whatever height is left between
        // the title and the hint.
        val scrollParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        scrollParams.topMargin = dp(context, 16)
        card.addView(scrollView, scrollParams)

        hintView = TextView(context)
        // The hint offers the OK key only when there are details to show.
        hintView.text = if (details == null) {
            AppLanguage.text(context, "上下键滚动 · 返回键关闭", "Up and down to scroll · Back to close")
        } else {
            AppLanguage.text(context, "确认键查看详细信息 · 返回键关闭", "OK for details · Back to close")
        }
        hintView.textSize = 13f
        hintView.setTextColor(Color.rgb(140, 146, 150))
        hintView.setTypeface(AppFont.of(400))
        hintView.setGravity(Gravity.END)
        card.addView(hintView, wrap(context, 14))

        val root = LinearLayout(context)
        root.gravity = Gravity.CENTER
        root.setPadding(dp(context, 90), dp(context, 60), dp(context, 90), dp(context, 60))
        root.addView(card, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)

        val window = getWindow()
        if (window != null) {
            // A black overlay at alpha 190 of 255 dims the screen behind the card.
            window.setBackgroundDrawable(ColorDrawable(Color.argb(190, 0, 0, 0)))
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Touches outside the card do not close the dialog, so it closes only by key press or by
        // dismiss.
        setCanceledOnTouchOutside(false)
        scrollView.requestFocus()
        val focusScrollView = scrollView
        // The request is retried after layout, in case the first requestFocus happened before the
        // view could take focus.
        scrollView.post {
            if (!focusScrollView.hasFocus()) focusScrollView.requestFocus()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == KeyEvent.KEYCODE_ENTER ||
                keyCode == KeyEvent.KEYCODE_BUTTON_A) {
            // The first press with details switches to them. Any press after that, or any press
            // without details, dismisses the dialog.
            if (details != null && !showingDetails) {
                showDetails()
            } else {
                dismiss()
            }
            // Confirm keys are consumed so the default handling never sees them.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun showDetails() {
        // This is a no-op when there are no details.
        val copy = details ?: return
        showingDetails = true
        titleView.text = AppLanguage.text(context, "详细信息", "Details")
        bodyView.text = copy
        hintView.text = AppLanguage.text(
                context,
                "上下键滚动 · 返回键关闭",
                "Up and down to scroll · Back to close")
        // The body text has just been replaced, so the view scrolls back to the top.
        scrollView.scrollTo(0, 0)
    }

    fun showingDetailsForTesting(): Boolean = showingDetails

    fun bodyForTesting(): CharSequence = bodyView.text

    fun titleForTesting(): CharSequence = titleView.text

    companion object {
        private fun wrap(context: Context?, top: Int): LinearLayout.LayoutParams {
            val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = dp(context, top)
            return params
        }

        private fun roundRect(color: Int, radius: Int): GradientDrawable {
            val drawable = GradientDrawable()
            drawable.setColor(color)
            drawable.cornerRadius = radius.toFloat()
            return drawable
        }

        private fun dp(context: Context?, value: Int): Int {
            // Converts dp to pixels by multiplying by the density and rounding. For example, 34 dp
            // at a density of 2.0 gives 68 px.
            return Math.round(value * context!!.resources.displayMetrics.density)
        }
    }
}
