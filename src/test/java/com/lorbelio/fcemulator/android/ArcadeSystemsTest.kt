package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import com.lorbelio.fcemulator.android.TestInput.app
import com.lorbelio.fcemulator.android.TestInput.until
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.GregorianCalendar

/** Arcade, Neo Geo and PGM games started from the library. */
@RunWith(RobolectricTestRunner::class)
class ArcadeSystemsTest {
    @get:Rule val folder = TemporaryFolder()
    private val support by lazy { DiscTestSupport(folder) }

    @After fun end() = support.close()

    /** One START press puts a coin in and then starts; the board's backup RAM is kept and Load restores the save. */
    @Test
    fun neoGeoTakesACoinAndStartsFromOneStartPress() {
        NeoGeoBiosStore.install(app, support.zipBytes("sfix.sfix", "000-lo.lo", "sm1.sm1", "sp-s2.sp1"))
        val id = support.import(support.file("mslug.zip", support.zipBytes("201-p1.p1", "201-s1.s1", "201-c1.c1", "201-m1.m1")))
        val controller = support.start(ArcadeActivity::class.java, support.launchFromLibrary(id))
        val arcade = controller.get()
        support.awaitView(arcade, ArcadeView::class.java)
        TestInput.press(arcade, KeyEvent.KEYCODE_BUTTON_START)
        // Leaving the game keeps its media; after the coin, the last input the board saw is START (1 << 10).
        val ram = PortablePersistenceStore.arcadeKey("neoGeo", id.removePrefix("local-"), 3)
        until {
            Thread.sleep(200)
            controller.pause().resume()
            support.lastInput(PortablePersistenceStore(app).read(ram, PortablePersistenceStore.arcadeExpectedBytes(3))) == 1 shl 10
        }

        support.menu(arcade, 0)
        support.loadNewestFromHistory(arcade)
        assertEquals(AppLanguage.text(app, "街机存档已加载", "Arcade save loaded"), support.toast())
    }

    /** The launcher hands PGM the local date as BCD; the game runs on the installed pgm.zip, shows a key press and saves through its own menu. */
    @Test
    fun pgmRunsOnItsBiosWithTheCalendar() {
        PGMBiosStore.install(app, support.zipBytes("pgm_t01s.rom", "pgm_m01s.rom", "pgm_p01s.u20"))
        val id = support.import(support.file("orlegend.zip", support.zipBytes("pgm_p0103.u2", "pgm_t0100.u8")))
        val now = GregorianCalendar()
        val intent = support.launchFromLibrary(id)!!
        val day = now[Calendar.DAY_OF_MONTH]
        val date = intArrayOf(day, now[Calendar.MONTH] + 1, now[Calendar.YEAR] % 100, now[Calendar.DAY_OF_WEEK], day % 7 + 1)
        assertArrayEquals(date.map { (it / 10 shl 4 or it % 10).toByte() }.toByteArray(),
            intent.getByteArrayExtra(PGMActivity.EXTRA_CALENDAR)!!.copyOfRange(3, 8))
        val pgm = support.start(PGMActivity::class.java, intent).get()
        val status = (pgm.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0)
        until { status.visibility == View.GONE }
        // The stand-in board draws held inputs as white cells along the bottom rows of each frame.
        val view = RommTestSupport.views(pgm.window.decorView).filterIsInstance<PGMView>().single()
        val frame = PGMView::class.java.getDeclaredField("pending").apply { isAccessible = true }.get(view) as IntArray
        support.hold(pgm, KeyEvent.KEYCODE_BUTTON_A) { (196 * 448 until frame.size).any { frame[it] == -1 } }

        support.menu(pgm, 0)
        assertEquals(SaveHistoryEntry.Kind.MANUAL, SaveHistoryStore.list(app, id).single().kind)
        support.loadNewestFromHistory(pgm)
        assertEquals(AppLanguage.text(app, "PGM 存档已加载", "PGM save loaded"), support.toast())
    }

    /** A library board that no driver runs is not started; the launcher shows the library's reason. */
    @Test
    fun unsupportedBoardShowsWhyItDoesNotStart() {
        val rom = support.file("boardx.zip", support.zipBytes("bx-1.bin"))
        support.portableLibrary("boardx", rom, "\"schemaVersion\":1,\"system\":\"arcade\"", ",\"driver\":\"boardx\"").use { server ->
            support.addServer(server.rootUrl)
            assertNull(support.launchFromLibrary { it.isArcade })
            assertEquals("ROM 芯片尚未匹配 MAME 驱动；请在资料库重新扫描", support.toast())
        }
    }
}
