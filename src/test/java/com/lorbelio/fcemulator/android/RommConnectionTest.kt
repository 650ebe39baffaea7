/*
 * Exercises adding a RomM source against a stub server staged in a temporary folder, then what the
 * library and Settings do with that source. start stages two NES ROMs before each test and stop
 * closes the stage. Tests add files to the stage either before connecting, or afterwards to check
 * syncing. RommTestSupport helpers connect, open the library, pick dialog items and wait for
 * toasts, while header drives the library's header row with D-pad presses. Results from Settings
 * are handed back to MainActivity by hand through Robolectric shadows.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.KeyEvent
import com.lorbelio.fcemulator.android.RommTestSupport.nes
import com.lorbelio.fcemulator.android.RommTestSupport.pick
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Adding a RomM server (token, pairing code), its catalogue and covers, and the source's commands in Settings. */
@RunWith(RobolectricTestRunner::class)
class RommConnectionTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stage: RommStage

    @Before fun start() {
        // Each test gets a fresh stage rooted in its own temporary folder, so servers, ROMs and
        // files do not carry over between tests.
        stage = RommStage(folder.root)
        stage.rom("nes/Alpha.nes", nes(1))
        stage.rom("nes/Beta.nes", nes(2))
    }

    @After fun stop() = stage.close()

    @Test fun addsServerWithTokenAndShowsItsCatalogueWithCovers() {
        // The cover must be in the stage's data before addServer so the server can serve it for
        // Alpha; Beta gets no cover.
        File(stage.data, "COVERS/nes").mkdirs()
        File(stage.data, "COVERS/nes/Alpha.png").writeBytes(RommTestSupport.png(4))
        val source = RommTestSupport.addServer(stage)
        assertTrue(source.isRomm())
        val main = RommTestSupport.library()
        assertTrue(RommTestSupport.game(main, "Beta").isRomm)
        RommTestSupport.game(main, "Alpha")
        // Drawing the shelf asks for the covers; Alpha's comes from the server.
        val shelf = main.libraryView!!
        // Laying out and drawing at a fixed size is what makes the shelf request its covers;
        // without a draw no download starts.
        shelf.layout(0, 0, 1280, 720)
        shelf.draw(Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)))
        val covers = File(TestInput.app.cacheDir, "remote-library/romm/${source.id}/covers")
        // Covers arrive in the background, so the test polls the cache folder until a ".image"
        // file appears, then requires exactly one and compares its bytes.
        TestInput.until { covers.listFiles().orEmpty().any { it.name.endsWith(".image") } }
        assertArrayEquals(RommTestSupport.png(4), covers.listFiles()!!.single { it.name.endsWith(".image") }.readBytes())
    }

    @Test fun addsServerByPairingCodeThatCannotBeUsedAgain() {
        val code = stage.server.issuePairingCode()
        val source = RommTestSupport.commit(RommTestSupport.connect(stage, code = code))
        assertTrue(source.isRomm())
        // Reusing the same pairing code must fail with the expired-code message, and the stored
        // source list must still hold only the first source.
        val again = RommTestSupport.connect(stage, code = code)
        assertEquals(RommPairing.PairingException(RommPairing.Failure.EXPIRED_CODE).message, again.issue)
        assertEquals(1, ServerConfig.loadAll(TestInput.app).size)
    }

    @Test fun testsConnectionAndSyncsNewGamesFromSettings() {
        val source = RommTestSupport.addServer(stage)
        val tested = RommTestSupport.toastAfter("succeeded") { RommTestSupport.sourceAction(source, "Test Connection") }
        assertTrue(tested, tested.contains("connection and authentication succeeded · player · 5.4.1"))
        // Gamma is added after the source exists, so it only shows up in the library if Sync
        // Catalog fetched it.
        stage.rom("nes/Gamma.nes", nes(3))
        RommTestSupport.toastAfter("Synced") { RommTestSupport.sourceAction(source, "Sync Catalog") }
        RommTestSupport.game(RommTestSupport.library(), "Gamma")
    }

    @Test fun importsFirmwareFromTheServer() {
        val firmware = ByteArray(8192) { (it % 251).toByte() }
        // The firmware sits under an snes path on the server, but SNESNamedFirmwareStore is
        // checked by the file name alone.
        stage.firmware("snes/dsp1.rom", firmware)
        val source = RommTestSupport.addServer(stage)
        RommTestSupport.sourceAction(source, "Import BIOS / Firmware")
        val imported = RommTestSupport.toastAfter("Firmware") { pick("dsp1.rom") }
        assertEquals("Firmware validated and imported: dsp1.rom", imported)
        assertArrayEquals(firmware, SNESNamedFirmwareStore.file(TestInput.app, "dsp1.rom").readBytes())
    }

    /** Moves the library's focus up to its header and onto the pill labelled [label], then presses A. */
    private fun header(main: MainActivity, label: String) {
        val view = main.libraryView!!
        // Up to four presses, each made only while focus is not yet on the header, so focus that
        // is already there stays put.
        repeat(4) { if (view.zone != LibraryView.ZONE_HEADER) TestInput.press(main, KeyEvent.KEYCODE_DPAD_UP) }
        // One left press per header action brings the index to the first pill from any starting
        // position, so the right presses that follow count from zero.
        repeat(view.headerActionCount()) { TestInput.press(main, KeyEvent.KEYCODE_DPAD_LEFT) }
        repeat(view.headerActionLabels().indexOf(label)) { TestInput.press(main, KeyEvent.KEYCODE_DPAD_RIGHT) }
        // If the label is missing, indexOf gives -1, repeat does nothing, and this assertion fails
        // against the first pill's label.
        assertEquals(label, view.headerActionLabels()[view.headerIndex])
        TestInput.press(main, KeyEvent.KEYCODE_BUTTON_A)
    }

    @Test fun libraryRefreshSyncsNewServerGames() {
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        RommTestSupport.game(main, "Alpha")
        stage.rom("nes/Gamma.nes", nes(3))
        header(main, "Refresh")
        RommTestSupport.game(main, "Gamma")
    }

    /** Downloads that fail while a shelf is kept offline stay unfinished; Settings resumes them for the account. */
    @Test fun resumingOfflineWorkFinishesWhatFailed() {
        val source = RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        RommTestSupport.game(main, "Beta")
        // With damaged transfers turned on, the offline downloads started next fail and leave both
        // games unfinished.
        stage.server.setDamagedTransfers(true)
        RommTestSupport.menu(main, "Alpha", "Keep This Shelf Offline")
        pick("Start")
        RommTestSupport.dialog("2 games did not finish")
        pick("Close")
        stage.server.setDamagedTransfers(false)
        header(main, "Settings")
        val request = RommTestSupport.startedForResult(main)
        val settings = RommTestSupport.sourceAction(source, "Resume Offline Work")
        // Robolectric does not deliver the Settings result by itself, so it is passed to
        // MainActivity here, and MainActivity then offers the unfinished downloads.
        shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        RommTestSupport.dialog("Download 2 games to play offline")
        pick("Start")
        val registry = LibraryGatewayRegistry(main)
        // Pinning happens after the dialog closes, so the test waits until the registry marks both
        // games as kept offline.
        TestInput.until { listOf("Alpha", "Beta").all { registry.pinned(RommTestSupport.game(main, it)) } }
    }

    @Test fun resumingOfflineWorkWithNothingUnfinishedSaysSo() {
        val source = RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        header(main, "Settings")
        val request = RommTestSupport.startedForResult(main)
        val settings = RommTestSupport.sourceAction(source, "Resume Offline Work")
        // With nothing unfinished, Settings finishes at once, and the message appears only when
        // MainActivity receives its result.
        assertTrue(settings.isFinishing)
        val shown = RommTestSupport.toastAfter("unfinished") {
            shadowOf(main).receiveResult(request.intent, shadowOf(settings).resultCode, shadowOf(settings).resultIntent)
        }
        assertEquals("No unfinished work for this account", shown)
    }
}
