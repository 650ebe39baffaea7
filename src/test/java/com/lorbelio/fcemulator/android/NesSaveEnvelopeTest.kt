/*
 * Checks that NesSaveEnvelope.encode wraps a state and an optional battery for one game identity
 * and system number, and that decode gives them back only for that same identity and number.
 * Altered, shortened or foreign envelopes must fail with IOException. One envelope is built per
 * test instance from a fixed ROM, a 300-byte state, a 64-byte battery and system number 1.
 */
package com.lorbelio.fcemulator.android

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class NesSaveEnvelopeTest {
    private val rom = "NES cartridge A".toByteArray()
    /**
     * Each byte is its index times 7, truncated to a byte (index 40 gives 280, stored as 24), so a
     * shifted or swapped byte would change the array.
     */
    private val state = ByteArray(300) { (it * 7).toByte() }
    private val battery = ByteArray(64) { it.toByte() }
    private val envelope = NesSaveEnvelope.encode(NesSaveEnvelope.romIdentity(rom), state, battery, 1)

    @Test
    fun roundTripsStateAndBatteryForItsGame() {
        val decoded = NesSaveEnvelope.decode(envelope, NesSaveEnvelope.romIdentity(rom), 1)
        assertArrayEquals(state, decoded.canonicalState)
        assertArrayEquals(battery, decoded.battery)
    }

    /** A save belongs to one ROM and one system; for the Disk System to the disk and its BIOS. */
    @Test
    fun rejectsAnotherGamesEnvelope() {
        assertThrows(IOException::class.java) {
            NesSaveEnvelope.decode(envelope, NesSaveEnvelope.romIdentity("NES cartridge B".toByteArray()), 1)
        }
        // The identity matches, but system number 2 differs from the 1 it was encoded with, so
        // decode must refuse it.
        assertThrows(IOException::class.java) { NesSaveEnvelope.decode(envelope, NesSaveEnvelope.romIdentity(rom), 2) }
        val disk = "FDS disk".toByteArray()
        // A null battery is passed here, and the identity covers both the disk and the BIOS, so
        // only the BIOS bytes differ below.
        val fds = NesSaveEnvelope.encode(NesSaveEnvelope.fdsIdentity(disk, "BIOS 1".toByteArray()), state, null, 2)
        assertThrows(IOException::class.java) {
            NesSaveEnvelope.decode(fds, NesSaveEnvelope.fdsIdentity(disk, "BIOS 2".toByteArray()), 2)
        }
    }

    @Test
    fun rejectsCorruptedOrTruncatedEnvelope() {
        val identity = NesSaveEnvelope.romIdentity(rom)
        // Raises the byte at index 66 (8 + 16 + 32 + 10) by one in a copy; decode must notice this
        // single change.
        val flipped = envelope.copyOf().also { it[8 + 16 + 32 + 10] = (it[8 + 16 + 32 + 10] + 1).toByte() }
        assertThrows(IOException::class.java) { NesSaveEnvelope.decode(flipped, identity, 1) }
        // Drops only the last byte.
        assertThrows(IOException::class.java) { NesSaveEnvelope.decode(envelope.copyOf(envelope.size - 1), identity, 1) }
    }
}
