package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * The core check a prepared RomM runtime passes before launch. It is the gateway runtime check,
 * except that RomM arcade content takes its security data from the store kept for that exact
 * content rather than from the shared per-driver keys.
 */
internal object RommAdmissionGate {
    @JvmStatic
    @Throws(IOException::class)
    fun admit(
        context: Context,
        game: Game,
        file: File,
        expectedSha256: String?,
        plaintext: ByteArray?
    ) {
        val sha = expectedSha256?.takeIf(String::isNotEmpty)
            ?: throw IOException("运行内容缺少规范SHA-256")
        if (game.system == "nes" || game.isFDS) {
            admitGatewayRuntime(context, game, file, sha, plaintext)
        } else {
            val security = if (game.isArcade) {
                RommContentSecurity.read(context, sha, game.arcadeDriverID)
            } else {
                null
            }
            RommContentPreparation.validateDependencies(context, game, file, sha, security)
        }
    }

    /** Changes whenever the file is replaced or rewritten. */
    @JvmStatic
    fun inputIdentity(file: File): String = NativeArchiveTransport.identity(file.absolutePath)
}
