package com.lorbelio.fcemulator.android

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.lorbelio.fcemulator.android.TestInput.idle
import com.lorbelio.fcemulator.android.TestInput.press
import com.lorbelio.fcemulator.android.TestInput.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/**
 * Shared steps of the cartridge tests: make an image, import it as the browser upload does, start
 * it from the library with the pad, drive the pause menu and Save History with keys.
 */
internal object CartridgeTestSupport {
    private const val DOWN = KeyEvent.KEYCODE_DPAD_DOWN
    private const val UP = KeyEvent.KEYCODE_DPAD_UP

    /** Keys that move from the first pause-menu row to Save, Load and Save and Exit. */
    class Menu(val save: List<Int>, val load: List<Int>, val saveAndExit: List<Int>)

    val STANDARD = Menu(emptyList(), listOf(DOWN), listOf(DOWN, DOWN))
    val ATARI = Menu(listOf(DOWN), listOf(DOWN, DOWN), listOf(UP, UP))

    /** A running game: its activity and the controller that moves it through its lifecycle. */
    class Running(val id: String, val controller: ActivityController<out Activity>, val library: ActivityController<MainActivity>) {
        val activity: Activity get() = controller.get()
    }

    /** Imports [bytes] under [name] the way SettingsActivity hands a browser upload to RomImporter. */
    fun import(name: String, bytes: ByteArray): RomImporter.Result {
        val upload = Files.createTempFile("upload", ".bin").toFile()
        upload.writeBytes(bytes)
        return try {
            if (BrowserSetupServer.kindForName(name) == BrowserSetupServer.UploadKind.SNES) {
                RomImporter.importCartridgeUpload(TestInput.app, upload, name)
            } else {
                RomImporter.importFile(TestInput.app, upload, name)
            }
        } finally {
            upload.delete()
        }
    }

    /** What the browser upload reports when RomImporter refuses [bytes] under [name]. */
    fun refusal(name: String, bytes: ByteArray): String = try {
        import(name, bytes)
        throw AssertionError("$name was imported")
    } catch (error: Exception) {
        UserMessages.importFailed(name, error, TestInput.app)
    }

    /** Imports [name] and presses A on its card; returns the library's refusal, with no game screen started. */
    fun launchRefusal(name: String, bytes: ByteArray): String {
        val imported = import(name, bytes)
        val shown = ShadowToast.shownToastCount()
        val (main, _) = select({ it.id == "local-" + imported.contentSHA256 })
        until { ShadowToast.shownToastCount() > shown }
        assertEquals(null, shadowOf(main.get()).nextStartedActivity)
        main.pause().stop().destroy()
        return ShadowToast.getTextOfLatestToast()
    }

    /** Opens the library, waits for the card [match] accepts, moves to it and presses A. */
    private fun select(match: (Game) -> Boolean, resume: Boolean = false): Pair<ActivityController<MainActivity>, String> {
        // GameActivityStartup follows resumes through the callbacks it installs once per process
        // on the first game's Application; Robolectric gives every test a new Application.
        TestInput.app.registerActivityLifecycleCallbacks(GameActivityStartup)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        until { main.libraryView!!.visibleGames.any(match) }
        val library = main.libraryView!!
        val game = library.visibleGames.first(match)
        repeat(library.visibleGames.indexOf(game) - library.cardIndex) { press(main, KeyEvent.KEYCODE_DPAD_RIGHT) }
        press(main, KeyEvent.KEYCODE_BUTTON_A)
        // A game with a save first asks whether to continue it; A takes the first choice, Resume.
        if (resume) press(main, KeyEvent.KEYCODE_BUTTON_A)
        return controller to game.id
    }

    @Suppress("UNCHECKED_CAST")
    private fun screen(intent: android.content.Intent) = Class.forName(intent.component!!.className) as Class<Activity>

    /** Starts the card [match] accepts from the library; returns the game screen it opens. */
    fun launch(resume: Boolean = false, match: (Game) -> Boolean): Running {
        val (main, id) = select(match, resume)
        until { shadowOf(main.get()).peekNextStartedActivity() != null }
        val intent = shadowOf(main.get()).nextStartedActivity
        return Running(id, Robolectric.buildActivity(screen(intent), intent).setup(), main)
    }

