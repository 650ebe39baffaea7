/*
 * Drives the one-use setup page that Settings serves, over HTTP from the test side, and checks
 * what each submission leaves behind in the app. Each test builds the Settings screen and asks it
 * for the page address. It then either posts the server form through seeded, which returns the
 * connection screen the post opened, or sends a multipart upload through upload and waits for the
 * toast that reports the result. Outcomes are read back from the saved sources, the library
 * titles, the roms folder and the installed PGM BIOS file.
 */
package com.lorbelio.fcemulator.android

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
import org.robolectric.RobolectricTestRunner

/** Browser-assisted setup: the one-use page Settings serves, its server form and its upload. */
@RunWith(RobolectricTestRunner::class)
class BrowserSetupTest {
    @get:Rule val folder = TemporaryFolder()

    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    /** Posts the server form for [server] with [fields] and opens the connection screen it seeds. */
    private fun seeded(server: com.lorbelio.fcemulator.stubs.PortableLibraryServer, fields: String): ServerConnectionActivity {
        val settings = Remote.settings()
        val page = Remote.browserSetup(settings)
        // The form must be served with status 200 and contain the address field before posting to
        // it means anything.
        val form = Remote.http(page)
        assertEquals(200, form.status)
        assertTrue(String(form.body).contains("name=\"address\""))
        // Only the address is URL-encoded here, so callers must pass [fields] already in
        // key=value&key=value form.
        val body = "name=Shelf&address=" + java.net.URLEncoder.encode(server.rootUrl, "UTF-8") + "&" + fields
        assertEquals(200, Remote.http(page, "POST", body.toByteArray(), "Content-Type" to "application/x-www-form-urlencoded").status)
        // The post starts a screen from Settings; that screen is returned as the connection screen
        // that the later clicks drive.
        return Remote.connection(Lib.started(settings))
    }

