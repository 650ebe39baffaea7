/*
 * Chooses which SNES session the caller keeps once saves have been resolved, deciding from the
 * plan's flags and the cartridge's RTC size; whenever a new session is returned, the prepared one
 * has already been closed.
 */
package com.lorbelio.fcemulator.android

/**
 * 按本次启动的 [SaveStartup.Plan] 决定最终持有的 [SNESSession]：沿用已准备好的会话并交给它最新 SRAM，
 * 或者丢弃它、用同一份 SRAM 与 RTC 重建一条新会话。
 */
object SNESStartupSession {
    @JvmStatic
    fun finish(
        prepared: SNESSession,
        rom: ByteArray?,
        ipl: ByteArray?,
        coprocessor: ByteArray?,
        hardware: SNESHardware,
        sram: ByteArray?,
        rtc: ByteArray?,
        plan: SaveStartup.Plan,
    ): SNESSession {
        val rebuild = plan.checkpointRejected || (hardware.rtcBytes == 16 && !plan.stateLoaded)
        if (rebuild) {
            // checkpoint 被拒，或带 16 字节 RTC 的卡带没有载入状态时，整段重建会话并关闭预备会话。
            return SNESSession(rom, ipl, coprocessor, hardware, sram, rtc).also { prepared.close() }
        }
        // A null SRAM leaves the prepared session's persistence as it is, while a refusal from the
        // core throws IllegalStateException through error().
        if (sram != null && !prepared.restorePersistence(sram)) {
            error("核心拒绝最新 SRAM")
        }
        return prepared
    }
}
