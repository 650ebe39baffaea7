/*
 * Runs the remote library against a local samba server that a fresh SambaTestServer starts before
 * each test and closes after it. One test adds a guest share and checks that its games reach the
 * library. The other signs in to a user share, commits the connection, and opens a game, checking
 * that the downloaded ROM matches the share's file byte for byte.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The portable library on an SMB share served by samba on loopback. */
@RunWith(RobolectricTestRunner::class)
class SmbLibraryJobsTest {
    private lateinit var samba: SambaTestServer

    @Before fun start() {
        AndroidKeyStoreProvider.install()
        samba = SambaTestServer()
    }

    /**
     * The guard skips close() when the constructor threw in start() and left the field unset.
     */
    @After fun stop() { if (::samba.isInitialized) samba.close() }

    @Test fun quickAddOfAGuestShareSyncsItsGames() {
        Remote.library(samba.guest, "Alpha Quest", "Beta Run")
        // The reply counts two catalogue entries, one for each game put on the share.
        assertEquals("Server added; synced 2 catalogue entries.", Remote.quickAdd(Remote.settings(), samba.address("guest")))
        assertTrue(Lib.titles(Lib.start()).containsAll(listOf("Alpha Quest", "Beta Run")))
    }

    @Test fun aUserShareIsSignedInToAndItsGameDownloadedAndLaunched() {
        Remote.library(samba.user, "Alpha Quest")
        val screen = Remote.signIn(samba.address("user"), samba.username, samba.password)
        Remote.shows(screen, "Connection verified")
        Remote.click(screen, "server-connection-commit")
        Remote.shows(screen, "Synced 1 catalogue entries.")

        val launch = Lib.started(Remote.open("Alpha Quest"))
        assertEquals(PlayerActivity::class.java.name, launch.component!!.className)
        // The share's first game is written as games/game0.nes, and the remote cache stores its
        // copy under the hash of its bytes.
        val rom = File(samba.user, "games/game0.nes").readBytes()
        assertArrayEquals(rom, RemoteStore.romFile(TestInput.app, Remote.sha(rom)).readBytes())
    }
}
