/*
 * Drives the library screen the way a user would, by touch taps, gamepad hat motion and key codes,
 * and by accessibility actions, then reads the outcome from LibraryView state (zone, cardIndex,
 * headerIndex, browserOpen), from the drawn texts or from the launch intent. Games come from local
 * imports, or from a RemoteShelf that Lib.connect adds as a server. A server's games can reach the
 * shelf only through a sync, so the tests wait with TestInput.until wherever a result depends on
 * one.
 */
package com.lorbelio.fcemulator.android

import android.hardware.input.InputManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent.KEYCODE_BACK
import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_BUTTON_B
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.KeyEvent.KEYCODE_MENU
import android.view.MotionEvent
import android.view.accessibility.AccessibilityNodeInfo
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** How the library screen is driven (touch, gamepad, screen reader) and what its header and covers show. */
@RunWith(RobolectricTestRunner::class)
class LibraryInputTest {
    @get:Rule val folder = TemporaryFolder()

    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    @Test fun touchOpensHeaderShelvesFiltersAndGames() {
        val alpha = Lib.gameID(Lib.import(folder, "Alpha.nes", 1))
        val program = Lib.program()
        val library = program.library
        // Opens the browser on Favorites; it is empty because no game has been marked.
        Lib.tap(library, "Favorites")
        assertTrue(library.browserOpen)
        assertEquals(emptyList<String>(), program.titles)
        // B closes the browser again before the next filter is tapped.
        program.keys(KEYCODE_BUTTON_B)
        Lib.tap(library, "Filter: New")
        assertEquals(listOf("Alpha"), program.titles)
        // A card is named "title, category, system"; a plain import gets the category Other.
        Lib.tap(library, "Alpha, Other, NES")
        assertEquals(alpha, Lib.started(program.activity).getStringExtra("game-id"))
    }

