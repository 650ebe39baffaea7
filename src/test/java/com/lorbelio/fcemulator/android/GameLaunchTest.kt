/*
 * Opens games from the library screen without running them: each test builds the program with
 * Lib.program(), drives it with key presses or dialog picks, and then checks the launch intent
 * read back through launched, a toast or a dialog. The save-conflict tests write a conflict record
 * into shared preferences before the program starts, so the program's startup check finds it. The
 * last test serves two games from a RemoteShelf and checks that neither one starts an activity.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_MENU
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening a game from the library: the player, the resume prompt, the checks before launch, game options. */
@RunWith(RobolectricTestRunner::class)
class GameLaunchTest {
    @get:Rule val folder = TemporaryFolder()

    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    /**
     * The intent the library sent from the program's activity; tests read its component class and
     * extras instead of starting the player.
     */
    private fun launched(program: Screen<MainActivity>) = Lib.started(program.activity)

    @Test fun aPlayedGameComesBackSelectedAndRestartStartsItWithoutItsSave() {
        Lib.import(folder, "Alpha.nes", 1)
        val bravo = Lib.gameID(Lib.import(folder, "Bravo.nes", 2))
        val program = Lib.program()
        program.play("Bravo")
        assertEquals(bravo, program.library.selectedGameID())
        assertTrue(program.library.visibleGames.first { it.id == bravo }.lastPlayed > 0)
        // Bravo was played, so A asks whether to continue; DPAD_DOWN then A takes the second
        // answer.
        program.keys(KEYCODE_BUTTON_A)
        assertTrue(Lib.drawnTexts(program.library).contains("Continue previous game?"))
        program.keys(KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A)
        val intent = launched(program)
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals(bravo, intent.getStringExtra("game-id"))
        // The default passed here is true, so the assertion holds only when the intent carries
        // resume explicitly set to false.
        assertFalse(intent.getBooleanExtra("resume", true))
    }

    @Test fun detailsChangeSystemAndCategoryAndTheGameOpensInThatSystemsPlayer() {
        Lib.import(folder, "Alpha.nes", 1)
        val program = Lib.program()
        program.select("Alpha")
        program.keys(KEYCODE_MENU)
        Lib.pick("Game Details")
        Lib.pick("System")
        Lib.enter("gameBoy")
        Lib.pick("Category")
        // The category is entered by its Chinese name, and the English filter row then shows it as
        // "Shooter".
        Lib.enter("射击")
        Lib.pick("Save")
        val labels = program.library.filters.map { it.label }
        assertTrue(labels.containsAll(listOf("Shooter", "Game Boy")))
        assertEquals(listOf("Alpha"), program.shelf("Shooter"))
        program.keys(KEYCODE_BUTTON_A)
        assertEquals(GameBoyActivity::class.java.name, launched(program).component!!.className)
    }

    /**
     * A conflict as the arcade save sync records it when the server and this device both changed
     * the same save (its queue item is gone, so keeping this device's copy fails and says why).
     */
    private fun recordConflict() {
        // 64 hex characters in the shape of a SHA-256; the same value goes in the preference key
        // "conflict.src-arcade-<sha>" and in the record's romSHA256.
        val sha = "ab".repeat(32)
        Lib.app.getSharedPreferences("fc-arcade-remote-save-v1", 0).edit().putString("conflict.src-arcade-$sha",
            """{"schemaVersion":1,"gameID":"remote-src-maze","sourceID":"src","system":"arcade","romSHA256":"$sha","identity":"id"}""").commit()
    }

    @Test fun aSaveConflictAsksOnceAndTheRememberedAnswerIsUsedAfterwards() {
        recordConflict()
        val program = Lib.program()
        // Gives the startup check time to find the recorded conflict and show its dialog.
        TestInput.idle(1000)
        assertEquals("Save Sync Conflict", Lib.dialogTexts()[0])
        Lib.pick("Keep This TV Save")
        TestInput.until { Lib.toast()?.startsWith("Unable to keep the local save") == true }
        assertEquals(SaveConflictPreference.THIS_DEVICE, SaveConflictPreference.current(Lib.app))
        // Ends the first program and clears its toast, so the toast awaited next can only come
        // from the second start.
        program.controller.pause().stop().destroy()
        org.robolectric.shadows.ShadowToast.reset()
        Lib.program()
        TestInput.idle(1000)
        TestInput.until { Lib.toast()?.startsWith("Unable to keep the local save") == true }
        // No dialog on the second start: the remembered THIS_DEVICE answer is applied without
        // asking again.
        assertNull(Lib.dialog())
    }

    @Test fun decideLaterLeavesTheConflictForTheNextCheck() {
        recordConflict()
        Lib.program()
        TestInput.idle(1000)
        Lib.pick("Decide Later")
        assertNull(Lib.dialog())
        assertEquals(SaveConflictPreference.ASK, SaveConflictPreference.current(Lib.app))
        // Decide Later keeps the preference at ASK and leaves the conflict pending.
        assertEquals("remote-src-maze", ArcadeRemoteSaveSync.pendingConflict(Lib.app)?.gameID)
    }

    @Test fun unsupportedArcadeBoardsAndPgmWithoutBiosSayWhyInsteadOfStarting() {
        RemoteShelf(folder).use { server ->
            server.arcade("maze", "Board Maze").pgm("orlegend", "Oriental Legend").serve()
            assertTrue(Lib.connect(server.address).startsWith("Server added"))
            val program = Lib.program()
            // Each title is paired with the exact toast its launch must show, compared word for
            // word.
            for ((title, message) in listOf("Board Maze" to "ROM 芯片尚未匹配 MAME 驱动；请在资料库重新扫描",
                    "Oriental Legend" to "缺少 PGM BIOS，请导入自有 pgm.zip")) {
                org.robolectric.shadows.ShadowToast.reset()
                program.select(title)
                program.keys(KEYCODE_BUTTON_A)
                TestInput.until { Lib.toast() != null }
                assertEquals(message, Lib.toast())
                // Neither game may start an activity; the toast is the only result.
                assertNull(shadowOf(program.activity).peekNextStartedActivity())
            }
        }
    }
}
