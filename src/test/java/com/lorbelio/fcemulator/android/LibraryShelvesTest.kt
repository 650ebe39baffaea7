/*
 * Drives the real library screen under Robolectric and checks which titles each shelf lists, and
 * in what order. Games come from Lib.import, which writes a generated NES image per seed, or from
 * a RemoteShelf served locally and added through Settings with Lib.connect before the program
 * starts. Lib.program starts MainActivity from the launcher intent, and the Screen helpers move
 * focus with simulated key presses and read back the open shelf's titles. A program has to be
 * destroyed before another start when a test needs the home order laid out afresh.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent.KEYCODE_BUTTON_B
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_MENU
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

/** The library's shelves: the home order, the header and filter shelves, paging, and search. */
@RunWith(RobolectricTestRunner::class)
class LibraryShelvesTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Each test runs after the stub key store provider is installed, so every start below goes
     * through it.
     */
    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    @Test fun homeShelfPutsNewImportsThenFavouritesThenRecentlyPlayedThenTitles() {
        Lib.import(folder, "Alpha.nes", 1)
        Lib.import(folder, "Bravo.nes", 2)
        Lib.import(folder, "Charlie.nes", 3)
        val first = Lib.program()
        assertEquals(listOf("Alpha", "Bravo", "Charlie", Lib.BUNDLED), first.titles)
        first.select("Charlie")
        first.keys(KEYCODE_MENU)
        Lib.pick("Add to Favorites")
        first.play("Bravo")
        // While the program runs the home order stays as it was first laid out.
        assertEquals(listOf("Alpha", "Bravo", "Charlie", Lib.BUNDLED), first.titles)
        // Ending this run and importing Delta lets the next start lay out the home order again:
        // Delta is the new import, Charlie the favourite, Bravo the game just played, then the
        // remaining titles and the bundled game.
        first.controller.pause().stop().destroy()
        Lib.import(folder, "Delta.nes", 4)
        assertEquals(listOf("Delta", "Charlie", "Bravo", "Alpha", Lib.BUNDLED), Lib.program().titles)
    }

    @Test fun playedShelfListsPlayedGamesNewestFirst() {
        Lib.import(folder, "Alpha.nes", 1)
        Lib.import(folder, "Bravo.nes", 2)
        Lib.import(folder, "Charlie.nes", 3)
        val program = Lib.program()
        program.play("Alpha")
        // The pause keeps the two last-played times apart, so the newest-first order is decided by
        // them.
        Thread.sleep(5)
        program.play("Charlie")
        program.header("Played")
        assertTrue(program.library.browserOpen)
        assertEquals(listOf("Charlie", "Alpha"), program.titles)
    }

    @Test fun newShelfListsImportsNewestFirstWithoutTheBuiltInGame() {
        Lib.import(folder, "Bravo.nes", 2)
        // Bravo is imported and the program started and closed before Alpha arrives, and the pause
        // gives Alpha the later import time; New therefore lists Alpha first, though Bravo came
        // earlier, and leaves the bundled game out.
        Lib.program().controller.pause().stop().destroy()
        Thread.sleep(5)
        Lib.import(folder, "Alpha.nes", 1)
        assertEquals(listOf("Alpha", "Bravo"), Lib.program().shelf("New"))
    }

    @Test fun serverShelvesForClassicsCollectionsMakersAndSystems() {
        RemoteShelf(folder).use { server ->
            server.nes("star", "Star Voyage", 5) { put("classic", true) }.nes("moon", "Moon Patrol Drill", 6)
                .arcade("maze", "Board Maze")
                .collection("capcom", "Capcom", "maze").collection("picks", "Weekend Picks", "moon").serve()
            assertTrue(Lib.connect(server.address).startsWith("Server added"))
            val program = Lib.program()
            val labels = program.library.filters.map { it.label }
            assertEquals(listOf("All Games", "New", "Classic", "Weekend Picks"), labels.take(4))
            assertEquals(listOf("NES", "Capcom"), labels.takeLast(2))
            assertEquals(listOf("Star Voyage"), program.shelf("Classic"))
            // B leaves the open shelf for home, where the shelf helper starts its next walk down
            // to the filter row.
            program.keys(KEYCODE_BUTTON_B)
            assertEquals(listOf("Moon Patrol Drill"), program.shelf("Weekend Picks"))
            program.keys(KEYCODE_BUTTON_B)
            assertEquals(listOf("Board Maze"), program.shelf("Capcom"))
            program.keys(KEYCODE_BUTTON_B)
            // The NES shelf gathers the bundled game and both server NES games, while the arcade
            // game is listed under Capcom instead.
            assertEquals(setOf(Lib.BUNDLED, "Star Voyage", "Moon Patrol Drill"), program.shelf("NES").toSet())
        }
    }

    @Test fun pastEighteenPlatformShelvesTheSmallestFoldIntoOther() {
        val makers = listOf("Capcom", "SEGA", "Konami", "Taito", "Namco", "Psikyo", "Irem", "Seibu", "Cave", "Technos",
            "Data East", "Toaplan", "Midway", "Nintendo", "Williams", "Kaneko", "Jaleco", "Tecmo", "SNK", "Video System")
        RemoteShelf(folder).use { server ->
            server.nes("solo", "Solo Run", 7).nes("duo", "Duo Run", 8)
            makers.forEachIndexed { index, maker -> server.collection("maker$index", maker, "solo") }
            server.collection("fc", "FC Emulator Project", "solo", "duo").serve()
            assertTrue(Lib.connect(server.address).startsWith("Server added"))
            val program = Lib.program()
            val platforms = program.library.filters.map { it.label }.dropWhile { it != "NES" }
            // NES (3 games) and FC Emulator Project (2) outrank the one-game makers; of those the
            // first fifteen stay and the last five move under "Other".
            assertEquals(listOf("NES") + makers.take(15) + listOf("FC Emulator Project", "Other"), platforms)
            // platform = true takes the last shelf labelled Other; it lists Solo Run once, though
            // each of the five folded makers holds it.
            assertEquals(listOf("Solo Run"), program.shelf("Other", platform = true))
        }
    }

    @Test fun browserGridPagesRowByRowAndBackReturnsHome() {
        repeat(20) { Lib.import(folder, "Game %02d.nes".format(it), it + 1) }
        val program = Lib.program()
        program.shelf("All Games")
        val library = program.library
        val columns = library.layout().browserColumns
        // Rows are rounded up over the 21 cards (20 imports plus the bundled game): with 6
        // columns, (21 + 5) / 6 = 4 rows, and the page line reads 1 / 4 at the top.
        val rows = (21 + columns - 1) / columns
        assertTrue(Lib.drawnTexts(library).contains("1 / $rows"))
        assertTrue(0 in library.renderedCardIndices())
        program.pressUntil(KEYCODE_DPAD_DOWN) { library.cardIndex / columns == rows - 1 }
        assertTrue(Lib.drawnTexts(library).contains("$rows / $rows"))
        assertTrue(20 in library.renderedCardIndices())
        // Once focus reaches the last row the first card is no longer drawn, so the grid renders
        // only the rows around the focus.
        assertFalse(0 in library.renderedCardIndices())
        program.keys(KEYCODE_BUTTON_B)
        assertFalse(library.browserOpen)
        assertEquals(21, program.titles.size)
    }

    @Test fun searchMatchesTitlesAndCategoriesInEitherLanguageOfTheCategory() {
        Lib.import(folder, "Alpha.nes", 1)
        val program = Lib.program()
        // Upper-case FLIGHT finds the bundled title, so title matching ignores case; action and 动作
        // both find it through its category, and other finds the imported game.
        assertEquals(listOf(Lib.BUNDLED), program.search("FLIGHT"))
        assertEquals(listOf(Lib.BUNDLED), program.search("action"))
        assertEquals(listOf(Lib.BUNDLED), program.search("动作"))
        assertEquals(listOf("Alpha"), program.search("other"))
        assertEquals(emptyList<String>(), program.search("zzz"))
    }
}
