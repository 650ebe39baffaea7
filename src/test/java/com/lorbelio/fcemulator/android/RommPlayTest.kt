package com.lorbelio.fcemulator.android

import android.app.Activity
import com.lorbelio.fcemulator.android.RommTestSupport.launch
import com.lorbelio.fcemulator.android.RommTestSupport.nes
import com.lorbelio.fcemulator.android.RommTestSupport.pick
import com.lorbelio.fcemulator.android.RommTestSupport.tap
import org.junit.After
import org.junit.Assert.assertArrayEquals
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
import java.io.File

/** Preparing and launching RomM games from the library: download, checks, archives and the user's choices. */
@RunWith(RobolectricTestRunner::class)
class RommPlayTest {
    /**
     * The rule gives each test a fresh root folder, which start passes to the stage, so ROMs and
     * server state never carry over between tests.
     */
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stage: RommStage

    @Before fun start() { stage = RommStage(folder.root) }

    @After fun stop() = stage.close()

    /** The ROM the started game screen runs. */
    private fun content(main: MainActivity, started: android.content.Intent, screen: Class<*> = PlayerActivity::class.java): ByteArray {
        // Fails early if the library opened a different screen than the one the ROM type needs,
        // before any file is read.
        assertEquals(screen.name, started.component!!.className)
        // Follows the started intent's game-id extra back to the library record and reads its
        // localFile, so the result is the prepared copy on disk rather than the server's file.
        return File(GameLibrary.find(main, started.getStringExtra("game-id")!!)!!.localFile!!).readBytes()
    }

    /** Types [password] into the password screen and submits it. */
    private fun submit(screen: Activity, password: String) {
        // The password screen is expected to hold exactly one text entry; single() fails the test
        // if there are none or several.
        RommTestSupport.views(screen.window.decorView).filterIsInstance<android.widget.EditText>().single().setText(password)
        tap(screen, "Prepare only this entry with this password")
    }

    @Test fun preparesAndLaunchesSingleFileGame() {
        val rom = nes(3)
        stage.rom("nes/Gamma.nes", rom)
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        assertArrayEquals(rom, content(main, launch(main, "Gamma")))
    }

    @Test fun refusesDownloadWhoseChecksumDiffers() {
        stage.rom("nes/Delta.nes", nes(4))
        RommTestSupport.addServer(stage)
        // From here on the server damages every transfer, so the downloaded bytes no longer match
        // the hash in the catalogue.
        stage.server.setDamagedTransfers(true)
        val main = RommTestSupport.library()
        // A null intent means no game screen started; play returned because a message appeared
        // instead.
        assertNull(RommTestSupport.play(main, "Delta"))
        assertEquals("RomM 文件 SHA-1 校验失败", RommTestSupport.toast())
        // The failed download must not leave the entry marked as prepared.
        assertFalse(RommTestSupport.game(main, "Delta").rommPrepared)
    }

    @Test fun launchesCartridgeFromZipArchive() {
        // A Game Boy cartridge image: a blank header with its header checksum.
        val rom = ByteArray(32768) { (it * 7 + it / 256).toByte() }.also { rom ->
            for (i in 0x134..0x14F) rom[i] = 0
            // Bytes 0x134..0x14C were just zeroed, so the fold subtracts 1 for each of those 25
            // bytes and stores -25 as a byte (0xE7).
            rom[0x14D] = (0x134..0x14C).fold(0) { x, i -> x - rom[i] - 1 }.toByte()
        }
        stage.rom("gb/Zeta.zip", RommTestSupport.zip("Zeta.gb" to rom))
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        assertArrayEquals(rom, content(main, launch(main, "Zeta"), GameBoyActivity::class.java))
    }

    @Test fun asksWhichFileOfMultiFileEntryToRun() {
        val japan = nes(6)
        stage.rom("nes/Pack/Pack (Japan).nes", japan)
        stage.rom("nes/Pack/Pack (USA).nes", nes(7))
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        // Two files in one entry open a choice dialog instead of a game screen, so play returns
        // null here.
        assertNull(RommTestSupport.play(main, "Pack"))
        pick("Pack (Japan).nes")
        assertArrayEquals(japan, content(main, RommTestSupport.started(main)))
    }

