/*
 * Each policy chooses a checkpoint file: NORMAL uses the given file, and WITHOUT_OPENING uses a
 * sibling with a suffix. It also sets the checkpoint bytes: encode adds MARKER in front, and
 * decode checks and strips it. createHandle runs boot only in without-opening mode and destroys
 * the handle if a step fails.
 */
package com.lorbelio.fcemulator.android

import java.io.File

/**
 * Startup mode for PlayStation games. Checkpoints written under
 * `without-opening` carry a marker, so a checkpoint loads only under the
 * policy that wrote it.
 */
internal enum class PlayStationBootPolicy(val storedValue: String) {
    NORMAL("normal"),
    WITHOUT_OPENING("without-opening");

    fun sharesNormalCheckpointServices(): Boolean = this == NORMAL

    fun checkpointFile(normal: File): File =
        if (this == NORMAL) normal else File(normal.parentFile, "${normal.name}.without-opening")

    fun encodeCheckpoint(envelope: ByteArray): ByteArray =
        if (this == NORMAL) envelope else MARKER + envelope

    fun decodeCheckpoint(bytes: ByteArray): ByteArray {
        // Input shorter than MARKER counts as unmarked.
        val hasMarker = bytes.size >= MARKER.size && MARKER.indices.all { bytes[it] == MARKER[it] }
        require(hasMarker == (this == WITHOUT_OPENING)) {
            "存档启动方式不匹配 / Save startup method differs"
        }
        return if (hasMarker) bytes.copyOfRange(MARKER.size, bytes.size) else bytes
    }

    companion object {
        const val PREFERENCES = "fc-ps1-boot-policy-v1"

        internal inline fun createHandle(
            withoutOpening: Boolean,
            create: () -> Long,
            boot: (Long) -> Boolean,
            destroy: (Long) -> Unit
        ): Long {
            val handle = create()
            // A zero handle means creation failed, so there is nothing to destroy.
            check(handle != 0L) { "无法启动 PlayStation 游戏 / Could not start PlayStation" }
            try {
                // A false boot result throws here, and the catch below then frees the handle.
                check(!withoutOpening || boot(handle)) { "兼容启动失败 / Compatibility startup failed" }
                return handle
            } catch (t: Throwable) {
                destroy(handle)
                throw t
            }
        }

        @JvmStatic
        fun fromStored(value: String?): PlayStationBootPolicy =
            if (value == WITHOUT_OPENING.storedValue) WITHOUT_OPENING else NORMAL

        /** Requires a complete ROM SHA-256 digest. */
        @JvmStatic
        fun preferenceKey(sha: String): String {
            require(sha.matches(Regex("[0-9a-fA-F]{64}"))) { "A complete ROM SHA-256 is required" }
            // Lowercased so that a digest in either case maps to the same key.
            return sha.lowercase()
        }

        @JvmStatic
        fun bootMenuIndex(hasDiscItem: Boolean): Int = if (hasDiscItem) 5 else 4
        private val MARKER = "FCPS1-BOOT-WITHOUT-OPENING-v1\u0000".toByteArray(Charsets.US_ASCII)
    }
}
