/*
 * Restores a Super NES save from the server only when there is no local progress. It checks the
 * payload's identity, eTag and decoded envelope before anything is installed, and the caller
 * supplies the fetch and the destination.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import kotlin.jvm.JvmStatic

internal object SNESRemoteSaveRestore {
    fun interface Fetch {
        @Throws(Exception::class)
        fun load(): RemoteSaveSyncClient.Payload?
    }

    interface Destination {
        @Throws(Exception::class)
        fun hasLocalProgress(): Boolean
        @Throws(Exception::class)
        fun verify(envelope: SNESSaveEnvelope)
        @Throws(Exception::class)
        fun install(envelope: SNESSaveEnvelope, encoded: ByteArray)
        @Throws(Exception::class)
        fun rememberETag(eTag: String?)
    }

    @JvmStatic
    @Throws(Exception::class)
    fun loadIfMissing(
        contentSHA: String,
        hardware: SNESHardware,
        fetch: Fetch,
        destination: Destination
    ): ByteArray? {
        if (destination.hasLocalProgress()) return null
        val payload = fetch.load() ?: return null
        // Identity must match exactly: for contentSHA "ab12" it must be "v1:snes:ab12". A payload
        // with an empty eTag is rejected as well.
        if ("v1:snes:$contentSHA" != payload.identity || payload.eTag.isEmpty()) {
            throw IOException("服务器 Super NES 存档身份或版本无效")
        }
        // Decoding against contentSHA and hardware happens before verify, so a payload that fails
        // to decode never reaches the destination.
        val envelope = SNESSaveEnvelope.decodeSyncedProgress(payload.data, contentSHA, hardware)
        destination.verify(envelope)
        // Local progress that appeared while loading wins over the server copy.
        if (destination.hasLocalProgress()) return null
        destination.install(envelope, payload.data)
        destination.rememberETag(payload.eTag)
        // Null comes back when nothing was installed and also when the installed envelope is
        // battery-only.
        return if (envelope.batteryOnly) null else payload.data
    }
}
