package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import com.lorbelio.fcemulator.android.TestInput.app
import com.lorbelio.fcemulator.android.TestInput.until
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Disc systems started from the library and played through their own screens. */
@RunWith(RobolectricTestRunner::class)
class DiscSystemsTest {
    @get:Rule val folder = TemporaryFolder()
    private val support by lazy { DiscTestSupport(folder) }

    @After fun end() = support.close()

    private fun inserted(disc: Int) = AppLanguage.text(app, "已放入第 {0} 张光盘；游戏不会自动重启或跳转剧情",
        "Disc {0} inserted. This does not restart the game or skip its story", disc)

    /** Two discs in one package: the memory card is kept, the disc row swaps, and Load goes back to the disc that was saved. */
    @Test
    fun playStationSwapsDiscsAndKeepsItsMemoryCard() {
        val id = support.import(support.discPackage("Quest.fcps1", discs = 2))
        Ps1BiosStore.install(app, support.bios(Ps1BiosStore.BIOS_BYTES, Ps1BiosStore.IDENTITIES, "usa"))
        val ps = support.start(PlayStationActivity::class.java, support.launchFromLibrary(id)).get()
        support.awaitView(ps, PlayStationView::class.java)
        val card = PlayStationSaveSyncCodec.cardKey(GameLibrary.find(app, id)!!, id.removePrefix("local-"), 0)
        support.hold(ps, KeyEvent.KEYCODE_BUTTON_R1) { PortablePersistenceStore(app).read(card, 131072L) != null }

        support.menu(ps, 0)
        assertEquals(SaveHistoryEntry.Kind.MANUAL, SaveHistoryStore.list(app, id).single().kind)
        support.menu(ps, 4)
        until { support.toast() == inserted(2) }
        support.loadNewestFromHistory(ps)
        assertEquals(support.loaded("PlayStation"), support.toast())
        // Back on the saved first disc, the row swaps to the second again.
        support.menu(ps, 4)
        until { support.toast() == inserted(2) }
    }

    /** The backup RAM the game writes is kept on its own beside the checkpoint, and Load restores the checkpoint. */
    @Test
    fun megaCDKeepsBackupRam() {
        val id = support.import(support.discPackage("Space.fcmcd"))
        MegaCDBiosStore.install(app, support.bios(MegaCDBiosStore.BIOS_BYTES, MegaCDBiosStore.IDENTITIES, "usa"))
        val mcd = support.start(MegaCDActivity::class.java, support.launchFromLibrary(id)).get()
        support.awaitView(mcd, MegaDriveView::class.java)
        val ram = MegaCDSaveSyncCodec.backupRamKey(id.removePrefix("local-"))
        support.playAndSave(mcd, KeyEvent.KEYCODE_BUTTON_A) { support.lastInput(PortablePersistenceStore(app).read(ram, 8192L)) != null }

        support.loadNewestFromHistory(mcd)
        assertEquals(AppLanguage.text(app, "Mega CD 存档已加载", "Mega CD save loaded"), support.toast())
    }

    /** A CD game boots from the installed System Card; its backup RAM is saved with it. */
    @Test
    fun pcEngineCDBootsFromTheSystemCard() {
        val id = support.import(support.discPackage("Legend.fcpcecd"))
        val card = PCESystemCardStore.install(app,
            support.bios(PCESystemCardStore.CARD_BYTES, PCESystemCardStore.IDENTITIES, "japan|Test Super System Card|1"))
        val pce = support.start(PCEActivity::class.java, support.launchFromLibrary(id)).get()
        support.awaitView(pce, PCEView::class.java)
        val ram = PCESaveSyncCodec.backupRAMKey(PCEHardware.disc(card), id.removePrefix("local-"))
        support.playAndSave(pce, KeyEvent.KEYCODE_BUTTON_R1) { support.lastInput(PortablePersistenceStore(app).read(ram, 2048L)) != null }
        assertNotNull(SaveHistoryStore.list(app, id).firstOrNull())

        support.loadNewestFromHistory(pce)
        assertEquals(support.loaded(PCEHardware.disc(card).consoleName()), support.toast())
    }

    /** A two-disc Saturn game from a portable library, on the installed BIOS: controller and disc rows, save and Load. */
    @Test
    fun saturnPlaysWithItsBiosControllerAndDiscRows() {
        SaturnBiosStore.install(app, support.bios(SaturnBiosStore.BIOS_BYTES, SaturnBiosStore.IDENTITIES, "overseas"))
        val disc = support.discPackage("Star.fcsat", discs = 2)
        support.portableLibrary("star", disc, SATURN).use { server ->
            support.addServer(server.rootUrl)
            val sat = support.start(SaturnActivity::class.java, support.launchFromLibrary { it.isSaturn }).get()
            support.awaitView(sat, SaturnView::class.java)
            // The controller row sits below the disc row; it switches both ports and stays open.
            support.menu(sat, SaturnView.controllerIndex(true))
            assertEquals(SaturnGamepad.Controller.PAD_3D, SaturnGamepad.Controller.stored(app, GameLibrary.contentSHA256(disc)))
            TestInput.press(sat, KeyEvent.KEYCODE_BACK)
            support.menu(sat, 4)
            until { support.toast() == inserted(2) }

            support.menu(sat, 0)
            support.loadNewestFromHistory(sat)
            assertEquals(support.loaded("Sega Saturn"), support.toast())
            support.close()
        }
    }

    private companion object {
        const val SATURN = """"schemaVersion":2,"system":"saturn","hardware":{"schemaVersion":1,"model":"sega-saturn",
            "region":"usa","saturn":{"areaCode":4,"bios":"overseas","cart":"none"},
            "cartridge":{"board":"saturn-cd-disc","features":[]},"firmware":[],
            "inputs":[{"port":0,"kind":"saturn-pad"},{"port":1,"kind":"saturn-pad"}],
            "persistence":[{"kind":"saturn-backup-ram","slot":0,"bytes":32768}],"referenceTraces":[]}"""
    }
}
