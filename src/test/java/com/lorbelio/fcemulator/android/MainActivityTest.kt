/*
 * Drives MainActivity with raw key presses from TestInput, reaching straight into libraryView and
 * activeDialog instead of going through the Screen helpers. Each test starts a fresh activity from
 * the launcher intent and then calls TestInput.idle. Launches are not followed into the player:
 * the test reads the next intent from the Robolectric shadow's started-activity queue, and for
 * Settings it builds that activity from the request and hands its result back by hand. Persistence
 * is checked by starting a second activity over the same app storage.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import com.lorbelio.fcemulator.android.TestInput.app
import com.lorbelio.fcemulator.android.TestInput.press
import com.lorbelio.fcemulator.android.TestInput.until
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The library screen as a user drives it with a gamepad: shelves, search, options, settings, launch. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val folder = TemporaryFolder()


    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    private fun start(): MainActivity {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also { TestInput.idle() }
    }

    /**
     * The titles the library view currently lists, localized as shown, in its order.
     */
    private fun MainActivity.shelf() = libraryView!!.let { view -> view.visibleGames.map { view.localizedTitle(it) } }

    /**
     * Fails unless a dialog is active and showing, so a test that expects a menu stops at the
     * first missing one.
     */
    private fun MainActivity.dialog(): Dialog = activeDialog!!.also { assertTrue(it.isShowing) }

    /** Focus moves from the cards up to the header, to its first pill, then right to the pill at [index]. */
    private fun MainActivity.header(index: Int) {
        press(this, KeyEvent.KEYCODE_DPAD_UP)
        // Four Left presses bring focus to the first pill from up to four pills in; index then
        // counts Right presses, so in these tests 1 opens Favorites, 2 Search and 3 Settings.
        repeat(4) { press(this, KeyEvent.KEYCODE_DPAD_LEFT) }
        repeat(index) { press(this, KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(this, KeyEvent.KEYCODE_BUTTON_A)
    }

    private fun type(dialog: Dialog, text: String) = text.forEach {
        // Each character becomes one key press named by its code, for example f to KEYCODE_F and a
        // space to KEYCODE_SPACE.
        press(dialog, KeyEvent.keyCodeFromString("KEYCODE_" + if (it == ' ') "SPACE" else it.uppercase()))
    }

    @Test fun startsToTheLibraryWithTheBundledGame() {
        val activity = start()
        assertEquals(listOf(Lib.BUNDLED), activity.shelf())
        assertFalse(activity.libraryView!!.browserOpen)
    }

    @Test fun startsPastADependencyTransactionWhoseFirstJournalWasNeverRenamed() {
        // A transaction folder whose pending journal holds incomplete JSON; the start must remove
        // it and still reach the library.
        val left = File(app.filesDir, "configuration/romm-dependency-transactions/" + UUID.randomUUID())
        left.mkdirs()
        File(left, "journal.pending").writeText("{")
        assertEquals(listOf(Lib.BUNDLED), start().shelf())
        assertFalse(left.exists())
    }

    @Test fun searchFindsAGameByTitle() {
        val rom = folder.newFile("Space Rally.nes").apply {
            // A six-byte header followed by zeros, 16 + 16384 + 8192 bytes in all, is enough for
            // the importer to list it as Space Rally.
            writeBytes(byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 1, 1) + ByteArray(10 + 16384 + 8192))
        }
        RomImporter.importFile(app, rom, rom.name)
        val activity = start()
        assertEquals(setOf(Lib.BUNDLED, "Space Rally"), activity.shelf().toSet())
        activity.header(2)
        val entry = activity.dialog() as TextEntryDialog
        type(entry, "flight")
        press(entry, KeyEvent.KEYCODE_BUTTON_A)
        assertFalse(entry.isShowing)
        assertTrue(activity.libraryView!!.browserOpen)
        assertEquals(listOf(Lib.BUNDLED), activity.shelf())
    }

    @Test fun favouriteToggleMovesTheGameToFavorites() {
        val activity = start()
        activity.header(1)
        // Nothing is a favourite yet, so the Favorites shelf opens empty.
        assertEquals(emptyList<String>(), activity.shelf())
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        press(activity, KeyEvent.KEYCODE_DPAD_UP)
        // Hold A on the card for the options menu; its first entry adds the game to Favorites.
        press(activity, KeyEvent.KEYCODE_BUTTON_A, holdMillis = 600)
        press(activity.dialog(), KeyEvent.KEYCODE_BUTTON_A)
        activity.header(1)
        assertTrue(activity.libraryView!!.browserOpen)
        assertEquals(listOf(Lib.BUNDLED), activity.shelf())
        // The choice is kept: a new start still lists it under Favorites.
        val again = start()
        again.header(1)
        assertEquals(listOf(Lib.BUNDLED), again.shelf())
    }

    @Test fun gameDetailsEditShowsOnTheShelf() {
        val activity = start()
        press(activity, KeyEvent.KEYCODE_MENU)
        val options = activity.dialog()
        press(options, KeyEvent.KEYCODE_DPAD_DOWN)
        press(options, KeyEvent.KEYCODE_BUTTON_A)
        // The editor lists Title first; its entry opens with the current title filled in.
        press(activity.dialog(), KeyEvent.KEYCODE_BUTTON_A)
        val entry = activity.dialog() as TextEntryDialog
        // One Delete per character of the prefilled title empties the field before typing.
        repeat(Lib.BUNDLED.length) { press(entry, KeyEvent.KEYCODE_DEL) }
        type(entry, "sky drill")
        press(entry, KeyEvent.KEYCODE_BUTTON_A)
        val editor = activity.dialog()
        // Five Downs move from Title to the row whose A closes the editor and keeps the edit, as
        // the cleared active dialog and the renamed shelf show.
        repeat(5) { press(editor, KeyEvent.KEYCODE_DPAD_DOWN) }
        press(editor, KeyEvent.KEYCODE_BUTTON_A)
        assertNull(activity.activeDialog)
        assertEquals(listOf("sky drill"), activity.shelf())
        // A new start reads the renamed title back from storage.
        assertEquals(listOf("sky drill"), start().shelf())
    }

    @Test fun settingsOpensAndBackReturnsToTheLibrary() {
        val activity = start()
        activity.header(3)
        // Settings is started for a result; the test plays the system's part by building it from
        // that request, pressing Back and delivering its result to the library.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, request.intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, request.intent).setup().get()
        press(settings, KeyEvent.KEYCODE_BACK)
        assertTrue(settings.isFinishing)
        val result = shadowOf(settings)
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent ?: Intent())
        TestInput.idle()
        assertFalse(activity.isFinishing)
        assertFalse(activity.libraryView!!.browserOpen)
        assertEquals(listOf(Lib.BUNDLED), activity.shelf())
    }

    private fun launched(activity: Activity): Intent {
        until { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test fun selectingAGameLaunchesItsPlayer() {
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        val intent = launched(activity)
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        assertEquals("controller-quest", intent.getStringExtra("game-id"))
        // The default here is true, so reading false proves the intent carries resume set to false
        // for a game with no save.
        assertFalse(intent.getBooleanExtra("resume", true))
    }

    @Test fun aGameWithASaveAsksToResumeFirst() {
        // An eight-byte save file for the bundled game makes A open a resume prompt instead of the
        // player.
        AppStorage.saveFile(app, "controller-quest").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(8)) }
        val activity = start()
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        TestInput.idle(500)
        // After TestInput.idle(500) nothing has launched yet, because the prompt holds the launch.
        assertNull(shadowOf(activity).peekNextStartedActivity())
        // B backs out of the prompt, as it does everywhere in the library.
        press(activity, KeyEvent.KEYCODE_BUTTON_B)
        TestInput.idle(500)
        assertNull(shadowOf(activity).peekNextStartedActivity())
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        TestInput.idle(500)
        // The prompt's first row, Continue, is selected.
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
        val intent = launched(activity)
        assertEquals("controller-quest", intent.getStringExtra("game-id"))
        assertTrue(intent.getBooleanExtra("resume", false))
    }
}
