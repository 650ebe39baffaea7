/*
 * Builds a throwaway SNESSession from the ROM, IPL, optional coprocessor firmware and the
 * envelope's persistence, and turns core refusal into an IOException. A battery-only envelope is
 * checked only by building the session, while a state envelope must also survive a load and
 * re-save round trip.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/** Verifies an already-built Super NES progress envelope in the core. */
internal object SNESProgressVerifier {
    @JvmStatic
    @Throws(IOException::class)
    fun verify(
        rom: ByteArray,
        ipl: ByteArray,
        coprocessor: ByteArray?,
        hardware: SNESHardware,
        envelope: SNESSaveEnvelope
    ) {
        // The RTC data is passed as the clock only for battery-only envelopes; state envelopes
        // carry no clock here.
        val session = SNESSession(
            content = rom,
            firmware = ipl,
            coprocessorFirmware = coprocessor,
            hardware = hardware,
            persistence = envelope.persistence,
            clock = if (envelope.batteryOnly) envelope.rtcPersistence else null
        )
        try {
            // loadState must return true and saveState must then reproduce envelope.state byte for
            // byte, otherwise the envelope is refused.
            if (!envelope.batteryOnly && (
                    !session.loadState(envelope.state) ||
                        !session.saveState().contentEquals(envelope.state)
                    )
            ) {
                throw IOException("核心拒绝服务器 Super NES 存档")
            }
        } finally {
            // The session is closed on both success and failure.
            session.close()
        }
    }
}
