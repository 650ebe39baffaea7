/*
 * Opens a RomM game's Server Details dialog against a stub server and checks each edit by reading
 * the game's record back from the stage. open sets the token's scopes, adds the server, then opens
 * the library and the dialog. submit picks a command, types any text it needs and waits for the
 * confirmation page, so every write test calls open first. The cover test also runs its own
 * loopback HTTPS host with a self-signed certificate made by keytool, which the stub server is
 * told to trust. The last test narrows the scopes and checks that a refused edit leaves the name
 * unchanged.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommTestSupport.dialog
import com.lorbelio.fcemulator.android.RommTestSupport.pick
import com.lorbelio.fcemulator.android.RommTestSupport.type
import com.lorbelio.fcemulator.stubs.RommServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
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
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The server-details page of a RomM game: metadata, artwork, favourites, play sessions, and the token's scopes. */
@RunWith(RobolectricTestRunner::class)
class RommMetadataTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var stage: RommStage
    private lateinit var main: MainActivity

    @Before fun start() {
        stage = RommStage(folder.root)
        stage.rom("nes/Lambda.nes", RommTestSupport.nes(12))
    }

    @After fun stop() = stage.close()

    private fun open(vararg scopes: String) {
        // Extra scopes are added on top of the defaults, so calling open() with none uses the
        // default set.
        stage.server.setScopes(RommServer.DEFAULT_SCOPES + scopes)
        RommTestSupport.addServer(stage)
        main = RommTestSupport.library()
        RommTestSupport.menu(main, "Lambda", "Server Details")
        dialog("Server Metadata and Artwork")
    }

    /** Picks [command], enters [input] when it asks for text, and waits for the confirmed page. */
    private fun submit(command: String, input: String? = null) {
        pick(command)
        input?.let(::type)
        dialog("Submitted and confirmed by reading back from the server.")
    }

    /**
     * The stage's only ROM is read back as record 1; the favourites test also expects that id.
     */
    private fun rom() = stage.json("roms/1")

    @Test fun editsServerTitle() {
        open()
        submit("Edit server Title", "Lambda Deluxe")
        assertEquals("Lambda Deluxe", rom().getString("name"))
        // Uploading artwork is not run here: Robolectric's bitmap decoder reports no MIME type,
        // which the artwork check compares with the image's own header.
    }

    /** An artwork URL: the server fetches the picture (here from the test's own loopback HTTPS host) and it becomes the cover. */
    @Test fun setsServerCoverFromArtworkUrl() {
        val cover = RommTestSupport.png(6)
        val tls = selfSignedLoopback()
        // Port 0 lets the system choose a free port, which is read back from host.address when the
        // URL is built.
        val host = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/cover.png") { exchange ->
                exchange.sendResponseHeaders(200, cover.size.toLong())
                exchange.responseBody.use { it.write(cover) }
            }
            start()
        }
        try {
            // The stub server accepts the loopback host's certificate only because it is given
            // this same TLS context.
            stage.server.setCoverTrust(tls)
            open()
            val url = "https://127.0.0.1:${host.address.port}/cover.png"
            submit("Edit server Artwork URL", url)
            assertEquals(url, rom().getString("url_cover"))
            // Fetching the server's own copy of the large cover proves the server downloaded the
            // picture, not just stored the URL.
            val asset = URL(stage.server.rootUrl + rom().getString("path_cover_large").removePrefix("/"))
            assertArrayEquals(cover, asset.readBytes())
        } finally {
            // Stops the host even when an assertion fails, so the port is not left open.
            host.stop(0)
        }
    }

    /** A TLS context holding a fresh self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private fun selfSignedLoopback(): SSLContext {
        val store = File(folder.root, "loopback.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "loopback", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", "loopback", "-keypass", "loopback").redirectErrorStream(true).start()
        // If keytool exits with an error, its merged output becomes the failure message.
        check(made.waitFor() == 0) { made.inputStream.readBytes().decodeToString() }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "loopback".toCharArray()) } }
        return SSLContext.getInstance("TLS").apply {
            // One keystore supplies both the key managers and the trust managers, so the context
            // serves the certificate and also trusts it.
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, "loopback".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
        }
    }

    @Test fun addsGameToServerFavouritesAndRecordsPlaySession() {
        // Registers a second device directly on the server; the response body is kept to match the
        // device id of the recorded session.
        val device = stage.call("POST", "devices", """{"name":"Living room","platform":"android","client":"other",
            "client_version":"1","hostname":"other-1","sync_mode":"api"}""".toByteArray())
        val deviceName = "Living room"
        open("roms.user.read", "roms.user.write")
        submit("Create Favorite Collection", "Favorites")
        pick("Server Favorite")
        pick("Add to server favorites or collection")
        submit("Confirm")
        val favourite = stage.list("collections").getJSONObject(0)
        assertTrue(favourite.getBoolean("is_favorite"))
        assertEquals(1L, favourite.getJSONArray("rom_ids").getLong(0))
        pick("Recently played")
        // The typed text is a start, an end and a duration in milliseconds, separated by commas;
        // the assertion below reads the duration back.
        submit(deviceName, "2024-01-02T03:00:00Z,2024-01-02T03:30:00Z,1800000")
        val session = stage.list("play-sessions?rom_id=1").getJSONObject(0)
        assertEquals(1800000L, session.getLong("duration_ms"))
        assertTrue(device.decodeToString().contains(session.getString("device_id")))
    }

    @Test fun tokenWithoutWriteScopeLeavesMetadataUnchanged() {
        // Only read scopes and none of the defaults, so the page opens saying that metadata writes
        // are unconfirmed.
        stage.server.setScopes(listOf("me.read", "platforms.read", "roms.read"))
        RommTestSupport.addServer(stage)
        main = RommTestSupport.library()
        RommTestSupport.menu(main, "Lambda", "Server Details")
        dialog("Metadata write permission is unconfirmed.")
        pick("Edit server Title")
        // The refusal toast is found by a fragment of its text and then compared in full; the
        // server's name must stay as staged.
        val refused = RommTestSupport.toastAfter("权限") { type("Other Name") }
        assertEquals("此操作的权限或能力尚未确认", refused)
        assertEquals("Lambda", rom().getString("name"))
    }
}
