/*
 * Caps arcade save-state size at 16 MiB and supplies a localized message for the failure.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

object ArcadeStateLimit {
    const val MAX_STATE_BYTES: Int = 16 * 1024 * 1024

    @Throws(StateTooLargeException::class)
    @JvmStatic
    fun require(state: ByteArray?): ByteArray? {
        // Null passes through unchanged, and a state of exactly 16,777,216 bytes is allowed.
        if (state != null && state.size > MAX_STATE_BYTES) {
            throw StateTooLargeException(state.size)
        }
        return state
    }

    @JvmStatic
    fun tooLargeMessage(chinese: Boolean): String = if (chinese) {
        "当前场景存档过大，无法保存"
    } else {
        "This scene's save state is too large to save"
    }

    class StateTooLargeException(@JvmField val bytes: Int) :
        IOException("arcade save state of $bytes bytes exceeds $MAX_STATE_BYTES")
}
