/*
 * Runs the portable library through the program's real screens against a local test server built
 * over a temporary library folder. It covers adding a server, signing in, syncing the catalogue,
 * fetching covers and ROMs, keeping games offline, trimming the cache and syncing saves. Each test
 * builds its library with Remote.library, serves it with Remote.server inside use so the server is
 * closed at the end, and adds it through Settings. It then waits with TestInput.until on the state
 * the program changes in the background: stored sources, cached files, toasts and dialogs.
 */
package com.lorbelio.fcemulator.android

import android.app.AlertDialog
import android.view.KeyEvent.KEYCODE_BUTTON_A
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_MENU
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

/** The portable library over HTTP, against the stand-in server, driven from the program's screens. */
@RunWith(RobolectricTestRunner::class)
class PortableLibraryJobsTest {
    /**
     * Gives each test a fresh, empty folder, so libraries and files never carry over between
     * tests.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Installs the stub key-store provider before every test.
     */
    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    /**
     * Two titles produce two catalogue entries. One source is stored, whose address is the
     * server's root URL, and both titles reach the shelf.
     */
    @Test fun quickAddPutsTheServerGamesOnTheShelves() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest", "Beta Run")).use { server ->
            assertEquals("Server added; synced 2 catalogue entries.", Remote.quickAdd(Remote.settings(), server.rootUrl))
            assertEquals(listOf(server.rootUrl), Remote.sources().map { it.address })
            assertTrue(Lib.titles(Lib.start()).containsAll(listOf("Alpha Quest", "Beta Run")))
        }
    }

    /**
     * The server only accepts Basic credentials for player/pa55. The stored source must keep the
     * mode and both credentials as entered.
     */
    @Test fun manualConnectionSignsInWithUsernameAndPassword() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            server.requireBasic("player", "pa55")
            val screen = Remote.signIn(server.rootUrl, "player", "pa55")
            Remote.shows(screen, "Connection verified")
            Remote.click(screen, "server-connection-commit")
            Remote.shows(screen, "Synced 1 catalogue entries.")
            val source = Remote.sources().single()
            assertEquals(listOf("basic", "player", "pa55"), listOf(source.authentication, source.username, source.password))
        }
    }

    /**
     * Quick add finds that the server needs a token. Settings then starts the connection screen
     * for a result. The test builds that screen from the captured intent and later hands its
     * result back to Settings, as the system would.
     */
    @Test fun quickAddAsksForTheLoginTheServerNeeds() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            server.requireBearer("t0ken")
            val settings = Remote.settings()
            assertEquals("Complete the required connection details.", Remote.quickAdd(settings, server.rootUrl))
            // Captures the intent Settings started, so the same intent can be used to build the
            // screen and to deliver its result.
            val request = shadowOf(settings).nextStartedActivityForResult
            val screen = Remote.connection(request.intent)
            Remote.click(screen, "server-connection-candidate-PORTABLE-${server.rootUrl}")
            Remote.click(screen, "server-connection-auth-mode")
            // Item 2 of the authentication list is the one that ends stored as "bearer"; signIn
            // picks item 1 for username and password.
            shadowOf(screen.activeDialog as AlertDialog).clickOnItem(2)
            TestInput.idle()
            Remote.field(screen, "Token", "t0ken")
            Remote.click(screen, "server-connection-verify")
            TestInput.until { screen.isFinishing }
            // Robolectric does not route a finished activity's result on its own, so it is passed
            // back here by hand before Settings can finish adding.
            shadowOf(settings).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
            TestInput.until { Remote.tagged(settings, "settings-remote-status").let { (it as android.widget.TextView).text.startsWith("Server added") } }
            assertEquals("bearer", Remote.sources().single().authentication)
        }
    }

    /**
     * Opening the game must start PlayerActivity. It must also leave the downloaded ROM in the
     * cache under the SHA-256 of its bytes, equal to the file on the server.
     */
    @Test fun openingARemoteGameDownloadsVerifiesAndLaunchesIt() {
        val library = Remote.library(folder.newFolder(), "Alpha Quest")
        Remote.server(library).use { server ->
            Remote.added(server.rootUrl)
            val launch = Lib.started(Remote.open("Alpha Quest"))
            assertEquals(PlayerActivity::class.java.name, launch.component!!.className)
            // The first title is always written as games/game0.
            val rom = File(library, "games/game0.nes").readBytes()
            assertArrayEquals(rom, RemoteStore.romFile(TestInput.app, Remote.sha(rom)).readBytes())
        }
    }

    /**
     * The cover is cached under the SHA-256 of its own bytes, once the shelf has asked for it.
     */
    @Test fun coversOfRemoteGamesAreFetchedForTheShelf() {
        val library = Remote.library(folder.newFolder(), "Alpha Quest")
        Remote.server(library).use { server ->
            Remote.added(server.rootUrl)
            val main = Lib.start()
            val cover = File(library, "games/game0.png").readBytes()
            val cached = RemoteStore.coverFile(TestInput.app, Remote.sha(cover))
            // Drawing the shelf on each poll gives it the chance to request covers; the drawn text
            // is discarded, and only the cached file ends the wait.
            TestInput.until { Lib.drawnTexts(Lib.library(main)); cached.isFile }
            assertArrayEquals(cover, cached.readBytes())
        }
    }

    @Test fun aSavedServerIsTestedEditedAndRemoved() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            Remote.added(server.rootUrl)
            val settings = Remote.settings()
            Remote.savedServer(settings, "127.0.0.1", "Test Connection")
            TestInput.until { Remote.toast() == "127.0.0.1 connection and authentication succeeded" }

            Remote.savedServer(settings, "127.0.0.1", "Edit Source and Credentials")
            val screen = Remote.connection(Remote.started(settings))
            Remote.click(screen, "server-connection-check")
            Remote.shows(screen, "Connection verified")
            Remote.field(screen, "Display name", "Shelf Server")
            Remote.click(screen, "server-connection-commit")
            // Renaming is saved in the background, so the test waits for the stored name instead
            // of checking at once.
            TestInput.until { Remote.sources().single().name == "Shelf Server" }

            Remote.savedServer(settings, "Shelf Server", "Remove")
            // Moves down once and presses A in the confirmation dialog to accept the removal.
            Lib.dialog()!!.let { confirm -> listOf(KEYCODE_DPAD_DOWN, KEYCODE_BUTTON_A).forEach { TestInput.press(confirm, it) } }
            assertEquals(emptyList<ServerConfig>(), Remote.sources())
            // With the only source gone, its games leave the shelf and only the bundled game
            // stays.
            assertEquals(listOf(Lib.BUNDLED), Lib.titles(Lib.start()))
        }
    }

    /**
     * The option menu drives a cached game through three states: kept offline, no longer kept, and
     * removed. The registry is checked after each step.
     */
    @Test fun aCachedRemoteGameIsKeptOfflineReleasedAndRemovedFromItsOptions() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            Remote.added(server.rootUrl)
            val main = Remote.open("Alpha Quest")
            Lib.started(main)
            // The registry is built over the same MainActivity, so it reads the state the menu
            // actions change.
            val registry = LibraryGatewayRegistry(main)
            val game = Lib.library(main).visibleGames.single { it.title == "Alpha Quest" }
            // Each option opens the menu with MENU on the main screen and picks the label from the
            // dialog that appears.
            fun option(label: String) { TestInput.press(main, KEYCODE_MENU); Lib.pick(label) }
            assertTrue(registry.cached(game))
            // Keep Offline asks once more before it acts, hence the Start pick that follows.
            option("Keep Offline")
            Lib.pick("Start")
            TestInput.until { registry.pinned(game) }
            option("Stop Keeping Offline")
            TestInput.until { !registry.pinned(game) }
            option("Remove Local Copy")
            TestInput.until { !registry.cached(game) }
        }
    }

    /**
     * Waits until a dialog is showing that contains the given title among its texts.
     */
    private fun page(title: String) = TestInput.until { Lib.dialog()?.let { title in Lib.dialogTexts(it) } == true }

    /** Server Details reads the server's own record of the game. */
    @Test fun serverDetailsShowTheServersRecordOfTheGame() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            Remote.added(server.rootUrl)
            Remote.open("Alpha Quest", KEYCODE_MENU)
            Lib.pick("Server Details")
            page("Server Metadata and Artwork")
            // The title on its own line inside a longer text shows the server's record of the
            // game, not just the card's title.
            assertTrue(Lib.dialogTexts().any { it.contains("\nAlpha Quest\n") })
            Lib.pick("Server Collections")
            // The server's collection holding game0 is named Firsts in the written
            // collections.json.
            page("Firsts")
        }
    }

    /**
     * The same bytes are served as the game and hashed into its save address.
     */
    private val rom = CartridgeTestSupport.sega8(4)

    /** Serves a Master System game that syncs its saves, adds the server and starts the game; [play] gets it and its save address. */
    private fun seaPatrol(play: (CartridgeTestSupport.Running, String) -> Unit) =
        Remote.server(Remote.library(folder.newFolder(), "Sea Patrol", system = "masterSystem", ext = "sms") { rom }).use { server ->
            Remote.added(server.rootUrl)
            // Waits for frames so the game is really running before any save is taken.
            val game = CartridgeTestSupport.launch { it.title == "Sea Patrol" }
            CartridgeTestSupport.awaitFrames(game)
            // The save address combines the server root, the system name and the ROM's SHA-256, so
            // a save is tied to one game on one server.
            play(game, server.rootUrl + "api/saves/masterSystem/" + Remote.sha(rom))
        }

    /** Cloud Saves brings the server's version back onto a device that has lost its own. */
    @Test fun cloudSavesRestoreTheServerVersion() {
        seaPatrol { game, save ->
            CartridgeTestSupport.choose(game, CartridgeTestSupport.STANDARD.saveAndExit)
            TestInput.until { Remote.http(save).status == 200 }
            game.controller.pause().stop().destroy()
            // Lets any save sync still running after the player's teardown finish before the local
            // file is removed.
            TestInput.awaitSaveSync()
            val checkpoint = Sega8SaveSyncCodec.checkpointFile(TestInput.app, GameLibrary.find(TestInput.app, game.id)!!, Remote.sha(rom))
            // The assert also proves the checkpoint existed before it was deleted.
            assertTrue(checkpoint.delete())
            game.library.pause().resume()
            TestInput.press(game.library.get(), KEYCODE_MENU)
            Lib.pick("Cloud Saves")
            page("Restore Server Version")
            Lib.pick("Restore Server Version")
            Lib.pick("Confirm")
            TestInput.until { checkpoint.isFile }
            assertArrayEquals(Remote.http(save).body, checkpoint.readBytes())
        }
    }

    /** A source kept in import-locally mode keeps the games it brought down: removing a local copy is refused. */
    @Test fun anImportingSourceKeepsItsDownloadedGames() {
        val library = Remote.library(folder.newFolder(), "Alpha Quest")
        Remote.server(library).use { server ->
            Remote.added(server.rootUrl)
            val source = Remote.sources().single()
            ServerConfig.save(TestInput.app, source.id, source.name, source.address, source.authentication, null, null, ServerConfig.IMPORT_LOCALLY)
            val main = Remote.open("Alpha Quest")
            Lib.started(main)
            TestInput.press(main, KEYCODE_MENU)
            Lib.pick("Remove Local Copy")
            TestInput.until { Remote.toast()?.contains("此来源已导入到本机，请先调整来源存储方式") == true }
            assertTrue(RemoteStore.romFile(TestInput.app, Remote.sha(File(library, "games/game0.nes").readBytes())).isFile)
        }
    }

    /** A download trims the cache to its limit, oldest first, and spares what is kept offline. */
    @Test fun aDownloadTrimsTheCacheToItsLimitOldestFirst() {
        RemoteCachePolicy.setLimit(TestInput.app, 0)
        // Each fake entry is named by one digit repeated 64 times, the length of a SHA-256 hex
        // name.
        fun cached(digit: Char, hoursAgo: Long) = RemoteStore.romFile(TestInput.app, digit.toString().repeat(64)).apply {
            parentFile!!.mkdirs()
            // Sparse: the length counts against the limit without filling the disk.
            RandomAccessFile(this, "rw").use { it.setLength(700L shl 20) }
            // 3,600,000 ms is one hour, so '1' is dated two hours back and '2' one hour back.
            setLastModified(System.currentTimeMillis() - hoursAgo * 3_600_000)
        }
        val kept = cached('1', 2)
        val older = cached('2', 1)
        RemoteCachePolicy.setPinned(TestInput.app, "1".repeat(64), true)
        val library = Remote.library(folder.newFolder(), "Alpha Quest")
        Remote.server(library).use { server ->
            Remote.added(server.rootUrl)
            Lib.started(Remote.open("Alpha Quest"))
        }
        assertTrue(RemoteStore.romFile(TestInput.app, Remote.sha(File(library, "games/game0.nes").readBytes())).isFile)
        assertTrue(kept.isFile)
        assertFalse(older.exists())
    }

    /**
     * The server is closed right after it is added, so the later sync cannot reach it. The saved
     * server's entry must change from its connected text to its unreachable text.
     */
    @Test fun aFailedSyncShowsTheSavedServerAsUnreachable() {
        val server = Remote.server(Remote.library(folder.newFolder(), "Alpha Quest"))
        // use closes the server as soon as the source is added.
        server.use { Remote.added(it.rootUrl) }
        val settings = Remote.settings()
        Remote.button(settings, "Saved servers")
        assertTrue(Lib.dialogTexts().contains("游戏资料库 · 已连接\n" + server.rootUrl))
        Lib.pick("127.0.0.1")
        Lib.pick("Sync Catalog")
        // A null toast compares as not false, so this waits for a toast that exists and does not
        // start with Syncing.
        TestInput.until { Remote.toast()?.startsWith("Syncing") == false }
        Remote.button(settings, "Saved servers")
        assertTrue(Lib.dialogTexts().contains("游戏资料库 · 暂时无法连接\n" + server.rootUrl))
    }

    /**
     * Uploads two saves and checks that the ETag changes between them. It then overwrites the
     * server copy with the first save under If-Match of the second ETag, as another device would.
     * The game's next upload still carries the older ETag, so it must be reported as a conflict
     * and leave the server copy alone. Back in the library, Use Server Save must write that first
     * version to the local checkpoint.
     */
    @Test fun savesGoUpAStaleETagConflictsAndTheServerVersionComesDown() {
        seaPatrol { game, save ->
            CartridgeTestSupport.choose(game, CartridgeTestSupport.STANDARD.save)
            TestInput.until { Remote.http(save).status == 200 }
            val first = Remote.http(save)
            // A D-pad press changes the running game, so the second save differs from the first.
            TestInput.press(game.activity, KEYCODE_DPAD_RIGHT)
            CartridgeTestSupport.choose(game, CartridgeTestSupport.STANDARD.save)
            TestInput.until { Remote.http(save).header("ETag") != first.header("ETag") }
            val second = Remote.http(save)
            // Another device puts its (the first) version over the second.
            assertEquals(200, Remote.http(save, "PUT", first.body, "Content-Type" to "application/vnd.fc-emulator.save",
                "X-FC-Save-Identity" to first.header("X-FC-Save-Identity")!!, "If-Match" to second.header("ETag")!!).status)
            CartridgeTestSupport.choose(game, CartridgeTestSupport.STANDARD.saveAndExit)
            TestInput.until { Remote.toast()?.startsWith("Another device saved a different version on the server") == true }
            assertArrayEquals(first.body, Remote.http(save).body)
            game.controller.pause().stop().destroy()
            // Back in the library the conflict is offered; the server's version comes down.
            game.library.pause().resume()
            // Each poll also idles for 1000 ms, so background work can bring up the conflict
            // dialog.
            TestInput.until { TestInput.idle(1000); Lib.dialog()?.let { "Save Sync Conflict" in Lib.dialogTexts(it) } == true }
            Lib.pick("Use Server Save")
            TestInput.until { Remote.toast() == "Server save applied" }
            val played = GameLibrary.find(TestInput.app, game.id)!!
            assertArrayEquals(first.body, Sega8SaveSyncCodec.checkpointFile(TestInput.app, played, Remote.sha(rom)).readBytes())
        }
    }
}
