/*
 * Checks three kinds of refusal: images the importer rejects, systems that cannot start without
 * their BIOS, and a checkpoint copied from another game. The first two compare the exact
 * user-facing text returned by CartridgeTestSupport's refusal and launchRefusal. The last plays
 * one NES game to a save, copies that save over the second game's, and resumes the second game.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.CartridgeTestSupport.STANDARD
import com.lorbelio.fcemulator.android.CartridgeTestSupport.awaitFrames
import com.lorbelio.fcemulator.android.CartridgeTestSupport.choose
import com.lorbelio.fcemulator.android.CartridgeTestSupport.import
import com.lorbelio.fcemulator.android.CartridgeTestSupport.launch
import com.lorbelio.fcemulator.android.CartridgeTestSupport.launchRefusal
import com.lorbelio.fcemulator.android.CartridgeTestSupport.refusal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The rules the cartridge paths rest on: refused images, missing BIOS, foreign saves. */
@RunWith(RobolectricTestRunner::class)
class CartridgeRulesTest {
    @Test fun refusedImagesShowTheImportersMessage() {
        // Dropping the 16-byte header leaves 16 KiB of PRG plus 8 KiB of CHR with no header in
        // front.
        val noHeader = CartridgeTestSupport.nes().copyOfRange(16, 16 + 16384 + 8192)
        assertEquals("Couldn't import Broken.nes: NES ROM 缺少有效的 iNES/NES 2.0 文件头。", refusal("Broken.nes", noHeader))
        // Adding one to the byte at 0x14D makes it disagree with the checksum that gameBoy()
        // computed over 0x134..0x14C.
        val badChecksum = CartridgeTestSupport.gameBoy(0).also { it[0x14D] = (it[0x14D] + 1).toByte() }
        assertEquals("Couldn't import Broken.gb: Game Boy ROM 卡带头校验和不符，不是完整的卡带镜像。", refusal("Broken.gb", badChecksum))
        // The Nintendo 64 refusal uses UnsupportedLocalSystems' own wording, because these games
        // come only from a library server.
        assertEquals("Couldn't import Drill.z64: " + UnsupportedLocalSystems.refusal("Drill.z64"),
            refusal("Drill.z64", CartridgeTestSupport.nintendo64()))
    }

    @Test fun systemsNeedingABiosDoNotStartWithoutIt() {
        // Each image imports, but pressing A on its card only shows a toast; launchRefusal asserts
        // that no game screen starts.
        assertEquals("缺少 FDS BIOS，请先导入用户自有的 disksys.rom", launchRefusal("Drill.fds", CartridgeTestSupport.fds()))
        // The 32X image is the Mega Drive image with the 32X tag written at 0x100.
        assertEquals("缺少 32X BIOS，请先同步资料库或导入", launchRefusal("Drill.32x", CartridgeTestSupport.megaDrive("SEGA 32X        ")))
        assertEquals("缺少 Atari 5200 BIOS，请先同步资料库或导入", launchRefusal("Drill.a52", CartridgeTestSupport.atari5200()))
        assertEquals("缺少 Atari 7800 BIOS，请先同步资料库或导入", launchRefusal("Drill.a78", CartridgeTestSupport.atari7800()))
        assertEquals("缺少 Neo Geo Pocket 单色 主机 BIOS，请从资料库同步。", launchRefusal("Drill.ngp", CartridgeTestSupport.neoGeoPocket()))
    }

    /** Continuing a game whose checkpoint belongs to another game starts it clean instead. */
    @Test fun aSaveFromAnotherGameIsRefused() {
        // Seeds 1 and 2 differ only in the first PRG byte, which is enough to give the two imports
        // different SHA-256 ids.
        val first = import("First.nes", CartridgeTestSupport.nes(1))
        val second = import("Second.nes", CartridgeTestSupport.nes(2))
        val played = launch { it.id == "local-" + first.contentSHA256 }
        awaitFrames(played)
        choose(played, STANDARD.saveAndExit)
        played.controller.pause().stop().destroy()
        played.library.pause().stop().destroy()
        // The first game's save now sits under the second game's id, so its contents belong to
        // another game.
        AppStorage.saveFile(TestInput.app, played.id).copyTo(AppStorage.saveFile(TestInput.app, "local-" + second.contentSHA256))
        // resume = true presses A a second time, which takes Resume from the continue prompt.
        val other = launch(resume = true) { it.id == "local-" + second.contentSHA256 }
        awaitFrames(other)
        // The second game still reaches frames; only the toast reports that the copied save failed
        // validation.
        assertEquals("The old save failed validation; started from a clean boot", ShadowToast.getTextOfLatestToast())
        other.controller.pause().stop().destroy()
        other.library.pause().stop().destroy()
    }
}