    /**
     * Builds a single-pointer joystick ACTION_MOVE that carries only AXIS_HAT_X, the kind of event
     * a gamepad's D-pad hat sends.
     */
    private fun hat(x: Float): MotionEvent {
        val properties = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_HAT_X, x) })
        val now = SystemClock.uptimeMillis()
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords, 0, 0, 1f, 1f, 7, 0,
            InputDevice.SOURCE_JOYSTICK, 0)
    }

    @Test fun gamepadMovesBetweenCardsHeaderAndFiltersAndHoldingAOpensGameOptions() {
        Lib.import(folder, "Alpha.nes", 1)
        Lib.import(folder, "Bravo.nes", 2)
        val program = Lib.program()
        val library = program.library
        // Hat right and then back to centre make one step, so the selection ends on card index 1.
        library.dispatchGenericMotionEvent(hat(1f))
        library.dispatchGenericMotionEvent(hat(0f))
        assertEquals(1, library.cardIndex)
        program.keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        // Up leaves the cards for the header, and right moves to header index 1.
        assertEquals(LibraryView.ZONE_HEADER to 1, library.zone to library.headerIndex)
        // Two downs reach the filter row, and right then A opens the second filter, which lists
        // both games.
        program.keys(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_RIGHT, KEYCODE_BUTTON_A)
        assertTrue(library.browserOpen)
        assertEquals(listOf("Alpha", "Bravo"), program.titles)
        program.keys(KEYCODE_BUTTON_B)
        assertEquals(LibraryView.ZONE_FILTERS, library.zone)
        program.keys(KEYCODE_DPAD_UP, KEYCODE_DPAD_RIGHT)
        // A held for 600 ms counts as a long press and opens the options of the selected card,
        // Bravo.
        TestInput.press(program.activity, KEYCODE_BUTTON_A, holdMillis = 600)
        assertEquals(listOf("Bravo", "Game Options"), Lib.dialogTexts().take(2))
        TestInput.press(Lib.dialog()!!, KEYCODE_BACK)
        // Menu away from the cards opens the runtime information instead.
        program.keys(KEYCODE_DPAD_UP, KEYCODE_MENU)
        assertEquals("Runtime Information", Lib.dialogTexts()[0])
    }

    @Test fun refreshSyncsTheServersAndTheHeaderSaysHowItWent() {
        RemoteShelf(folder).use { server ->
            server.nes("star", "Star Voyage", 5).serve()
            assertTrue(Lib.connect(server.address).startsWith("Server added"))
            val program = Lib.program()
            // With a server added, Refresh sits at index 3 of the header; without one, as in the
            // screen reader test, the header has no Refresh.
            assertEquals(listOf("Played", "Favorites", "Search", "Refresh", "Settings"), program.library.headerActionLabels())
            // The second game is served only after the program started, so only Refresh can bring
            // it onto the shelf.
            server.nes("moon", "Moon Patrol Drill", 6).serve()
            program.header("Refresh")
            TestInput.until { "Moon Patrol Drill" in program.titles }
            assertTrue(Lib.drawnTexts(program.library).contains("Synced 2 games"))
            // After the sync, the action's label is back to plain "Refresh".
            assertEquals("Refresh", program.library.headerActionLabels()[3])
        }
    }

    @Test fun headerShowsTheClockAndHowManyControllersAreConnected() {
        val program = Lib.program()
        // The clock is read both before and after drawing, so a minute rolling over in between
        // still matches one of the two.
        val before = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        val drawn = Lib.drawnTexts(program.library)
        val after = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        assertTrue(drawn.contains(before) || drawn.contains(after))
        assertTrue(drawn.contains("No controller detected"))
        val pad = InputDevice.Builder().setId(42).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        // The added gamepad shows up in the count on the next draw: "No controller detected"
        // becomes "Controllers: 1".
        shadowOf(Lib.app.getSystemService(InputManager::class.java)).addInputDevice(pad)
        assertTrue(Lib.drawnTexts(program.library).contains("Controllers: 1"))
    }

    @Test fun screenReaderListsAndActsOnHeaderCardsFiltersAndBack() {
        Lib.import(folder, "Alpha.nes", 1)
        val program = Lib.program()
        val library = program.library
        val provider = library.accessibilityNodeProvider
        val nodes = Lib.nodes(library)
        // Header actions come first, then the cards in order; the bundled game follows Alpha.
        assertEquals(listOf("Played", "Favorites", "Search", "Settings", "Alpha, Other, NES", "${Lib.BUNDLED}, Action, NES"),
            nodes.keys.take(6))
        assertTrue(nodes.keys.containsAll(listOf("Filter: All Games", "Filter: NES")))
        // Clicking the filter node opens the browser; the "Back to library" node exists only while
        // the browser is open, so the nodes are read again.
        assertTrue(provider.performAction(nodes.getValue("Filter: NES"), AccessibilityNodeInfo.ACTION_CLICK, null))
        assertTrue(library.browserOpen)
        val back = Lib.nodes(library).getValue("Back to library")
        assertTrue(provider.performAction(back, AccessibilityNodeInfo.ACTION_CLICK, null))
        assertFalse(library.browserOpen)
        val card = nodes.getValue("Alpha, Other, NES")
        // Accessibility focus is set and read back before the long click, which opens Game Options
        // as holding A does.
        assertTrue(provider.performAction(card, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null))
        assertTrue(provider.createAccessibilityNodeInfo(card)!!.isAccessibilityFocused)
        assertTrue(provider.performAction(card, AccessibilityNodeInfo.ACTION_LONG_CLICK, null))
        assertEquals(listOf("Alpha", "Game Options"), Lib.dialogTexts().take(2))
    }

    /** Whether the card of [title] is drawn over the "No cover" placeholder. */
    private fun placeholder(drawn: List<String>, title: String) = drawn[drawn.indexOf(title) - 1] == "No cover"

    @Test fun coversComeFromTheLocalFileTheRemoteCacheOrThePlaceholder() {
        Lib.import(folder, "Alpha.nes", 1)
        Lib.importPackage(folder, "hero", "Package Hero", 2)
        RemoteShelf(folder).use { server ->
            server.nes("star", "Star Voyage", 5).serve()
            assertTrue(Lib.connect(server.address).startsWith("Server added"))
            val library = Lib.program().library
            // Waits until the package, remote and bundled cards are drawn with covers; Alpha, a
            // plain .nes import, keeps the placeholder, drawn in the order system, "No cover",
            // title.
            TestInput.until { Lib.drawnTexts(library).let { drawn -> listOf("Package Hero", "Star Voyage", Lib.BUNDLED).none { placeholder(drawn, it) } } }
            val drawn = Lib.drawnTexts(library)
            assertEquals(listOf("NES", "No cover", "Alpha"), drawn.subList(drawn.indexOf("Alpha") - 2, drawn.indexOf("Alpha") + 1))
        }
    }
}
