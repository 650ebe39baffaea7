package com.lorbelio.fcemulator.android

import android.app.Activity
import android.view.KeyEvent
import com.lorbelio.fcemulator.android.RommTestSupport.pick
import com.lorbelio.fcemulator.android.RommTestSupport.shows
import com.lorbelio.fcemulator.android.RommTestSupport.tap
import com.lorbelio.fcemulator.stubs.RommServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * RomM cloud saves of a prepared game: the upload after an in-game save, the cloud-save screen
 * (refresh, restore, upload), and what happens when another device changed the save meanwhile.
 */
@RunWith(RobolectricTestRunner::class)
class RommCloudSaveTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stage: RommStage
    private val rom = RommTestSupport.nes(11, battery = true)
    private val sha = RommTestSupport.sha256(rom)
    private val slot = "fc1:nes:$sha:nes-battery:0"
    private lateinit var main: MainActivity
    private lateinit var game: Game
    private lateinit var cloud: Activity

    @Before fun start() {
        stage = RommStage(folder.root)
        stage.rom("nes/Kappa.nes", rom)
        RommTestSupport.addServer(stage)
        main = RommTestSupport.library()
        val started = RommTestSupport.launch(main, "Kappa")
        game = GameLibrary.find(main, started.getStringExtra("game-id")!!)!!
        // The user turns on the upload after saving for this game on its cloud-save screen.
        openCloud()
        tap(cloud, "Upload automatically after saving (off by default)")
        pick("Confirm")
        shows(cloud, "Sync preference updated for this game.")
        playAndSave(started)
    }

    @After fun stop() = stage.close()

    /** Opens the game's cloud-save screen from its menu in the library. */
    private fun openCloud() {
        RommTestSupport.menu(main, "Kappa", "Cloud Saves")
        cloud = Robolectric.buildActivity(RommCloudSaveActivity::class.java, RommTestSupport.started(main)).setup().get()
        shows(cloud, "Local and cloud versions checked.")
    }

    /** Starts the game screen, waits for its frames, saves from the pause menu (Back, then A) and leaves. */
    private fun playAndSave(intent: android.content.Intent) {
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup()
        TestInput.until { RommTestSupport.views(player.get().window.decorView).any { view ->
            view.javaClass.methods.any { it.name == "historyThumbnailPng" } && view.javaClass.getMethod("historyThumbnailPng").invoke(view) != null } }
        val saved = RommTestSupport.toastAfter("saved") {
            TestInput.press(player.get(), KeyEvent.KEYCODE_BACK)
            TestInput.press(player.get(), KeyEvent.KEYCODE_BUTTON_A)
        }
        assertEquals("Game saved", saved)
        player.pause().stop().destroy()
        RommTestSupport.automaticUploadsDone()
    }

    private fun serverSaves() = stage.list("saves?rom_id=${RommTestSupport.romID(game)}")

    private fun battery() = PortablePersistenceStore(main).file(PortablePersistenceStore.Key("nes", sha, "nes-battery", 0))

    private fun queued() = File(main.filesDir, "romm-cloud").walk().filter { it.parentFile?.name == "queue" && it.isFile }.count()

    @Test fun uploadsInGameSaveThenRestoresNewerCloudVersion() {
        val uploaded = serverSaves()
        assertEquals(1, uploaded.length())
        assertEquals("fc-nes-media-v1", uploaded.getJSONObject(0).getString("emulator"))
        assertEquals(0, queued())
        val newer = restoreNewerCloudVersion()
        assertArrayEquals(newer, battery().readBytes())
    }

    /** Another device of the same account saves newer progress; the user restores it here. */
    private fun restoreNewerCloudVersion(): ByteArray {
        val newer = ByteArray(8192) { (it % 7 + 1).toByte() }
        stage.uploadSave(RommTestSupport.romID(game), "fc-nes-media-v1", slot, newer)
        tap(cloud, "Refresh server versions")
        shows(cloud, "Choose cloud version (2)")
        tap(cloud, "Choose cloud version (2)")
        pick(RommTestSupport.firstItem())
        pick("Preserve current progress and restore")
        shows(cloud, "View preserved local recovery versions (1)")
        return newer
    }

    @Test fun deletesAPreservedLocalRecoveryVersion() {
        val restored = restoreNewerCloudVersion()
        tap(cloud, "Delete preserved local version")
        pick(RommTestSupport.firstItem())
        pick("Delete copy")
        shows(cloud, "View preserved local recovery versions (0)")
        assertArrayEquals(restored, battery().readBytes())
    }

    @Test fun launchBringsInNewerCloudProgressBeforeTheGameStarts() {
        val newer = ByteArray(8192) { (it % 5 + 2).toByte() }
        stage.uploadSave(RommTestSupport.romID(game), "fc-nes-media-v1", slot, newer)
        RommTestSupport.launch(main, "Kappa")
        assertArrayEquals(newer, battery().readBytes())
    }

    @Test fun serverChangeStopsTheUploadAndKeepsItQueuedUntilSent() {
        // Another device uploads different progress while this one plays (the launch has already
        // brought the cloud saves in); this device's next in-game save conflicts.
        val intent = RommTestSupport.launch(main, "Kappa")
        stage.uploadSave(RommTestSupport.romID(game), "fc-nes-media-v1", slot, ByteArray(8192) { 3 })
        playAndSave(intent)
        assertEquals(2, serverSaves().length())
        assertEquals(1, queued())
        // On the cloud-save screen the user keeps the server's copy locally and uploads this one.
        openCloud()
        tap(cloud, "Upload local version")
        RommTestSupport.dialog("Different progress in the cloud")
        pick("Preserve cloud version and upload local")
        TestInput.until { serverSaves().length() == 3 }
        shows(cloud, "View preserved local recovery versions (1)")
        assertEquals(0, queued())
        assertArrayEquals(battery().readBytes(), stage.bytes("saves/" + serverSaves().getJSONObject(2).getLong("id") + "/content"))
    }

    @Test fun tokenWithoutSaveWritesStillStartsTheGameWithLocalProgress() {
        // The user signs the server in again, on its connection page, with a token that may not write saves.
        stage.server.setScopes(RommServer.DEFAULT_SCOPES - "saves.write")
        val source = ServerConfig.loadAll(main).single()
        val page = Robolectric.buildActivity(ServerConnectionActivity::class.java, ServerConnectionActivity.intent(main, source)).setup().get()
        tap(page, "Check address")
        TestInput.until { page.coordinator.step == ServerConnectionCoordinator.Step.LOGIN || page.issue != null }
        tap(page, "server-connection-field-Token")
        RommTestSupport.type(stage.server.issueToken())
        tap(page, "Verify account and directory")
        TestInput.until { page.coordinator.step == ServerConnectionCoordinator.Step.READY || page.issue != null }
        RommTestSupport.commit(page)
        val started = RommTestSupport.play(main, "Kappa")
        assertEquals("Save read/write permissions are not confirmed; using local progress.", RommTestSupport.toast())
        assertNotNull("the game did not start", started)
    }
}