    /** Waits until the game view shows frames from the core (its history thumbnail exists). */
    fun awaitFrames(game: Running) {
        until {
            failure()?.let { throw AssertionError("the game did not start: $it") }
            thumbnail(game.activity) != null
        }
    }

    /** The body of the launch failure panel, if one is shown. */
    fun failure(): String? =
        (ShadowDialog.getLatestDialog() as? InfoPanelDialog)?.takeIf { it.isShowing }?.bodyForTesting()?.toString()

    private fun thumbnail(activity: Activity): ByteArray? {
        fun find(view: View): View? {
            if (view.javaClass.methods.any { it.name == "historyThumbnailPng" }) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        val view = find(activity.window.decorView) ?: return null
        return view.javaClass.getMethod("historyThumbnailPng").invoke(view) as ByteArray?
    }

    /** Opens the pause menu with Back, moves with [keys] and confirms with A. */
    fun choose(game: Running, keys: List<Int>) {
        press(game.activity, KeyEvent.KEYCODE_BACK)
        keys.forEach { press(game.activity, it) }
        press(game.activity, KeyEvent.KEYCODE_BUTTON_A)
    }

    /**
     * Plays one short session: frames, a key, Save (a history entry with a thumbnail), Load through
     * Save History back to that entry, then Save and Exit.
     */
    fun play(name: String, bytes: ByteArray, menu: Menu = STANDARD) {
        val imported = import(name, bytes)
        play(launch { it.id == "local-" + imported.contentSHA256 }, menu)
    }

    fun play(game: Running, menu: Menu) {
        awaitFrames(game)
        press(game.activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        choose(game, menu.save)
        val saved = SaveHistoryStore.list(TestInput.app, game.id).singleOrNull { it.kind == SaveHistoryEntry.Kind.MANUAL }
            ?: throw AssertionError("no save was recorded: " + ShadowToast.getTextOfLatestToast())
        assertNotNull("the save has a thumbnail", SaveHistoryStore.thumbnailFile(TestInput.app, game.id, saved))
        val checkpoint = restore(game, menu, saved)
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith("loaded"))
        choose(game, menu.saveAndExit)
        assertTrue("Save and Exit closes the game", game.activity.isFinishing)
        val newest = SaveHistoryStore.list(TestInput.app, game.id).maxBy { it.date }
        assertArrayEquals("the exit save is in the history", checkpoint.readBytes(), copy(game, newest).readBytes())
        game.controller.pause().stop().destroy()
        game.library.pause().stop().destroy()
    }

    /** Load: opens Save History from the menu, restores [entry] with A and confirms, returns. */
    fun restore(game: Running, menu: Menu, entry: SaveHistoryEntry): File {
        choose(game, menu.load)
        val request = shadowOf(game.activity).nextStartedActivityForResult
        assertEquals(SaveHistoryActivity::class.java.name, request.intent.component!!.className)
        game.controller.pause()
        val history = Robolectric.buildActivity(SaveHistoryActivity::class.java, request.intent).setup().get()
        val entries = SaveHistoryStore.list(TestInput.app, game.id)
        repeat(entries.indexOfFirst { it.id == entry.id }) { press(history, KeyEvent.KEYCODE_DPAD_DOWN) }
        press(history, KeyEvent.KEYCODE_BUTTON_A)
        val confirm = ShadowDialog.getLatestDialog()
        press(confirm, KeyEvent.KEYCODE_DPAD_UP)
        press(confirm, KeyEvent.KEYCODE_BUTTON_A)
        assertTrue("Save History closes after the restore", history.isFinishing)
        val checkpoint = File(request.intent.getStringExtra(SaveHistoryActivity.EXTRA_CHECKPOINT_PATH)!!)
        assertArrayEquals(copy(game, entry).readBytes(), checkpoint.readBytes())
        shadowOf(game.activity).receiveResult(request.intent, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        game.controller.resume()
        idle()
        return checkpoint
    }

    private fun copy(game: Running, entry: SaveHistoryEntry) = File(SaveHistoryStore.historyDirectory(TestInput.app, game.id), entry.stateFile)

    // ---- images made by the tests (headers as the cartridges declare them; the rest a pattern)

    private fun pattern(size: Int) = ByteArray(size) { (it * 7 + it / 256).toByte() }

    fun nes(seed: Int = 0): ByteArray = byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 1, 1) + ByteArray(10) + pattern(16384 + 8192).also { it[0] = seed.toByte() }

    fun snes(): ByteArray = pattern(0x8000).also { rom ->
        val h = 0x7FC0
        "FC TEST CARTRIDGE    ".toByteArray().copyInto(rom, h)
        rom[h + 0x15] = 0x20; rom[h + 0x16] = 0; rom[h + 0x17] = 8; rom[h + 0x18] = 0; rom[h + 0x19] = 1
        rom[h + 0x1C] = 0xFF.toByte(); rom[h + 0x1D] = 0xFF.toByte(); rom[h + 0x1E] = 0; rom[h + 0x1F] = 0
    }

    fun gameBoy(cgb: Int): ByteArray = pattern(32768).also { rom ->
        for (i in 0x134..0x14F) rom[i] = 0
        rom[0x143] = cgb.toByte()
        var x = 0
        for (i in 0x134..0x14C) x = x - rom[i] - 1
        rom[0x14D] = x.toByte()
    }

    fun gba(): ByteArray = pattern(65536).also { rom ->
        rom[0xB2] = 0x96.toByte()
        var x = 0
        for (i in 0xA0..0xBC) x -= rom[i]
        rom[0xBD] = (x - 0x19).toByte()
    }

    fun megaDrive(tag: String = "SEGA MEGA DRIVE "): ByteArray = pattern(0x20000).also { rom ->
        tag.toByteArray().copyInto(rom, 0x100)
        "U               ".toByteArray().copyInto(rom, 0x1F0)
    }

    fun sega8(regionCode: Int): ByteArray = pattern(32768).also { rom ->
        "TMR SEGA".toByteArray().copyInto(rom, 0x7FF0)
        rom[0x7FFF] = (regionCode shl 4).toByte()
    }

    fun pcEngine(): ByteArray = pattern(0x40000).also { it[0x1FFE] = 0x00; it[0x1FFF] = 0xE0.toByte() }

    fun wonderSwan(): ByteArray = pattern(0x10000).also { it[0x10000 - 9] = 0; it[0x10000 - 5] = 0 }

    fun atari2600(): ByteArray = pattern(4096)

    fun neoGeoPocket(): ByteArray = pattern(512 * 1024).also { "COPYRIGHT BY SNK CORPORATION".toByteArray().copyInto(it) }

    fun atari5200(): ByteArray = pattern(8192)

    fun atari7800(): ByteArray = pattern(128 + 16384).also { rom ->
        rom.fill(0, 0, 128)
        rom[0] = 3
        "ATARI7800".toByteArray().copyInto(rom, 1)
        rom[55] = 1; rom[56] = 1
    }

    fun nintendo64(): ByteArray = pattern(0x100000).also { rom ->
        byteArrayOf(0x80.toByte(), 0x37, 0x12, 0x40).copyInto(rom)
        rom[0x3E] = 'E'.code.toByte()
    }

    /** A portable library folder holding one Nintendo 64 game with its hardware declaration. */
    fun nintendo64Library(root: File): File {
        val rom = nintendo64()
        val sha = GameLibrary.sha256(rom)
        File(root, "games").mkdirs()
        File(root, "games/drill.z64").writeBytes(rom)
        File(root, "games/drill.json").writeText("""{"schemaVersion":2,"id":"drill64","title":"Drill 64","system":"nintendo64",
            "rom":{"path":"drill.z64","bytes":${rom.size},"sha256":"$sha"},
            "hardware":{"schemaVersion":1,"model":"nintendo-64","region":"usa",
                "cartridge":{"board":"n64-cartridge","features":[]},"firmware":[],
                "inputs":[{"port":0,"kind":"n64-controller"}],
                "persistence":[{"kind":"n64-eeprom-4k","slot":0,"bytes":512}],"referenceTraces":[],
                "nintendo64":{"cic":"nus-6102","rdramBytes":8388608,"accessories":[]}}}""")
        File(root, "library.json").writeText("""{"schemaVersion":1,"name":"Drill Library",
            "games":[{"id":"drill64","manifest":"games/drill.json","updatedAt":"2024-01-01T00:00:00Z"}]}""")
        return root
    }

    fun fds(): ByteArray = ByteArray(65500).also { side ->
        side[0] = 1
        "*NINTENDO-HVC*".toByteArray().copyInto(side, 1)
    }
}
