/*
 * Drives the settings screen the way a controller does, starting from the library built by
 * Lib.program() and returning to it afterwards to check what carried over. Each test opens
 * settings through the extension settings(), reads the window's texts with shows(), and uses
 * confirm() for destructive actions that ask before deleting. Between them the tests check focus
 * moving across the sections, the storage counts and the three clearing actions, the save-conflict
 * answer, the palettes and the interface language. ROMs are imported from a fresh temporary
 * folder, and a remote server is served from that folder when one is needed.
 */
package com.lorbelio.fcemulator.android

import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings opened from the library: its pages, storage clean-up, the conflict answer, palettes and language. */
@RunWith(RobolectricTestRunner::class)
class SettingsPagesTest {
    /**
     * A fresh directory for each test, which holds the ROM files that Lib.import and RemoteShelf
     * read.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Installed before every test so that keystore lookups made by the app resolve under
     * Robolectric; installing again does nothing.
     */
    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    /**
     * Settings is the last of the library's header actions. The helper taps that action and then
     * follows the activity it starts, so it fails if the tap opens anything else.
     */
    private fun Screen<MainActivity>.settings(): Screen<SettingsActivity> {
        header(library.headerActionLabels().last())
        return follow(SettingsActivity::class.java)
    }

    /**
     * Every text in the settings window, so a test can match a row's label and its value in one
     * string.
     */
    private fun Screen<SettingsActivity>.shows(): List<String> = Lib.texts(activity.window.decorView)

    /**
     * Each destructive action first asks in a dialog whose first two texts are the title and the
     * detail. Picking Delete runs the action, and the toast that follows names the outcome.
     */
    private fun Screen<SettingsActivity>.confirm(action: String, title: String, detail: String, outcome: String) {
        Lib.button(activity, action)
        assertEquals(listOf(title, detail), Lib.dialogTexts().take(2))
        Lib.pick("Delete")
        assertEquals(outcome, Lib.toast())
    }

    @Test fun directionKeysPreviewEachSectionAndBackToLibraryReturns() {
        val program = Lib.program()
        val settings = program.settings()
        // Casts whatever has focus to a Button, so the test throws if focus lands on any other
        // kind of view.
        fun focused() = (settings.activity.window.decorView.findFocus() as android.widget.Button).text.toString()
        assertEquals("Remote Library", focused())
        // This screen is taller than wide, so the sections stand in a row: Right steps along it.
        Lib.windowKeys(settings.activity, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_RIGHT)
        assertEquals("Controls", focused())
        // Focus alone shows a section's content; the Controls row has not been pressed.
        assertTrue(settings.shows().any { it.startsWith("Browse the Library\nUse directions to move focus") })
        assertTrue(settings.shows().any { it.startsWith("Edit Game Details\n") })
        Lib.windowKeys(settings.activity, KEYCODE_DPAD_RIGHT)
        assertTrue(settings.shows().any { it.startsWith("No Personal Data Collection\n") })
        // Moving on replaces the previewed section instead of adding to it.
        assertFalse(settings.shows().any { it.startsWith("Edit Game Details") })
        Lib.windowKeys(settings.activity, KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER)
        // The library afterwards lists only the bundled game, because these tests import nothing.
        program.back(settings, true)
        assertEquals(listOf(Lib.BUNDLED), program.titles)
    }

    @Test fun storageCountsImportsAndClearingThemKeepsTheirSaves() {
        val alpha = Lib.gameID(Lib.import(folder, "Alpha.nes", 1))
        Lib.import(folder, "Bravo.nes", 2)
        val program = Lib.program()
        // Playing Alpha gives it a save, which the check after clearing expects to outlive the ROM
        // deletion.
        program.play("Alpha")
        val settings = program.settings()
        Lib.button(settings.activity, "Storage & Cache")
        // The row ends with the import count, then the total size after the separator.
        assertTrue(settings.shows().any { it.startsWith("Locally Imported ROMs\n") && it.endsWith("\n2 · 32.0 KiB") })
        settings.confirm("Clear Imported ROMs", "Delete imported ROMs?", "Game saves are kept. This cannot be undone.", "Imported ROMs cleared")
        assertTrue(settings.shows().any { it.startsWith("Locally Imported ROMs\n") && it.endsWith("\n0 · 0 B") })
        assertTrue(AppStorage.hasSave(Lib.app, alpha))
        Lib.button(settings.activity, "Back to Library")
        program.back(settings, true)
        assertEquals(listOf(Lib.BUNDLED), program.titles)
    }

    @Test fun clearAllGameDataLeavesOnlyTheBuiltInGame() {
        val alpha = Lib.gameID(Lib.import(folder, "Alpha.nes", 1))
        // These save files are written by hand, with their parent folders, so the test can check
        // that clearing also removes saves the library never made.
        val atariSaves = listOf(AppStorage.atari2600SaveFile(Lib.app, "a", "b"),
            AppStorage.atari5200SaveFile(Lib.app, "a", "b"), AppStorage.atari7800SaveFile(Lib.app, "a", "b", "c"))
            .onEach { it.parentFile!!.mkdirs(); it.writeBytes(ByteArray(8)) }
        val program = Lib.program()
        program.play("Alpha")
        val settings = program.settings()
        Lib.button(settings.activity, "Storage & Cache")
        settings.confirm("Clear All Game Data", "Delete all game data?",
            "This deletes user ROMs, cache, saves, library sources, and credentials. Built-in demos remain.", "All user game data cleared")
        assertFalse(AppStorage.hasSave(Lib.app, alpha))
        assertTrue(atariSaves.none { it.exists() })
        // The Back key leaves settings as well as the on-screen button does.
        settings.keys(android.view.KeyEvent.KEYCODE_BACK)
        program.back(settings, true)
        assertEquals(listOf(Lib.BUNDLED), program.titles)
    }

