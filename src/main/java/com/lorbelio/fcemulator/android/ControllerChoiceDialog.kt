/*
 * Builds a full-screen modal dialog that lists choices as focusable rows and reports one outcome
 * to a Listener: either a choice index or a cancellation. The constructor lays out the panel, the
 * rows and the window. After that, show() focuses the row at `selected`, and clicks, confirm keys
 * and focus changes all read or update that shared index. Directional keys and joystick motion go
 * through NavigationInputRouter, and moveFromDirection turns its result into up or down steps that
 * skip disabled rows. The `delivered` flag makes deliver and cancelChoice report to the listener
 * at most once. setEnabledChoices can grey out rows after construction.
 */
package com.lorbelio.fcemulator.android

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import kotlin.jvm.JvmStatic
import kotlin.math.min

/**
 * labels must be non-null and non-empty or the constructor throws. details may be shorter than
 * labels, and a missing entry means that row has no detail line. initialSelection is clamped into
 * the label range. Only the row whose index equals dangerousIndex gets a red label, so an
 * out-of-range value tints no row.
 */
class ControllerChoiceDialog(
    context: Context,
    title: String,
    subtitle: String?,
    labels: Array<String>?,
    details: Array<String>?,
    initialSelection: Int,
    private val dangerousIndex: Int,
    private val listener: Listener
) : Dialog(context) {

    /**
     * At most one of these callbacks is made per dialog. onChoice runs after the dialog has been
     * dismissed.
     */
    interface Listener {
        fun onChoice(index: Int)

        fun onCancelled()
    }

    /**
     * Holds one row per label, filled by the init loop, so a row's array index is its choice
     * index.
     */
    private val rows: Array<LinearLayout?>

    private val navigationInput = NavigationInputRouter()

    private val scrollView: ScrollView

    private var subtitleView: TextView? = null

    /**
     * Index of the highlighted row; it is kept inside the rows range by clamping and by
     * nextEnabledChoice.
     */
    private var selected: Int

    /**
     * Set to true before a result is reported, so later clicks, confirm keys or cancels are
     * ignored.
     */
    private var delivered: Boolean = false

    /**
     * Null means every row is enabled; otherwise this is a copy made by setEnabledChoices.
     */
    private var enabledChoices: BooleanArray? = null

    init {
        if (labels == null || labels.size == 0) {
            throw IllegalArgumentException("choices required")
        }
        rows = arrayOfNulls<LinearLayout>(labels.size)
        selected = clamp(initialSelection, 0, labels.size - 1)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        val dialogMaximumHeightFraction = 0.88f

        // Panel whose height never exceeds a fraction of the screen height.
        val root: LinearLayout = object : LinearLayout(context) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // The incoming height spec is replaced by an AT_MOST cap: on a 2000px-tall display
                // the panel measures at most round(2000 × 0.88) = 1760px.
                val maximumHeight: Int = maxOf(1, Math.round(getResources().getDisplayMetrics().heightPixels * dialogMaximumHeightFraction))

                super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(maximumHeight, MeasureSpec.AT_MOST)
                )
            }
        }
        root.setOrientation(LinearLayout.VERTICAL)
        root.setPadding(dp(context, 34), dp(context, 28), dp(context, 34), dp(context, 30))
        root.setBackground(roundRect(Color.rgb(25, 27, 29), dp(context, 22).toFloat(), 0, 0))

        val titleView: TextView = label(context, title, 28, Color.WHITE, true)
        titleView.setContentDescription(title)
        root.addView(titleView, matchWrap())
        if (subtitle != null && subtitle.trim().length > 0) {
            val subtitleLabel: TextView = label(context, subtitle, 15, Color.rgb(170, 176, 180), false)
            subtitleView = subtitleLabel
            subtitleLabel.setContentDescription(subtitle)
            val subtitleLp: LinearLayout.LayoutParams = matchWrap()
            subtitleLp.topMargin = dp(context, 3)
            subtitleLp.bottomMargin = dp(context, 18)
            root.addView(subtitleLabel, subtitleLp)
        }

        val list: LinearLayout = LinearLayout(context)
        list.setOrientation(LinearLayout.VERTICAL)
        scrollView = ScrollView(context)
        scrollView.setFillViewport(false)
        // The scrollbar appears only when there are more than six choices.
        scrollView.setVerticalScrollBarEnabled(labels.size > 6)
        scrollView.addView(list, FrameLayout.LayoutParams(-1, -2))
        // Zero height with weight 1 gives the scroll view only the space left under the title and
        // subtitle inside the capped panel, so the list scrolls while the headings stay in place.
        val scrollLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        root.addView(scrollView, scrollLp)

        for (i in labels.indices) {
            val choiceLabel = labels[i]
            // An empty detail selects the smaller 18sp label and a 56dp minimum height, and no
            // detail view is added.
            val choiceDetail = if ((details != null && i < details.size)) details[i] else ""
            val row: LinearLayout = LinearLayout(context)
            row.setOrientation(LinearLayout.VERTICAL)
            row.setGravity(Gravity.CENTER_VERTICAL)
            row.setPadding(dp(context, 22), dp(context, 9), dp(context, 22), dp(context, 9))
            row.setFocusable(true)
            row.setFocusableInTouchMode(true)
            row.setClickable(true)
            row.setContentDescription(choiceLabel)
            // Keeps `selected` in step with focus moved by touch or the system, without scrolling.
            row.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                public override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (hasFocus) {
                        selected = i
                        updateSelection(false)
                    }
                }
            })
            // deliver ignores disabled rows and any click after a result has been reported.
            row.setOnClickListener(object : View.OnClickListener {
                public override fun onClick(v: View?) {
                    deliver(i)
                }
            })
            val labelColor: Int = if ((i == dangerousIndex)) Color.rgb(255, 145, 135) else Color.WHITE
            row.addView(
                label(context, choiceLabel, if (choiceDetail.length == 0) 18 else 19, labelColor, true),
                matchWrap()
            )
            if (choiceDetail.length > 0) {
                val detailView: TextView = label(context, choiceDetail, 13, Color.rgb(175, 181, 184), false)
                val lp: LinearLayout.LayoutParams = matchWrap()
                lp.topMargin = dp(context, 2)
                row.addView(detailView, lp)
            }
            row.setMinimumHeight(dp(context, if (choiceDetail.length == 0) 56 else 70))
            val rowLp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(-1, -2)
            if (i > 0) {
                rowLp.topMargin = dp(context, 7)
            }
            list.addView(row, rowLp)
            rows[i] = row
        }

        val modalFrame: FrameLayout = FrameLayout(context)
        modalFrame.setBackgroundColor(Color.argb(198, 0, 0, 0))
        val display = context.getResources().getDisplayMetrics()
        // The preferred width is 660dp, capped at 86% of the screen width. At density 2 that is
        // 1320px; on a 1080px-wide screen the cap round(1080 × 0.86) = 929px wins.
        val content: FrameLayout.LayoutParams = FrameLayout.LayoutParams(
            boundedDimension(dp(context, 660), display.widthPixels, 0.86f),
            -2,
            Gravity.CENTER
        )
        modalFrame.addView(root, content)
        setContentView(modalFrame)
        // The translucent frame fills the window, so touches around the panel neither cancel nor
        // reach anything underneath.
        setCanceledOnTouchOutside(false)
        setOnCancelListener(object : DialogInterface.OnCancelListener {
            public override fun onCancel(dialog: DialogInterface?) {
                cancelChoice()
            }
        })
        setOnKeyListener(object : DialogInterface.OnKeyListener {
            public override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                return handleKey(keyCode, event!!)
            }
        })
        configureWindow(labels.size > 6)
        // Paints the initial highlight. isShowing is still false here, so no focus is requested
        // yet.
        updateSelection(false)
    }

    /**
     * Requires one flag per row with at least one true, otherwise it throws
     * IllegalArgumentException. The array is cloned, so later edits by the caller have no effect.
     * Disabled rows lose click and focus and are drawn at half opacity. If the current selection
     * becomes disabled, it moves to the first enabled index.
     */
    fun setEnabledChoices(enabled: BooleanArray) {
        if ((enabled.size != rows.size)) {
            throw IllegalArgumentException("Failed requirement.")
        }
        var hasEnabled = false
        for (choice in enabled) {
            hasEnabled = hasEnabled or choice
        }
        if ((!hasEnabled)) {
            throw IllegalArgumentException("Failed requirement.")
        }
        this.enabledChoices = enabled.clone()
        for (row in rows.indices) {
            val choiceRow = rows.get(row)
            if ((choiceRow != null)) {
                choiceRow.setEnabled(enabled.get(row))
                choiceRow.setClickable(enabled.get(row))
                choiceRow.setFocusable(enabled.get(row))
                choiceRow.setFocusableInTouchMode(enabled.get(row))
                choiceRow.setAlpha(if (enabled.get(row)) 1f else 0.5f)
            }
        }
        if (!enabled.get(selected)) {
            selected = enabled.indexOfFirst { it }
        }
        updateSelection(false)
    }

    /**
     * Does nothing if the dialog was built without a non-blank subtitle, because no subtitle view
     * exists then.
     */
    fun updateSubtitle(text: String) {
        if ((subtitleView != null)) {
            subtitleView!!.setText(text)
            subtitleView!!.setContentDescription(text)
        }
    }

    /**
     * Focus is requested at once and again in a posted runnable. The runnable runs after layout,
     * when row positions are known, and jumps to the selected row without animation.
     */
    override fun show() {
        super.show()
        configureWindow(rows.size > 6)
        rows.get(selected)!!.requestFocus()
        rows.get(selected)!!.post(object : Runnable {
            public override fun run() {
                if (!rows.get(selected)!!.hasFocus()) {
                    rows.get(selected)!!.requestFocus()
                }
                scrollToSelected(false)
            }
        })
    }

    /**
     * When the window regains focus, focus returns to the selected row if it is elsewhere.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && (selected < rows.size) && !rows.get(selected)!!.hasFocus()) {
            rows.get(selected)!!.requestFocus()
        }
    }

    /**
     * The window fills the screen with a transparent background and no system dim, so the dimming
     * comes only from the modal frame's translucent black.
     */
    private fun configureWindow(longList: Boolean) {
        val window = getWindow()
        if ((window == null)) return

        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val params = window.getAttributes()
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        params.dimAmount = 0f
        window.setAttributes(params)
        // Immersive fullscreen while the dialog is shown.
        window.getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        )
    }

    /**
     * Directional keys are always consumed. Down events, with their repeat count and time, go to
     * the router, which returns the direction to apply; up events are reported to it per device.
     * Other keys act only on their first down event: back, L1, L2 or a gamepad cancel calls
     * cancel(), which reaches cancelChoice through the cancel listener, while center, enter or a
     * gamepad confirm delivers the selection. Every key returns true.
     */
    private fun handleKey(keyCode: Int, event: KeyEvent): Boolean {
        if (NavigationInputRouter.isDirectionalKey(keyCode)) {
            if ((event.getAction() == KeyEvent.ACTION_UP)) {
                navigationInput.keyUp(keyCode, event.getDeviceId())
            } else if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                moveFromDirection(
                    navigationInput.keyDown(
                        keyCode, event.getDeviceId(), event.getRepeatCount(), event.getEventTime()
                    )
                )
            }
            return true
        }
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && event.getRepeatCount() <= 0) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_BUTTON_L1)
                || (keyCode == KeyEvent.KEYCODE_BUTTON_L2) || GamepadMapping.isCancel(event)
            ) {
                cancel()
            } else if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) || (keyCode == KeyEvent.KEYCODE_ENTER)
                || GamepadMapping.isConfirm(event)
            ) {
                deliver(selected)
            }
        }
        return true
    }

    /**
     * Joystick move events pass both hat axes and the X/Y stick axes to the router, and its result
     * is applied like a key direction.
     */
    public override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        if (GamepadMapping.isJoystickSource(event.getSource()) && (event.getAction() == MotionEvent.ACTION_MOVE)) {
            moveFromDirection(
                navigationInput.axes(
                    event.getDeviceId(), event.getAxisValue(MotionEvent.AXIS_HAT_X),
                    event.getAxisValue(MotionEvent.AXIS_HAT_Y), event.getAxisValue(MotionEvent.AXIS_X),
                    event.getAxisValue(MotionEvent.AXIS_Y), event.getEventTime()
                )
            )
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    /**
     * Only up and down change the selection; any other code is ignored.
     */
    private fun moveFromDirection(direction: Int) {
        if (direction == KeyEvent.KEYCODE_DPAD_UP) {
            selected = nextEnabledChoice(selected, -1, rows.size, enabledChoices)
            updateSelection(true)
        } else if (direction == KeyEvent.KEYCODE_DPAD_DOWN) {
            selected = nextEnabledChoice(selected, 1, rows.size, enabledChoices)
            updateSelection(true)
        }
    }

    /**
     * The listed keys are handled here before the default dialog handling. Other keys go to super,
     * where the OnKeyListener set in init also passes them to handleKey.
     */
    public override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) || (event.getAction() == KeyEvent.ACTION_UP)) {
            val keyCode = event.getKeyCode()
            if (NavigationInputRouter.isDirectionalKey(keyCode) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
                || (keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_BUTTON_L1) || (keyCode == KeyEvent.KEYCODE_BUTTON_L2)
                || GamepadMapping.isConfirm(event) || GamepadMapping.isCancel(event)
            ) {
                return handleKey(keyCode, event)
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Every row is repainted. The selected row gets a green fill with a 2dp light stroke, and the
     * others get grey with no stroke. The scroll is posted so it runs after any pending layout.
     */
    private fun updateSelection(scroll: Boolean) {
        for (i in rows.indices) {
            val row = rows.get(i)
            if ((row == null)) continue

            val active = (i == selected)
            row.setBackground(
                roundRect(
                    if (active) Color.rgb(45, 116, 82) else Color.rgb(48, 51, 54),
                    dp(context, 12).toFloat(),
                    if (active) Color.rgb(119, 238, 177) else 0, if (active) dp(context, 2) else 0
                )
            )
        }
        if (isShowing) {
            rows.get(selected)!!.requestFocus()
        }
        if (scroll) {
            scrollView.post(object : Runnable {
                public override fun run() {
                    scrollToSelected(true)
                }
            })
        }
    }

    private fun scrollToSelected(smooth: Boolean) {
        val row = rows.get(selected)!!
        // Leaves an 18dp margin above the row, clamped at 0 so the first row scrolls to the very
        // top.
        val y = maxOf(0, row.getTop() - dp(context, 18))
        if (smooth) scrollView.smoothScrollTo(0, y)
        else scrollView.scrollTo(0, y)
    }

    /**
     * A disabled index returns without setting `delivered`, so the user can still pick another
     * row. The listener is called only after dismiss.
     */
    private fun deliver(index: Int) {
        if (delivered) return

        val choices = enabledChoices
        if ((choices != null) && !choices.get(index)) {
            return
        }
        delivered = true
        dismiss()
        listener.onChoice(index)
    }

    /**
     * Reached through the cancel listener, and skipped once a choice has already been delivered.
     */
    private fun cancelChoice() {
        if (delivered) return

        delivered = true
        listener.onCancelled()
    }

    companion object {
        /**
         * Steps in `direction` over disabled entries, stops at either end without wrapping, and
         * keeps the current index if nothing enabled lies that way. For example, with selected 1,
         * direction 1, count 4 and flags [t,t,f,t], index 2 is skipped and 3 is returned; from 3
         * moving down, index 4 is out of range, so 3 is kept.
         */
        internal fun nextEnabledChoice(
            selected: Int, direction: Int, count: Int, enabledChoices: BooleanArray?
        ): Int {
            var index = selected + direction
            while ((index >= 0) && (index < count)) {
                if ((enabledChoices == null) || enabledChoices.get(index)) return index
                index += direction
            }
            return selected
        }

        private fun clamp(value: Int, minimum: Int, maximum: Int): Int {
            return maxOf(minimum, min(maximum, value))
        }

        @JvmStatic
        fun boundedDimension(preferredPixels: Int, screenPixels: Int, fraction: Float): Int {
            require(preferredPixels > 0) { "preferred size must be positive" }

            if ((screenPixels <= 0) || (fraction <= 0f) || (fraction > 1f)) {
                return preferredPixels
            }
            val maximumPixels = maxOf(1, Math.round(screenPixels * fraction))
            return min(preferredPixels, maximumPixels)
        }

        private fun label(context: Context, value: String, sp: Int, color: Int, bold: Boolean): TextView {
            val view = TextView(context)
            view.setText(value)
            view.setTextSize(sp.toFloat())
            view.setTextColor(color)
            view.setGravity(Gravity.CENTER_VERTICAL)
            view.setTypeface(AppFont.of(bold))
            return view
        }

        private fun matchWrap(): LinearLayout.LayoutParams {
            return LinearLayout.LayoutParams(-1, -2)
        }

        /**
         * A stroke is added only for a positive width, so unselected rows and the panel have none.
         */
        private fun roundRect(color: Int, radius: Float, strokeColor: Int, strokeWidth: Int): GradientDrawable {
            val rect = GradientDrawable()
            rect.setColor(color)
            rect.setCornerRadius(radius)
            if (strokeWidth > 0) rect.setStroke(strokeWidth, strokeColor)
            return rect
        }

        /**
         * Rounds dp times density, so 22dp at density 2.625 gives 57.75, which rounds to 58px.
         */
        private fun dp(context: Context, value: Int): Int {
            return Math.round(value * context.getResources().getDisplayMetrics().density)
        }
    }
}
