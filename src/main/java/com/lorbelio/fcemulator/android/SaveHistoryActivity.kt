/*
 * Shows a full-screen, controller-driven list of a game's earlier save copies, where the player
 * can go back to one, pin or unpin it, or delete it. Launch extras set the game, system and
 * checkpoint file in onCreate, and SaveHistoryStore supplies and changes every entry. Each change
 * reloads the list through refresh into the inner HistoryListView, which draws rows, scrolls and
 * routes keys back to the activity's confirm, pin and close actions. The restored flag is set only
 * by a successful restore and goes back to the caller through close.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Toast
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlin.math.max
import kotlin.math.min

/**
 * The “Earlier Saves” screen.
 * Cancelling any confirmation returns focus to the same list.
 */
class SaveHistoryActivity : Activity() {
    /**
     * Taken from the launch intent; onCreate finishes the activity at once when it is null or
     * empty, so later code runs with it set.
     */
    private var gameID: String? = null
    private var system: String? = null
    private var gameTitle: String? = null
    /**
     * Save file that a restore writes into; null when no path was passed or the path failed
     * resolveCheckpoint, and then restoring is refused with a toast.
     */
    private var checkpoint: File? = null
    /**
     * Read once in onCreate and passed to the entry kind labels; the other texts go through t,
     * which asks AppLanguage on each call.
     */
    private var english = false

