/*
 * Builds and drives a card that shows either a QR code with a pairing code or textual progress.
 * view must be called first: show, showProgress and the dismiss runnable all return early while
 * panel is null. The importing flag links them. showProgress sets it until a finished call, and
 * while it is set show(null) hides only the image and dismiss does nothing. A finished progress
 * call schedules dismiss 12 seconds later, which fades the card out over 220 ms, and show cancels
 * both the pending dismiss and the fade.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Arrays
import kotlin.math.max

/**
 * The QR-code browser-pairing panel. It owns its own hide animation and the QR bitmap
 * generation, and is reused for both the "pairing" state (QR + pairing code) and the
 * "importing"/"done" states (textual progress only).
 */
class BrowserPairingPanel(private val kit: SettingsFormKit) {

    private var panel: LinearLayout? = null
    private var image: ImageView? = null
    private var title: TextView? = null
    private var code: TextView? = null
    private var status: TextView? = null
    private var importing = false

    /**
     * Hides the panel only after the fade ends, then restores alpha to 1 so a later show starts
     * opaque; the QR bitmap is released at the same point.
     */
    private val dismiss = Runnable {
        val currentPanel = panel ?: return@Runnable
        if (importing) return@Runnable
        currentPanel.animate().alpha(0f).setDuration(220L).withEndAction {
            currentPanel.visibility = View.GONE
            currentPanel.alpha = 1f
            image?.setImageBitmap(null)
        }.start()
    }

    /**
     * Each call builds a new view tree and replaces the stored references, so later calls act on
     * the most recently built panel.
     */
    fun view(): LinearLayout {
        val context = kit.context
        panel = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            visibility = View.GONE
            setPadding(kit.dp(14), kit.dp(14), kit.dp(14), kit.dp(14))
            background = GradientDrawable().apply {
                setColor(kit.palette.surface)
                cornerRadius = kit.dp(12).toFloat()
                setStroke(kit.dp(1), kit.palette.stroke)
            }
            image = ImageView(context).apply { adjustViewBounds = true }
            // The 140 dp square matches the target size passed to qrBitmap in show.
            addView(image, LinearLayout.LayoutParams(kit.dp(140), kit.dp(140)))
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(kit.dp(16), 0, 0, 0)
                title = kit.text(kit.t("\u624b\u673a\u626b\u7801\u914d\u7f6e", "Scan with your phone"), 16, kit.palette.ink, Typeface.BOLD)
                addView(title)
                code = kit.text("", 13, kit.palette.muted, Typeface.NORMAL)
                addView(code)
                status = kit.text("", 12, kit.palette.muted, Typeface.NORMAL)
                addView(status)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        return panel!!
    }

    /**
     * A null url hides the card, except during an import, where the progress text stays and only
     * the QR image is removed.
     */
    fun show(url: String?, pairingCode: String?) {
        val currentPanel = panel ?: return
        if (url == null) {
            if (importing) {
                image?.setImageBitmap(null)
                image?.visibility = View.GONE
            } else {
                currentPanel.visibility = View.GONE
                image?.setImageBitmap(null)
            }
            return
        }
        // Showing a QR code ends import mode and stops any pending or running dismiss; alpha is
        // reset in case a fade was cut short.
        importing = false
        currentPanel.removeCallbacks(dismiss)
        currentPanel.animate().cancel()
        currentPanel.alpha = 1f
        image?.visibility = View.VISIBLE
        image?.setImageBitmap(qrBitmap(url, kit.dp(140)))
        // A null pairingCode is appended as the text "null" by Kotlin string concatenation.
        code?.text = kit.t("\u914d\u5bf9\u7801 ", "Pairing code ") + pairingCode
        title?.text = kit.t("\u624b\u673a\u626b\u7801\u914d\u7f6e", "Scan with your phone")
        currentPanel.visibility = View.VISIBLE
    }

    /**
     * Calls with finished false keep importing set, so the card cannot be dismissed. A call with
     * finished true clears it and queues a single dismiss, because any earlier one is removed
     * first.
     */
    fun showProgress(titleText: String, detail: String, finished: Boolean) {
        val currentPanel = panel ?: return
        importing = !finished
        image?.visibility = View.GONE
        image?.setImageBitmap(null)
        title?.text = titleText
        code?.text = detail
        status?.text = if (finished) kit.t("可以按返回键离开。", "Press Back to leave.") else kit.t("请勿离开此页面。", "Please stay on this screen.")
        currentPanel.animate().cancel()
        currentPanel.alpha = 1f
        currentPanel.visibility = View.VISIBLE
        currentPanel.removeCallbacks(dismiss)
        if (finished) currentPanel.postDelayed(dismiss, 12000L)
    }

    /**
     * Changes only the status line and does nothing before view has been called.
     */
    fun setStatus(statusText: String) {
        status?.text = statusText
    }

    companion object {
        /**
         * Scale is an integer, so the bitmap can be smaller than the target. Example: 25 modules
         * plus a 2-module border on each side is 29; a 420 px target gives scale 14 and a 406 px
         * bitmap.
         */
        private fun qrBitmap(text: String, targetPixels: Int): Bitmap {
            val qr = QrCode.encode(text)
            val border = 2
            val modules = qr.size() + border * 2
            val scale = max(1, targetPixels / modules)
            val size = modules * scale
            val pixels = IntArray(size * size)
            // -1 is 0xFFFFFFFF, opaque white in ARGB, so the border and light modules need no
            // drawing.
            Arrays.fill(pixels, -1)
            for (y in 0 until qr.size()) {
                for (x in 0 until qr.size()) {
                    if (qr.isDark(x, y)) {
                        for (sy in 0 until scale) {
                            // Each dark module fills a scale × scale block, shifted by the border
                            // width.
                            val row = (y + border) * scale + sy
                            for (sx in 0 until scale) {
                                pixels[row * size + (x + border) * scale + sx] = Color.BLACK
                            }
                        }
                    }
                }
            }
            return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
        }
    }
}
