/*
 * Drives SaveStartup.prepare against a real checkpoint file written through AppStorage and
 * NesSaveEnvelope, then asks RestartSavePolicy whether auto-save may overwrite that checkpoint.
 * The inner Startup gives prepare the file, decodes it against the ROM under test and records what
 * was handed to the core. Each test first writes a checkpoint with savedBy, choosing the cartridge
 * identity it is bound to. A matching checkpoint with no restore request stays protected, a
 * restore request loads it, and one bound to another cartridge is rejected with the capability's
 * message.
 */
package com.lorbelio.fcemulator.android

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The start of a game (SaveStartup.prepare) as it sets the policy that guards the checkpoint. */
@RunWith(RobolectricTestRunner::class)
class RestartSavePolicyTest {
    private val context = RuntimeEnvironment.getApplication()
    private val rom = "NES cartridge under test".toByteArray()
    private val state = "state at level 3".toByteArray()
    /**
     * savedBy writes this file and Startup reads it, so every test works on one checkpoint path in
     * app storage.
     */
    private val checkpoint = AppStorage.saveFile(context, "restart-game")
    private val policy = RestartSavePolicy()

    /** The NES player's start-up: its checkpoint file, checked against this ROM, handed to the core. */
    private inner class Startup : SaveStartup.Capability {
        var loaded: ByteArray? = null

        override fun readLocalCheckpoint(): ByteArray? = AppStorage.readIfPresent(checkpoint)

        // Decoding is bound to rom's identity and to the same number 1 that savedBy encodes with,
        // so a checkpoint encoded for another cartridge fails here.
        override fun decodeAndValidate(compressed: ByteArray): ByteArray =
            NesSaveEnvelope.decode(compressed, NesSaveEnvelope.romIdentity(rom), 1).canonicalState

        override fun loadState(state: ByteArray): Boolean {
            // Records the bytes instead of running a core, so a test can tell whether prepare
            // handed the state over.
            loaded = state
            return true
        }

        override fun incompatibleMessage(): String = "incompatible save set aside"
    }

    private fun savedBy(cartridge: ByteArray) = AppStorage.writeAtomically(
        checkpoint, NesSaveEnvelope.encode(NesSaveEnvelope.romIdentity(cartridge), state, null, 1),
    )

    @Test
    fun freshStartKeepsTheCheckpointUntilThePlayerSavesOrLoads() {
        savedBy(rom)
        val startup = Startup()
        // false means no restore was requested. The checkpoint is found but not loaded, and
        // auto-save stays off so the start of play cannot overwrite it.
        val plan = SaveStartup.prepare(false, policy, startup, StringBuilder())
        assertTrue(plan.checkpointAvailable)
        assertFalse(plan.stateLoaded)
        assertNull(startup.loaded)
        assertFalse(policy.shouldAutoSaveCheckpoint())
        // The player's own save or load (PlayerActivity after saveProgress / loading a state).
        policy.checkpointCommittedOrLoaded()
        assertTrue(policy.shouldAutoSaveCheckpoint())
    }

    @Test
    fun restoreRequestLoadsTheCheckpointAndDoesNotPreserveIt() {
        savedBy(rom)
        val startup = Startup()
        val plan = SaveStartup.prepare(true, policy, startup, StringBuilder())
        assertTrue(plan.stateLoaded)
        assertArrayEquals(state, startup.loaded)
        // Once the checkpoint has been loaded, the policy lets auto-save replace it straight away.
        assertTrue(policy.shouldAutoSaveCheckpoint())
    }

    /** A checkpoint that proves unusable (here another game's) is not worth protecting. */
    @Test
    fun anotherGamesCheckpointIsRejectedAndNotPreserved() {
        savedBy("another cartridge".toByteArray())
        val status = StringBuilder()
        val startup = Startup()
        val plan = SaveStartup.prepare(false, policy, startup, status)
        assertTrue(plan.checkpointRejected)
        assertNull(startup.loaded)
        assertTrue(policy.shouldAutoSaveCheckpoint())
        // The status builder receives the capability's incompatibleMessage text and nothing else.
        assertEquals("incompatible save set aside", status.toString())
    }
}