    private var listView: HistoryListView? = null
    /**
     * Non-null only while a confirmation is showing, so onResume does not pull focus back to the
     * list from under the dialog.
     */
    private var activeDialog: ControllerChoiceDialog? = null
    /**
     * Becomes true only after SaveHistoryStore.restore succeeds, and is sent back as
     * RESULT_RESTORED whatever way the screen closes.
     */
    private var restored = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppFont.load(this)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        english = AppLanguage.english(this)
        gameID = intent.getStringExtra(EXTRA_GAME_ID)
        system = intent.getStringExtra(EXTRA_SYSTEM)
        gameTitle = intent.getStringExtra(EXTRA_TITLE)
        // Resolved before the id check, so the path is already filtered when it reaches
        // preserveExistingCheckpoint and later restores.
        checkpoint = resolveCheckpoint(intent.getStringExtra(EXTRA_CHECKPOINT_PATH))
        val id = gameID
        // An empty id counts as missing; SaveHistoryLaunch fills absent title and path extras with
        // empty strings, so a caller can pass empty values.
        if (id.isNullOrEmpty()) {
            finish()
            return
        }
        // Runs before the first listing, so anything it records already shows in the list built on
        // the next lines.
        SaveHistoryStore.preserveExistingCheckpoint(this, id, system, checkpoint)
        val view = HistoryListView(this)
        listView = view
        view.setEntries(SaveHistoryStore.list(this, id))
        setContentView(view)
        view.requestFocus()
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        // Focus goes back to the list only when no confirmation is open; otherwise the dialog
        // keeps the controller.
        if (activeDialog == null) listView?.requestFocus()
    }

    /** Accepts the checkpoint path only when it lies inside the app's files directory. */
    private fun resolveCheckpoint(raw: String?): File? {
        // Canonical forms resolve ".." and symbolic links before the prefix check, and any failure
        // while resolving gives null, not an exception.
        if (raw.isNullOrEmpty()) return null
        return try {
            val file = File(raw).canonicalFile
            val root = filesDir.canonicalFile
            if (file.path.startsWith(root.path)) file else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Every exit path (Back, the cancel button, D-pad left, a successful restore) ends here, so
     * the caller always gets RESULT_OK with the restored flag in the extras.
     */
    private fun close() {
        val result = Intent()
        result.putExtra(RESULT_RESTORED, restored)
        setResult(RESULT_OK, result)
        finish()
    }

    override fun onBackPressed() = close()

    private fun confirmRestore(entry: SaveHistoryEntry) {
        val path = checkpoint
        if (path == null) {
            toast(t("无法定位当前存档位置", "Could not locate the current save"))
            return
        }
        showConfirm(
            t("回到这份存档？", "Go back to this save?"),
            t("当前进度会先保存到历史中。", "The progress you have now is kept in the history first."),
            t("回到这里", "Go back to it"),
        ) {
            // The list is reloaded after a failed restore so it shows whatever the store now
            // holds; on success the screen closes and the list is never reloaded.
            if (SaveHistoryStore.restore(this, gameID, system, path, entry.id)) {
                restored = true
                close()
            } else {
                toast(t("无法加载这份存档", "Could not go back to that save"))
                refresh()
            }
        }
    }

    private fun confirmDelete(entry: SaveHistoryEntry) {
        showConfirm(
            t("删除这份存档？", "Delete this save?"),
            t("历史中的这一份会被永久删除。", "This one copy in the history is permanently removed."),
            t("删除", "Delete"),
        ) {
            SaveHistoryStore.delete(this, gameID, entry.id)
            refresh()
        }
    }

    private fun togglePin(entry: SaveHistoryEntry) {
        // Flips the entry's current state and reloads the list rather than editing the entry in
        // place; the cursor stays on the entry wherever the new order puts it.
        SaveHistoryStore.setPinned(this, gameID, system, entry.id, !entry.pinned)
        refresh(entry.id)
    }

    /**
     * Reads the whole list from the store again; keep names an entry id the cursor should follow
     * to its new position.
     */
    private fun refresh(keep: String? = null) {
        listView?.setEntries(SaveHistoryStore.list(this, gameID), keep)
    }

    /**
     * Confirm is always choice 0 and Cancel choice 1, which is why onChoice treats only index 0 as
     * confirming.
     */
    private fun showConfirm(title: String, message: String, confirmLabel: String, onConfirm: () -> Unit) {
        val choices = arrayOf(confirmLabel, t("取消", "Cancel"))
        val details = arrayOf(message, t("什么都不改", "Change nothing"))
        val dialog = ControllerChoiceDialog(
            this, title, gameTitle, choices, details, 1, 0,
            object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) {
                    activeDialog = null
                    hideSystemUI()
                    // Any index other than 0 acts like cancelling: nothing changes and the list
                    // takes focus again.
                    if (index == 0) onConfirm() else listView?.requestFocus()
                }

                override fun onCancelled() {
                    activeDialog = null
                    hideSystemUI()
                    listView?.requestFocus()
                }
            },
        )
        activeDialog = dialog
        dialog.show()
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    /**
     * The vararg args fill "{0}" style placeholders, as relativeTime uses for its counts.
     */
    private fun t(zh: String, en: String, vararg args: Any): String = AppLanguage.text(this, zh, en, *args)

    /**
     * Called from onResume and after each dialog closes, because showing the dialog can bring the
     * system bars back.
     */
    private fun hideSystemUI() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN)
    }

    /**
     * Inner class, so it calls the activity's close, togglePin, confirmRestore and confirmDelete
     * directly and reads its gameID and language.
     */
    private inner class HistoryListView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG)
        private val navigation = NavigationInputRouter()
        private val dateFormat = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
            AppLanguage.locale(context),
        )
        private var entries: List<SaveHistoryEntry> = ArrayList()
        /**
         * Keyed by entry id; a missing or undecodable file is stored as null, and containsKey then
         * stops it from being read again on every draw.
         */
        private val thumbnails = HashMap<String, Bitmap?>()
        /**
         * Index into entries; onDraw moves scroll so this row stays inside the visible window.
         */
        private var selected = 0
        private var scroll = 0

        init {
            isFocusable = true
            isFocusableInTouchMode = true
            setBackgroundColor(Color.rgb(16, 18, 20))
        }

        /**
         * A null list is treated as empty so onDraw shows the empty-state message.
         */
        fun setEntries(value: List<SaveHistoryEntry>?, keep: String? = null) {
            entries = value ?: ArrayList()
            // indexOfFirst gives -1 when keep is not found; the clamp on the next line turns that
            // into 0.
            if (keep != null) selected = entries.indexOfFirst { it.id == keep }
            // Keeps selected in range: with 5 entries and selected 7 it becomes 4; with an empty
            // list min gives -1 and max lifts it to 0.
            selected = max(0, min(selected, entries.size - 1))
            invalidate()
        }

        private fun thumbnail(entry: SaveHistoryEntry): Bitmap? {
            if (entry.thumbnailFile == null) return null
            // The entry id is the cache key, so a refresh that keeps the same ids reuses the
            // decoded bitmaps.
            if (thumbnails.containsKey(entry.id)) return thumbnails[entry.id]
            val file = SaveHistoryStore.thumbnailFile(this@SaveHistoryActivity, gameID, entry)
            val bitmap = if (file != null && file.isFile) BitmapFactory.decodeFile(file.path) else null
            thumbnails[entry.id] = bitmap
            return bitmap
        }

        private fun dp(value: Float): Float = value * resources.displayMetrics.density

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val margin = dp(48f)
            val width = getWidth().toFloat()
            paint.color = Color.WHITE
            paint.isFakeBoldText = true
            paint.textSize = dp(30f)
            canvas.drawText(t("更早的存档", "Earlier Saves"), margin, margin + dp(26f), paint)
            val footerY = getHeight() - dp(34f)
            if (entries.isEmpty()) {
                paint.isFakeBoldText = false
                paint.color = Color.rgb(170, 176, 182)
                paint.textSize = dp(20f)
                canvas.drawText(t("还没有更早的存档。", "No earlier saves yet."), margin, getHeight() / 2f, paint)
                canvas.drawText(
                    t(
                        "在游戏里保存或保存并退出，都会在这里留一份。",
                        "Saving, or saving and exiting, in a game keeps a copy here.",
                    ),
                    margin, getHeight() / 2f + dp(30f), paint,
                )
                drawFooter(canvas, margin, footerY, true)
                return
            }
            val rowHeight = dp(118f)
            val top = margin + dp(52f)
            // With density 1 and a 720 px view: footerY is 686, top is 100, and (686 - 24 - 100) /
            // 118 truncates to 4 rows; at least 1 row is always drawn.
            val visibleRows = max(1, ((footerY - dp(24f) - top) / rowHeight).toInt())
            // Scrolls only as far as needed: with 4 visible rows, selected 5 and scroll 0, scroll
            // becomes 5 - 4 + 1 = 2, showing rows 2 to 5.
            if (selected < scroll) scroll = selected
            else if (selected >= scroll + visibleRows) scroll = selected - visibleRows + 1
            // Starts at the first visible row and breaks after visibleRows rows, so rows off
            // screen are never drawn or have thumbnails decoded.
            for (i in scroll until entries.size) {
                if (i >= scroll + visibleRows) break
                val rowTop = top + (i - scroll) * rowHeight
                drawRow(canvas, entries[i], margin, rowTop, width - margin * 2, rowHeight - dp(14f), i == selected)
            }
            drawFooter(canvas, margin, footerY, false)
        }

        private fun drawRow(
            canvas: Canvas,
            entry: SaveHistoryEntry,
            x: Float,
            y: Float,
            width: Float,
            height: Float,
            focused: Boolean,
        ) {
            val card = RectF(x, y, x + width, y + height)
            // The one paint is shared by all drawing, so each block sets color, size and bold
            // itself before drawing.
            paint.color = if (focused) Color.rgb(44, 90, 160) else Color.rgb(28, 31, 34)
            canvas.drawRoundRect(card, dp(14f), dp(14f), paint)
            // Width is 16:9 of the whole card height, not of the padded thumbnail height: a 104 px
            // card gives about 185 px.
            val thumbWidth = height * 16f / 9f
            val padding = dp(14f)
            val thumbRect = RectF(x + padding, y + padding, x + padding + thumbWidth, y + height - padding)
            paint.color = Color.BLACK
            canvas.drawRoundRect(thumbRect, dp(8f), dp(8f), paint)
            val bitmap = thumbnail(entry)
            if (bitmap != null) {
                // The bitmap is stretched into thumbRect, and save/restore limits the clip to this
                // one drawing.
                canvas.save()
                canvas.clipRect(thumbRect)
                canvas.drawBitmap(bitmap, null, thumbRect, paint)
                canvas.restore()
            } else {
                paint.color = Color.rgb(90, 96, 102)
                paint.isFakeBoldText = false
                paint.textSize = dp(16f)
                canvas.drawText(t("无预览", "No preview"), thumbRect.left + dp(10f), thumbRect.centerY() + dp(6f), paint)
            }
            val textX = thumbRect.right + dp(20f)
            paint.color = Color.WHITE
            paint.isFakeBoldText = true
            paint.textSize = dp(22f)
            // The kind label is passed through AppLanguage.rendered before the pinned marker is
            // added.
            val title = AppLanguage.rendered(this@SaveHistoryActivity, entry.kind.label(english)) +
                if (entry.pinned) t("　★ 已置顶", "   ★ Pinned") else ""
            canvas.drawText(title, textX, y + dp(40f), paint)
            paint.isFakeBoldText = false
            paint.color = Color.rgb(170, 176, 182)
            paint.textSize = dp(18f)
            canvas.drawText(relativeTime(entry.date) + " · " + dateFormat.format(Date(entry.date)), textX, y + dp(72f), paint)
        }

        private fun drawFooter(canvas: Canvas, x: Float, y: Float, emptyOnly: Boolean) {
            paint.isFakeBoldText = false
            paint.color = Color.rgb(140, 146, 152)
            paint.textSize = dp(18f)
            canvas.drawText(
                if (emptyOnly) t("返回 关闭", "Back  Close")
                else t(
                    "A 回到这份　·　X 置顶／取消　·　Y 删除　·　返回 关闭",
                    "A  Go back    ·    X  Pin/Unpin    ·    Y  Delete    ·    Back  Close",
                ),
                x,
                y,
                paint,
            )
        }

        /**
         * Counts are whole units, rounded down: an age of 5,400,000 ms is 90 minutes, so it shows
         * 1 h ago.
         */
        private fun relativeTime(date: Long): String {
            val age = System.currentTimeMillis() - date
            // A date in the future gives a negative age and so also shows as just now.
            if (age < 60_000) return t("刚刚", "just now")
            val minutes = age / 60_000
            if (minutes < 60) return t("{0} 分钟前", "{0} min ago", minutes)
            val hours = minutes / 60
            if (hours < 24) return t("{0} 小时前", "{0} h ago", hours)
            val days = hours / 24
            return t("{0} 天前", "{0} d ago", days)
        }

        /**
         * Receives key codes from the navigation router; D-pad left closes the screen even when
         * the list is empty.
         */
        private fun move(direction: Int) {
            if (direction == KeyEvent.KEYCODE_DPAD_LEFT) {
                close()
                return
            }
            if (entries.isEmpty()) return
            // Up and down stop at the first and last entries and do not wrap around.
            if (direction == KeyEvent.KEYCODE_DPAD_UP && selected > 0) {
                selected--
                invalidate()
            } else if (direction == KeyEvent.KEYCODE_DPAD_DOWN && selected < entries.size - 1) {
                selected++
                invalidate()
            }
        }

        private fun confirmKey(event: KeyEvent): Boolean = GamepadMapping.isConfirm(event)

        /**
         * Directional keys go through NavigationInputRouter for repeat timing; a result of 0 means
         * no move this time, but the key is still consumed.
         */
        override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
            if (NavigationInputRouter.isDirectionalKey(keyCode)) {
                val direction = navigation.keyDown(keyCode, event.deviceId, event.repeatCount, event.eventTime)
                if (direction != 0) move(direction)
                return true
            }
            // Keys that are neither a confirm button nor D-pad center go to the branches below;
            // anything left over falls through to restoring the selected entry.
            if (!confirmKey(event) && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                when {
                    keyCode == KeyEvent.KEYCODE_BUTTON_X -> {
                        if (entries.isNotEmpty()) togglePin(entries[selected])
                        return true
                    }
                    keyCode == KeyEvent.KEYCODE_BUTTON_Y -> {
                        if (entries.isNotEmpty()) confirmDelete(entries[selected])
                        return true
                    }
                    GamepadMapping.isCancel(event) || keyCode == KeyEvent.KEYCODE_BACK -> {
                        close()
                        return true
                    }
                    else -> return super.onKeyDown(keyCode, event)
                }
            }
            // Confirm with an empty list is consumed and does nothing.
            if (entries.isNotEmpty()) confirmRestore(entries[selected])
            return true
        }

        override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
            if (NavigationInputRouter.isDirectionalKey(keyCode)) {
                navigation.keyUp(keyCode, event.deviceId)
                return true
            }
            return super.onKeyUp(keyCode, event)
        }

        /**
         * Joystick hat and stick axes feed the same router as D-pad keys, so analog input moves
         * the cursor the same way; every joystick event is consumed.
         */
        override fun onGenericMotionEvent(event: MotionEvent): Boolean {
            if (!GamepadMapping.isJoystickSource(event.source)) return super.onGenericMotionEvent(event)
            val direction = navigation.axes(
                event.deviceId,
                event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y),
                event.eventTime,
            )
            if (direction != 0) move(direction)
            return true
        }
    }

    /**
     * SaveHistoryLaunch uses these same keys to build the intent and read the result.
     */
    companion object {
        const val EXTRA_GAME_ID = "history-game-id"
        const val EXTRA_SYSTEM = "history-system"
        const val EXTRA_TITLE = "history-title"
        const val EXTRA_CHECKPOINT_PATH = "history-checkpoint-path"
        const val RESULT_RESTORED = "history-restored"
    }
}
