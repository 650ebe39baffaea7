/*
 * Exercises the rules the remote code enforces, each through the same entry points a user reaches.
 * The rules are address normalisation and refusal, containment of library paths and size limits on
 * reads, Authorization headers per mode, share sign-in failures, ROM hash checks and reuse of an
 * unchanged index. Each test builds a library in a temporary folder, serves it locally and checks
 * stored sources, cached files, toasts or exceptions afterwards.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import com.lorbelio.fcemulator.stubs.PortableLibraryServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

/** The rules the remote jobs rest on, through the program's own connection, sync and launch paths. */
@RunWith(RobolectricTestRunner::class)
class RemoteRulesTest {
    @get:Rule val folder = TemporaryFolder()

    @Before fun keyStore() = AndroidKeyStoreProvider.install()

    @Test fun anAddressIsNormalisedAndPlainHttpToAHostBeyondTheNetworkIsRefused() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            val typed = " HTTP://127.0.0.1:${server.port}/library.json "
            // The spaces, the upper-case scheme and the file name are typed. The stored address
            // must still equal the server's root URL.
            assertTrue(Remote.quickAdd(Remote.settings(), typed).startsWith("Server added"))
            assertEquals(listOf(server.rootUrl), Remote.sources().map { it.address })
        }
        // 203.0.113.5 is a documentation address: the check refuses it before any connection.
        assertEquals("服务器地址需要有效的HTTPS或局域网HTTP网址。", Remote.quickAdd(Remote.settings(), "http://203.0.113.5/games/"))
        // The refused address adds nothing; only the first source remains.
        assertEquals(1, Remote.sources().size)
    }

    /**
     * game1's ROM path is rewritten to climb out of the root, and game2's manifest is padded with
     * 2 MiB (2,097,152 bytes) of spaces. Only game0 is accepted: one entry synced, two failures
     * counted, and neither rejected title on the shelf.
     */
    @Test fun libraryPathsStayInsideTheRootAndReadsStayWithinTheirLimits() {
        val library = Remote.library(folder.newFolder(), "Alpha Quest", "Beta Run", "Gamma Ray")
        File(library, "games/game1.json").writeText(File(library, "games/game1.json").readText().replace("\"game1.nes\"", "\"../../outside.nes\""))
        File(library, "games/game2.json").appendText(" ".repeat(2 * 1024 * 1024))
        PortableLibraryServer(library, null, "/library/", 0).use { server ->
            assertEquals("Server added; synced 1 catalogue entries.", Remote.quickAdd(Remote.settings(), server.rootUrl))
            assertEquals(2, RemoteLibraryClient.syncFailedCount(TestInput.app))
            val shelf = Lib.titles(Lib.start())
            assertTrue(shelf.contains("Alpha Quest"))
            assertFalse(shelf.contains("Beta Run") || shelf.contains("Gamma Ray"))
        }
    }

    /**
     * For Basic and then Bearer, the server demands exactly that header. A config in the matching
     * mode passes the test. A config in mode none must fail with an HttpStatusException whose
     * message ends in 401.
     */
    @Test fun eachAuthenticationModeSendsItsAuthorizationHeader() {
        Remote.server(Remote.library(folder.newFolder(), "Alpha Quest")).use { server ->
            val basic = "Basic " + Base64.getEncoder().encodeToString("player:pa55".toByteArray())
            fun test(mode: String, user: String, secret: String) =
                RemoteLibraryClient.test(ServerConfig.transientConfig(server.rootUrl, mode, user, secret, "keepRemote", "portableLibrary"))
            for ((required, source) in listOf(basic to listOf("basic", "player", "pa55"), "Bearer t0ken" to listOf("bearer", "", "t0ken"))) {
                server.requireAuthorization(required)
                test(source[0], source[1], source[2])
                try {
                    test("none", "", "")
                    fail("no credentials were accepted where $required is required")
                } catch (refused: RemoteTransport.HttpStatusException) {
                    assertTrue(refused.message!!.endsWith("401"))
                }
            }
        }
    }

    /**
     * A wrong password on the share must surface as the screen's issue text and leave no source
     * saved.
     */
    @Test fun aWrongSharePasswordIsAnAuthenticationFailure() {
        SambaTestServer().use { samba ->
            Remote.library(samba.user, "Alpha Quest")
            val screen = Remote.signIn(samba.address("user"), samba.username, "not-" + samba.password)
            TestInput.until { screen.issue != null }
            assertEquals("共享文件夹登录失败，请更换用户名和密码或选择访客。", screen.issue)
            assertEquals(emptyList<ServerConfig>(), Remote.sources())
        }
    }

    /**
     * The manifest records the size and SHA-256 of Lib.nes(1), the default for game0, but the
     * served file is Lib.nes(9). Opening it must show the check failure and start no activity.
     * Nothing may be cached under the recorded hash either.
     */
    @Test fun aRomWhoseSha256DiffersFromItsManifestIsRefused() {
        val library = Remote.library(folder.newFolder(), "Alpha Quest")
        File(library, "games/game0.nes").writeBytes(Lib.nes(9))
        Remote.server(library).use { server ->
            Remote.added(server.rootUrl)
            val main = Remote.open("Alpha Quest")
            TestInput.until { Remote.toast() == "ROM 大小或 SHA-256 校验失败" }
            assertEquals(null, shadowOf(main).nextStartedActivity)
            assertFalse(RemoteStore.romFile(TestInput.app, Remote.sha(Lib.nes(1))).exists())
        }
    }

    @Test fun aNotModifiedIndexReusesTheCachedCatalogue() {
        val library = Remote.library(folder.newFolder(), "Alpha Quest")
        Remote.server(library).use { server ->
            Remote.added(server.rootUrl)
            assertTrue(Lib.library(Lib.start()).filters.any { it.label == "Firsts" })
            val collections = File(library, "collections.json")
            collections.writeText(collections.readText().replace("Firsts", "Seconds"))
            val settings = Remote.settings()
            Remote.syncSaved(settings, "127.0.0.1")
            // The index is unchanged (304): the cached catalogue, collections included, stays.
            assertTrue(Lib.library(Lib.start()).filters.any { it.label == "Firsts" })
            // Changing the index file makes the next sync fetch it again, so the renamed
            // collection appears.
            File(library, "library.json").appendText("\n")
            Remote.syncSaved(settings, "127.0.0.1")
            assertTrue(Lib.library(Lib.start()).filters.any { it.label == "Seconds" })
        }
    }
}
