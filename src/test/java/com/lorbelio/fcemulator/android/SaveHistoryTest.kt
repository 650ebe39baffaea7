package com.lorbelio.fcemulator.android

import android.app.Activity
import android.view.KeyEvent
import com.lorbelio.fcemulator.android.TestInput.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The "Earlier Saves" screen over SaveHistoryStore, driven with a controller's keys. */
@RunWith(RobolectricTestRunner::class)
class SaveHistoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val checkpoint = AppStorage.saveFile(context, GAME)
    private val directory = SaveHistoryStore.historyDirectory(context, GAME)

    /** What a game does when the player saves: write the checkpoint, then keep a copy in the history. */
    private fun save(progress: String) {
        AppStorage.writeAtomically(checkpoint, progress.toByteArray())
        SaveHistoryStore.record(context, GAME, "nes", SaveHistoryEntry.Kind.MANUAL, checkpoint, null)
    }

    /** The listed copies' contents, in the screen's order. */
    private fun copies(): List<String> =
        SaveHistoryStore.list(context, GAME).map { File(directory, it.stateFile).readText() }

    private fun stateFiles(): Int = directory.listFiles { file -> file.name.endsWith(".state") }!!.size

    /** Opens the screen as a game does, through SaveHistoryLaunch. */
    private fun openHistory(): Activity {
        val game = Robolectric.buildActivity(Activity::class.java).setup().get()
        SaveHistoryLaunch.open(game, GAME, "nes", "Test Game", checkpoint)
        val intent = shadowOf(game).nextStartedActivity
        return Robolectric.buildActivity(SaveHistoryActivity::class.java, intent).setup().get()
    }

    /** The confirmation opens on Cancel; up moves to the action and A takes it. */
    private fun confirm() {
        val dialog = ShadowDialog.getLatestDialog()
        press(dialog, KeyEvent.KEYCODE_DPAD_UP)
        press(dialog, KeyEvent.KEYCODE_BUTTON_A)
    }

    /** A checkpoint from before the game had a history is kept once, when the screen first opens. */
    @Test
    fun firstOpenKeepsTheCheckpointThatPredatesTheHistory() {
        AppStorage.writeAtomically(checkpoint, "before history".toByteArray())
        openHistory().finish()
        openHistory()
        assertEquals(listOf("before history"), copies())
        assertEquals(SaveHistoryEntry.Kind.EXISTING, SaveHistoryStore.list(context, GAME).single().kind)
    }

    /** Each save keeps a copy, newest first; saving the same progress again adds nothing. */
    @Test
    fun eachSaveKeepsOneCopy() {
        save("level 1")
        save("level 1")
        save("level 2")
        assertEquals(listOf("level 2", "level 1"), copies())
    }

    @Test
    fun xPinsAnEntryThatThenOutlivesPruning() {
        save("pinned progress")
        press(openHistory(), KeyEvent.KEYCODE_BUTTON_X)
        repeat(25) { save("later $it") }
        val entries = SaveHistoryStore.list(context, GAME)
        assertTrue(entries.first().pinned)
        assertEquals("pinned progress", copies().first())
        // Beside the pinned one, only the 20 newest stay, on disk as in the list.
        assertEquals((24 downTo 5).map { "later $it" }, copies().drop(1))
        assertEquals(21, stateFiles())
    }

    @Test
    fun aGoesBackToAnEntryAfterKeepingCurrentProgress() {
        save("first")
        save("second")
        openHistory().finish()
        // Played on: the checkpoint moved past every copy in the history.
        AppStorage.writeAtomically(checkpoint, "third".toByteArray())
        val screen = openHistory()
        press(screen, KeyEvent.KEYCODE_DPAD_DOWN)
        press(screen, KeyEvent.KEYCODE_BUTTON_A)
        confirm()
        assertEquals("first", checkpoint.readText())
        val kept = SaveHistoryStore.list(context, GAME).first()
        assertEquals(SaveHistoryEntry.Kind.BEFORE_RESTORE, kept.kind)
        assertEquals("third", File(directory, kept.stateFile).readText())
        val result = shadowOf(screen)
        assertTrue(SaveHistoryLaunch.restored(SaveHistoryLaunch.REQUEST, result.resultCode, result.resultIntent))
    }

    @Test
    fun yDeletesTheSelectedEntryOnceConfirmed() {
        save("keep")
        save("drop")
        val screen = openHistory()
        press(screen, KeyEvent.KEYCODE_BUTTON_Y)
        assertEquals(2, copies().size)
        confirm()
        assertEquals(listOf("keep"), copies())
        assertEquals(1, stateFiles())
    }

    /** Pinning moves the entry to the top; the cursor goes with it, so Y then deletes that same save. */
    @Test
    fun theCursorStaysOnTheEntryThatXPins() {
        listOf("oldest", "middle", "newest").forEach(::save)
        val screen = openHistory()
        listOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_X).forEach { press(screen, it) }
        assertEquals(listOf("oldest", "newest", "middle"), copies())
        assertTrue(SaveHistoryStore.list(context, GAME).first().pinned)
        press(screen, KeyEvent.KEYCODE_BUTTON_Y)
        confirm()
        assertEquals(listOf("newest", "middle"), copies())
    }

    private companion object {
        const val GAME = "history-game"
    }
}
