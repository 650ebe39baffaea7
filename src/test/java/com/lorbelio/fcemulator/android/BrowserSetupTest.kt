package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.Assert.assertEquals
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

    @Test fun theServerFormOpensTheConnectionScreenSeededWithIt() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            val settings = Remote.settings()
            val page = Remote.browserSetup(settings)
            val form = Remote.http(page)
            assertEquals(200, form.status)
            assertTrue(String(form.body).contains("name=\"address\""))
            val fields = "name=Shelf&address=" + java.net.URLEncoder.encode(server.rootUrl, "UTF-8") + "&mode=keepRemote&authentication=none"
            assertEquals(200, Remote.http(page, "POST", fields.toByteArray(), "Content-Type" to "application/x-www-form-urlencoded").status)
            val screen = Remote.connection(Lib.started(settings))
            Remote.click(screen, "server-connection-check")
            Remote.shows(screen, "Connection verified")
            Remote.click(screen, "server-connection-commit")
            Remote.shows(screen, "Synced 1 catalogue entries.")
            assertEquals(listOf(server.rootUrl), Remote.sources().map { it.address })
        }
    }

    @Test fun anUploadedRomIsImportedIntoTheLibrary() {
        val settings = Remote.settings()
        val page = Remote.browserSetup(settings)
        val boundary = "fc-test-boundary"
        val body = ("--$boundary\r\nContent-Disposition: form-data; name=\"rom\"; filename=\"Upload Hero.nes\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n").toByteArray() + Lib.nes(7) + "\r\n--$boundary--\r\n".toByteArray()
        assertEquals(200, Remote.http("$page/upload", "POST", body, "Content-Type" to "multipart/form-data; boundary=$boundary").status)
        TestInput.until { Remote.toast() == "Imported: Upload Hero.nes" }
        assertTrue(Lib.titles(Lib.start()).contains("Upload Hero"))
    }
}
