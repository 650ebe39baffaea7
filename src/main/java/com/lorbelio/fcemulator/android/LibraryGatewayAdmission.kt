package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

/**
 * Final gate before a runtime file is handed to an emulator: the file is hashed, checked by the
 * core that will run it, and tied to its file identity so a later swap of the file is noticed.
 */
internal object LibraryGatewayAdmission {
    /**
     * [expectedSHA256] may be empty where the catalogue has no content hash (scanned SMB games,
     * local files); the digest computed here is then the one the runtime carries. [primaryName]
     * names the content in messages when the file's own name is a cache name.
     */
    fun admit(
        game: Game,
        input: File,
        primaryName: String?,
        expectedSHA256: String,
        work: LibraryGatewayWork,
        check: () -> Unit,
        admit: (File, String, ByteArray?) -> Unit,
        inputIdentity: (File) -> String
    ): LibraryGatewayResolution {
        val label = primaryName?.takeIf(String::isNotBlank) ?: input.name
        work.check()
        check()
        if (!input.isFile) throw IOException("运行文件缺失：$label")
        // The identity is taken before hashing, so a file replaced while it is read is refused
        // below instead of being admitted with the old digest.
        val stamp = inputIdentity(input)
        val digest = LibraryGatewayRegistry.hash(input) {
            work.check()
            check()
        }
        if (expectedSHA256.isNotEmpty() && digest != expectedSHA256) {
            throw IOException("运行内容 SHA-256 不符：$label")
        }
        admit(input, digest, null)
        fun unchanged() {
            if (inputIdentity(input) != stamp) throw IOException("运行文件已变化，请重新选择游戏")
        }
        unchanged()
        work.check()
        check()
        return LibraryGatewayResolution.Ready(
            VerifiedLibraryRuntime(game, input, digest) {
                check()
                unchanged()
            }
        )
    }
}
