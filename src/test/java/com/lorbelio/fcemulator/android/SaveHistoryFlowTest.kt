/*
 * Runs the library and game screens under Robolectric to check the earlier-saves screen opened
 * from a running game and the notice shown when a game cannot start. Each test imports a ROM,
 * opens the program and presses keys. The first test then follows the screens it starts and checks
 * the drawn texts, dialog texts, stored history entries and activity results.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_BUTTON_X
import android.view.KeyEvent.KEYCODE_BUTTON_Y
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Earlier saves opened from a running game, and the notice a game that cannot start shows. */
@RunWith(RobolectricTestRunner::class)
class SaveHistoryFlowTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun earlierSavesListPinDeleteAndGoBackWithConfirmation() {
        val alpha = Lib.gameID(Lib.import(folder, "Alpha.nes", 1))
        val program = Lib.program()
        program.keys(KEYCODE_BUTTON_A)
        val player = program.follow(PlayerActivity::class.java)
        // Waits until the library has recorded the game as last played, which shows the game
        // screen is running before menu keys are sent.
        TestInput.until { Lib.app.getSharedPreferences("fc-game-library-state-v1", 0).contains("last-played.$alpha") }
        // "Save" from the game menu until two different saves are kept (a save equal to the last
        // one adds nothing), then "Earlier Saves".
        TestInput.until { player.keys(KEYCODE_BACK, KEYCODE_BUTTON_A); SaveHistoryStore.list(Lib.app, alpha).size == 2 }
        // Back opens the game menu, and Down then A pick the entry below the first one.
        player.keys(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A)
        val history = player.follow(SaveHistoryActivity::class.java)
        val list = history.activity.window.decorView
        fun rows() = Lib.drawnTexts(list).filter { it.startsWith("Saved from the menu") }
        assertEquals("Earlier Saves", Lib.drawnTexts(list).first())
        assertEquals(2, rows().size)
        // X pins the focused row, and the pinned row is listed first with a star label; the second
        // press removes the pin again.
        history.keys(KEYCODE_BUTTON_X)
        assertEquals(listOf("Saved from the menu   ★ Pinned", "Saved from the menu"), rows())
        history.keys(KEYCODE_BUTTON_X)
        assertEquals(listOf("Saved from the menu", "Saved from the menu"), rows())
        // Y asks for confirmation and names the game, and only the Delete choice removes the row.
        history.keys(KEYCODE_BUTTON_Y)
        assertEquals(listOf("Delete this save?", "Alpha"), Lib.dialogTexts().take(2))
        Lib.pick("Delete")
        assertEquals(1, rows().size)
        history.keys(KEYCODE_BUTTON_A)
        assertEquals("Go back to this save?", Lib.dialogTexts()[0])
        Lib.pick("Go back to it")
        assertTrue(history.activity.isFinishing)
        // The history screen reports through its result extra that a save was restored.
        assertTrue(shadowOf(history.activity).resultIntent.getBooleanExtra(SaveHistoryActivity.RESULT_RESTORED, false))
        player.back(history, true)
        // The save that was current is kept in the history before going back.
        assertTrue(SaveHistoryStore.list(Lib.app, alpha).any { it.kind == SaveHistoryEntry.Kind.BEFORE_RESTORE })
        // Back, Down, Down, A picks the third entry of the game menu; the screen after that is the
        // library again.
        player.keys(KEYCODE_BACK, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A)
        program.back(player, false)
    }

    @Test fun aGameThatCannotStartExplainsWhyAndShowsDetailsOnConfirm() {
        val alpha = Lib.import(folder, "Alpha.nes", 1)
        val program = Lib.program()
        program.keys(KEYCODE_BUTTON_A)
        // The ROM is gone from storage by the time the game screen opens.
        alpha.file.delete()
        val player = program.follow(PlayerActivity::class.java)
        TestInput.until { Lib.dialog() != null }
        val notice = Lib.dialogTexts()
        assertEquals("Can't start", notice[0])
        // The first A on the notice opens the details, which include the exception type and
        // message; the second A closes the dialog and the game screen.
        TestInput.press(Lib.dialog()!!, KEYCODE_BUTTON_A)
        assertTrue(Lib.dialogTexts().any { it.contains("IOException: Game not found") })
        TestInput.press(Lib.dialog()!!, KEYCODE_BUTTON_A)
        assertFalse(Lib.dialog()?.isShowing == true)
        assertTrue(player.activity.isFinishing)
        // The notice's second text is the explanation; the whole notice is the failure message if
        // it is empty.
        assertTrue(notice.toString(), notice[1].isNotEmpty())
    }
}
