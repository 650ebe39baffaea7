package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.CartridgeTestSupport.ATARI
import com.lorbelio.fcemulator.android.CartridgeTestSupport.STANDARD
import com.lorbelio.fcemulator.android.CartridgeTestSupport.launch
import com.lorbelio.fcemulator.android.CartridgeTestSupport.play
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import com.lorbelio.fcemulator.stubs.PortableLibraryServer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Every cartridge system that starts without a BIOS: imported, started from the library, played,
 * saved, loaded back through Save History and left with Save and Exit. FDS, 32X, Atari 5200/7800
 * and Neo Geo Pocket need verified BIOS dumps a test cannot make; CartridgeRulesTest covers them.
 */
@RunWith(RobolectricTestRunner::class)
class CartridgeSystemsTest {
    @get:Rule val folder = TemporaryFolder()

    @Test fun nes() = play("Drill.nes", CartridgeTestSupport.nes())
    @Test fun superNes() = play("Drill.sfc", CartridgeTestSupport.snes())
    @Test fun gameBoy() = play("Drill.gb", CartridgeTestSupport.gameBoy(0))
    @Test fun gameBoyColor() = play("Drill.gbc", CartridgeTestSupport.gameBoy(0xC0))
    @Test fun gameBoyAdvance() = play("Drill.gba", CartridgeTestSupport.gba())
    @Test fun megaDrive() = play("Drill.md", CartridgeTestSupport.megaDrive())
    @Test fun masterSystem() = play("Drill.sms", CartridgeTestSupport.sega8(4))
    @Test fun gameGear() = play("Drill.gg", CartridgeTestSupport.sega8(6))
    @Test fun pcEngine() = play("Drill.pce", CartridgeTestSupport.pcEngine())
    @Test fun wonderSwan() = play("Drill.ws", CartridgeTestSupport.wonderSwan())
    @Test fun atari2600() = play("Drill.a26", CartridgeTestSupport.atari2600(), ATARI)

    /** Nintendo 64 games come only from a library server, which declares their hardware. */
    @Test fun nintendo64() {
        AndroidKeyStoreProvider.install()
        PortableLibraryServer(CartridgeTestSupport.nintendo64Library(folder.newFolder()), 0).use { server ->
            ServerConfig.save(TestInput.app, null, "Drill Library", server.rootUrl, ServerConfig.AUTH_NONE, null, null)
            play(launch { it.isNintendo64 }, STANDARD)
            TestInput.awaitSaveSync()
        }
    }
}