    @Test fun theServerFormOpensTheConnectionScreenSeededWithIt() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            val screen = seeded(server, "mode=keepRemote&authentication=none")
            // Check must verify the address before commit; commit then syncs the library's one
            // catalogue entry and saves this server as the only source.
            Remote.click(screen, "server-connection-check")
            Remote.shows(screen, "Connection verified")
            Remote.click(screen, "server-connection-commit")
            Remote.shows(screen, "Synced 1 catalogue entries.")
            assertEquals(listOf(server.rootUrl), Remote.sources().map { it.address })
        }
    }

    /** The pairing code keeps both timing patterns between its finders: dark on even modules, light on odd. */
    @Test fun thePairingCodeKeepsItsTimingPatterns() {
        val qr = QrCode.encode("http://localhost:8080/setup")
        // Modules 8 through size - 9 lie between the finder patterns, because the range stops 8
        // short of the end.
        for (i in 8 until qr.size() - 8) {
            // Row 6 and column 6 carry the timing patterns, so module i is dark exactly when i is
            // even; for example, 8 is dark and 9 is light.
            assertEquals(i % 2 == 0, qr.isDark(i, 6))
            assertEquals(i % 2 == 0, qr.isDark(6, i))
        }
    }

    /** The form's login is offered once the address is checked, and its import mode reaches the saved source. */
    @Test fun theFormsLoginAndImportModeReachTheSavedSource() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            server.requireBasic("ada", "engine")
            val screen = seeded(server, "mode=importLocally&authentication=basic&username=ada&secret=engine")
            Remote.click(screen, "server-connection-check")
            // The address needs a login, so the service is chosen by hand.
            TestInput.until { screen.window.decorView.findViewWithTag<android.view.View>("server-connection-candidate-PORTABLE-${server.rootUrl}") != null }
            // The tag joins the service kind and the address, which selects the PORTABLE candidate
            // for this server.
            Remote.click(screen, "server-connection-candidate-PORTABLE-${server.rootUrl}")
            // Applies the login seeded from the form before verification can pass.
            Remote.click(screen, "server-connection-seed-secret")
            Remote.shows(screen, "Connection verified")
            Remote.click(screen, "server-connection-commit")
            Remote.shows(screen, "Synced 1 catalogue entries.")
            val saved = Remote.sources().single()
            // Username and authentication kind are compared as one pair, so a failure shows both
            // values.
            assertEquals("ada" to ServerConfig.AUTH_BASIC, saved.username to saved.authentication)
            // The mode=importLocally value from the form must reach the saved source.
            assertTrue(saved.importsLocally())
        }
    }

    @Test fun anUploadedRomIsImportedIntoTheLibrary() {
        val settings = Remote.settings()
        val page = Remote.browserSetup(settings)
        upload(page, "Upload Hero.nes", Lib.nes(7))
        // The toast names the uploaded file, while the library lists the title without the .nes
        // extension.
        TestInput.until { Remote.toast() == "Imported: Upload Hero.nes" }
        assertTrue(Lib.titles(Lib.start()).contains("Upload Hero"))
    }

    @Test fun anUploadedGamePackageIsImportedIntoTheLibrary() {
        val rom = Lib.nes(8)
        // The declared size and SHA-256 come from the same bytes as the packed ROM, so the package
        // matches its own manifest.
        val manifest = """{"schemaVersion":1,"id":"pack-hero","title":"Pack Hero","system":"nes",
            "rom":{"path":"game.nes","bytes":${rom.size},"sha256":"${Remote.sha(rom)}"}}"""
        val pack = RommTestSupport.zip("manifest.json" to manifest.toByteArray(), "game.nes" to rom)
        upload(Remote.browserSetup(Remote.settings()), "Pack Hero.fcgame.zip", pack)
        TestInput.until { Remote.toast() == "Game package imported: Pack Hero" }
        assertTrue(Lib.titles(Lib.start()).contains("Pack Hero"))
    }

    @Test fun anUploadedArcadePackageWithABadCps2KeyLeavesNothingBehind() {
        val rom = DiscTestSupport(folder).zipBytes("sfa.bin")
        val manifest = """{"schemaVersion":1,"id":"bad-key","title":"Bad Key","system":"arcade",
            "rom":{"path":"sfa.zip","bytes":${rom.size},"sha256":"${Remote.sha(rom)}","driver":"sfa"},
            "emulation":{"cps2Key":{"format":"cps2-key-10"}}}"""
        val pack = RommTestSupport.zip("manifest.json" to manifest.toByteArray(), "sfa.zip" to rom)
        upload(Remote.browserSetup(Remote.settings()), "Bad Key.fcgame.zip", pack)
        TestInput.until { Remote.toast()?.startsWith("Couldn't import Bad Key.fcgame.zip") == true }
        // A refusal must leave no file in the roms folder. list() returns null if the folder was
        // never created, which also passes.
        assertTrue(java.io.File(TestInput.app.filesDir, "roms").list().isNullOrEmpty())
        assertFalse(Lib.titles(Lib.start()).contains("Bad Key"))
    }

    @Test fun anUploadedPgmBiosIsVerifiedAndInstalled() {
        val page = Remote.browserSetup(Remote.settings())
        val bios = DiscTestSupport(folder).zipBytes("pgm_t01s.rom", "pgm_m01s.rom", "pgm_p01s.u20")
        upload(page, "pgm.zip", bios)
        TestInput.until { Remote.toast() == "PGM BIOS verified and installed (experimental)" }
        // The installed file must equal the uploaded zip byte for byte.
        assertArrayEquals(bios, PGMBiosStore.file(TestInput.app).readBytes())
    }

    /** Sends [bytes] as the page's upload form does, under the file name [name]. */
    private fun upload(page: String, name: String, bytes: ByteArray) {
        val boundary = "fc-test-boundary"
        // One form-data part named rom, with CRLF line ends and the file name from [name],
        // followed by the closing boundary with its trailing two dashes.
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"rom\"; filename=\"$name\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").toByteArray() + bytes + "\r\n--$boundary--\r\n".toByteArray()
        // A 200 only means the request was accepted, so callers wait for the toast to learn the
        // import's outcome.
        assertEquals(200, Remote.http("$page/upload", "POST", body, "Content-Type" to "multipart/form-data; boundary=$boundary").status)
    }
}