    /**
     * The cache's value is the last line of its row. first() throws if the row is not shown.
     */
    private fun remoteCache(settings: Screen<SettingsActivity>) =
        settings.shows().first { it.startsWith("Remote ROM Cache\n") }.substringAfterLast('\n')

    @Test fun remoteCacheIsClearedAndEmptyingTheServerListDropsServerGames() {
        Lib.import(folder, "Alpha.nes", 1)
        RemoteShelf(folder).use { server ->
            server.nes("star", "Star Voyage", 5).serve()
            // A server whose address is added here has its games synced into the library.
            assertTrue(Lib.connect(server.address).startsWith("Server added"))
            val program = Lib.program()
            program.select("Star Voyage")
            // Pressing A on a server game downloads it into the remote cache before launching it.
            // The file is named by the hash of the served bytes, the same Lib.nes(5) handed to the
            // server.
            program.keys(KEYCODE_BUTTON_A)
            Lib.started(program.activity)
            val rom = RemoteStore.romFile(Lib.app, Lib.sha(Lib.nes(5)))
            assertTrue(rom.isFile)
            val settings = program.settings()
            Lib.button(settings.activity, "Storage & Cache")
            val before = remoteCache(settings)
            Lib.button(settings.activity, "Clear Re-downloadable ROMs")
            assertEquals("Remote ROM cache cleared", Lib.toast())
            assertFalse(rom.isFile)
            // Only a change in the shown value is checked, not a particular figure.
            assertNotEquals(before, remoteCache(settings))
            settings.confirm("Empty the Server List", "Empty the server list?",
                "Server addresses, credentials, and the games that came from them go. Local imports, saves, and the BIOS stay.", "Server list emptied")
            assertEquals(emptyList<ServerConfig>(), ServerConfig.loadAll(Lib.app))
            Lib.button(settings.activity, "Back to Library")
            program.back(settings, true)
            // Emptying the list drops the server's game but keeps the local import.
            assertEquals(listOf("Alpha", Lib.BUNDLED), program.titles)
            // With no server left, the library no longer offers Refresh.
            assertFalse("Refresh" in program.library.headerActionLabels())
        }
    }

    @Test fun saveConflictAnswerCyclesThroughItsThreeChoices() {
        val settings = Lib.program().settings()
        Lib.button(settings.activity, "Storage & Cache")
        // Each press moves the answer on by one. The third press lands on Ask each time, which the
        // stored preference confirms.
        for (answer in listOf("This device's save", "The server's save", "Ask each time")) {
            Lib.button(settings.activity, "When two devices disagree")
            // The label and the answer are joined by a full-width colon, so the match must use
            // that exact character.
            assertTrue(settings.shows().any { it.startsWith("When two devices disagree：$answer\n") })
        }
        assertEquals(SaveConflictPreference.ASK, SaveConflictPreference.current(Lib.app))
    }

    /**
     * Throws unless the view's background is a plain ColorDrawable.
     */
    private fun View.color() = (background as ColorDrawable).color

    @Test fun eachPaletteRepaintsSettingsAndTheLibraryOnReturn() {
        val program = Lib.program()
        // This is the library's colour before any palette is chosen. Mineral, the third choice
        // below, is checked against it.
        val mineral = program.library.color()
        val settings = program.settings()
        Lib.button(settings.activity, "Display & Language")
        val colors = listOf("Blush", "Mist Blue", "Mineral", "Graphite").map { palette ->
            Lib.button(settings.activity, "$palette\nChoose this palette")
            assertTrue(settings.shows().contains("$palette\nSelected"))
            // The first child of the content view carries the page's background colour.
            settings.activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).color()
        }
        // Four distinct colours show that every palette repaints the page.
        assertEquals(4, colors.toSet().size)
        assertEquals(mineral, colors[2])
        Lib.button(settings.activity, "Back to Library")
        program.back(settings, true)
        // Graphite, picked last, is still in force when the library is shown again.
        assertEquals(colors[3], program.library.color())
    }

    @Test fun languageChoiceShowsInTheLibraryOnReturn() {
        val program = Lib.program()
        val settings = program.settings()
        Lib.button(settings.activity, "Display & Language")
        Lib.button(settings.activity, "Interface Language")
        Lib.pick("简体中文")
        assertEquals("界面语言已更新", Lib.toast())
        assertTrue(settings.shows().contains("显示与语言"))
        // After the switch the button is found by its Chinese label, so the page was rebuilt in
        // the new language.
        Lib.button(settings.activity, "返回游戏库")
        program.back(settings, true)
        assertEquals(listOf("玩过", "收藏", "搜索", "设置"), program.library.headerActionLabels())
        // The bundled game's title is localised as well as the header actions.
        assertEquals(listOf("控制器教学：飞行训练"), program.titles)
        // The Chinese title is searched as the one shown.
        assertEquals(listOf("控制器教学：飞行训练"), program.search("飞行", "搜索"))
    }
}