    @Test fun preparesPasswordArchiveThroughPasswordScreen() {
        val rom = nes(8)
        stage.rom("nes/Eta.zip", RommTestSupport.encryptedZip("Eta.nes", rom, "open sesame"))
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        RommTestSupport.menu(main, "Eta", "Archive Password")
        // The password screen is not really opened by Robolectric, so it is built below from the
        // recorded intent.
        val request = RommTestSupport.startedForResult(main)
        val screen = Robolectric.buildActivity(RommArchivePasswordActivity::class.java, request.intent).setup().get()
        // A wrong password must leave the screen open with an error, so the same screen can take
        // the right password next.
        submit(screen, "wrong")
        RommTestSupport.shows(screen, "Incorrect password or damaged encrypted data.")
        submit(screen, "open sesame")
        RommTestSupport.await("the prepared entry") { screen.isFinishing }
        val notice = RommTestSupport.toastAfter {
            // Passing the finished screen's result code and data to the library is what makes the
            // library show the notice.
            shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        }
        assertEquals("Content prepared; select the game to start", notice)
        assertArrayEquals(rom, content(main, launch(main, "Eta")))
    }

    @Test fun preparesChosenVolumesThroughVolumeScreen() {
        val rom = nes(9)
        val archive = RommTestSupport.zip("Theta.nes" to rom)
        // The ZIP is cut into two volumes: the first gets size / 2 bytes and the second the rest,
        // so for an odd size the second volume is one byte longer.
        stage.rom("nes/Theta/Theta.zip.001", archive.copyOfRange(0, archive.size / 2))
        val second = stage.rom("nes/Theta/Theta.zip.002", archive.copyOfRange(archive.size / 2, archive.size))
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        RommTestSupport.menu(main, "Theta", "Choose Volumes")
        val request = RommTestSupport.startedForResult(main)
        val screen: Activity = Robolectric.buildActivity(RommVolumeSelectionActivity::class.java, request.intent).setup().get()
        // The first number counts the chosen files, and it starts at zero.
        RommTestSupport.shows(screen, "0/64")
        tap(screen, "Choose Files in This Entry")
        pick("□ Theta.zip.001 · ${archive.size / 2} B")
        pick("□ Theta.zip.002 · ${archive.size - archive.size / 2} B")
        pick("Done Selecting")
        tap(screen, "Review and Confirm Volume Download")
        pick("Download 2 Selected Volumes")
        assertTrue(screen.isFinishing)
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // The download of both volumes starts the game itself, and the ROM read back is the one
        // inside the rejoined archive.
        assertArrayEquals(rom, content(main, RommTestSupport.started(main)))
        // The saved choice now names a file the entry no longer holds; the screen reopens empty and usable.
        assertTrue(second.delete())
        val reopened: Activity = Robolectric.buildActivity(RommVolumeSelectionActivity::class.java, request.intent).setup().get()
        RommTestSupport.shows(reopened, "0/64")
        tap(reopened, "Choose Files in This Entry")
        pick("□ Theta.zip.001 · ${archive.size / 2} B")
        // After one pick the counter reads 1 and the list names only the volume that still exists.
        RommTestSupport.shows(reopened, "1/64\n1. Theta.zip.001")
    }

    @Test fun keepsGameOfflineAndRemovesTheLocalCopy() {
        val rom = nes(10)
        stage.rom("nes/Iota.nes", rom)
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        RommTestSupport.menu(main, "Iota", "Keep Offline")
        pick("Start")
        // Keeping a game offline runs in the background, so the test polls until the registry
        // reports the game as pinned.
        TestInput.until { LibraryGatewayRegistry(main).pinned(RommTestSupport.game(main, "Iota")) }
        // The kept copy starts once the server is gone.
        stage.close()
        val started = launch(main, "Iota")
        assertArrayEquals(rom, content(main, started))
        val file = File(GameLibrary.find(main, started.getStringExtra("game-id")!!)!!.localFile!!)
        RommTestSupport.menu(main, "Iota", "Remove Local Copy")
        TestInput.until { !file.exists() && !RommTestSupport.game(main, "Iota").rommPrepared }
        // Removing the copy also ends keeping it offline.
        RommTestSupport.focus(main, "Iota")
        // Reopens the game's menu so its options can be checked after the copy was removed.
        TestInput.press(main, android.view.KeyEvent.KEYCODE_MENU)
        assertFalse(RommTestSupport.texts(RommTestSupport.dialog("Keep Offline").window!!.decorView).contains("Remove Local Copy"))
    }

    @Test fun keepsWholeShelfOffline() {
        stage.rom("nes/Kappa.nes", nes(11))
        stage.rom("nes/Lambda.nes", nes(12))
        RommTestSupport.addServer(stage)
        val main = RommTestSupport.library()
        // Waits until Lambda is visible in the library, so the shelf already holds both games when
        // the whole shelf is kept offline.
        RommTestSupport.game(main, "Lambda")
        RommTestSupport.menu(main, "Kappa", "Keep This Shelf Offline")
        pick("Start")
        val registry = LibraryGatewayRegistry(main)
        TestInput.until { listOf("Kappa", "Lambda").all { registry.pinned(RommTestSupport.game(main, it)) } }
    }
}
