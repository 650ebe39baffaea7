/*
 * Decides from the file extension whether a local import is refused, returning the refusal message
 * or null.
 */
package com.lorbelio.fcemulator.android

object UnsupportedLocalSystems {
    private val NINTENDO_64_EXTENSIONS = setOf("z64", "v64", "n64")

    @JvmStatic
    fun refusal(fileName: String): String? {
        // Takes the text after the last dot and lowercases it, so "game.Z64" is refused and a name
        // with no dot gives "" and null.
        val extension = fileName.substringAfterLast('.', "").lowercase()
        return if (extension in NINTENDO_64_EXTENSIONS) {
            "Nintendo 64 游戏不能在 Android 上直接本地导入：请上传到资料库服务器，由服务器规范化 ROM 并写入硬件声明后再同步游玩。"
        } else {
            null
        }
    }
}
