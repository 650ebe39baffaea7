/*
 * Reads a disc playlist (M3U or M3U8) and returns the member names it lists, in playlist order.
 * Each entry is resolved relative to the playlist's folder and matched by `RommFilePlan.key`.
 * Entries must be disc images, never further playlists.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

object OpticalPlaylist {
    @Throws(IOException::class)
    fun ordered(bytes: ByteArray, path: String, names: List<String>): List<String> {
        // M3U8 is decoded as strict UTF-8 with a leading BOM removed; other playlists go through
        // `RommFilePlan.text`.
        val text = if (RommFilePlan.extension(path) == "m3u8") {
            if (bytes.size > 65536) throw IOException("M3U8超过64 KiB")
            try {
                Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
            } catch (e: CharacterCodingException) { throw IOException("M3U8必须是严格UTF-8", e) }
        } else RommFilePlan.text(bytes, 65536)
        val folder = path.substringBeforeLast('/', "")
        val keys = names.groupBy { RommFilePlan.key(it) }
        if (keys.values.any { it.size != 1 }) throw IOException("M3U引用路径冲突")
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        // Any `#EXT-X-` tag marks a streaming playlist, so the whole file is rejected.
        if (lines.any { it.startsWith("#EXT-X-", true) }) throw IOException("HLS流媒体不是光盘M3U")
        // Lines starting with '#' are comments; for "discs/game.m3u" an entry "d1.cue" is looked
        // up as "discs/d1.cue".
        val entries = lines.filterNot { it.startsWith('#') }.map { entry ->
            val relative = RommFilePlan.safeName(entry).let { if (folder.isEmpty()) it else "$folder/$it" }
            val found = keys[RommFilePlan.key(relative)]?.single() ?: throw IOException("M3U缺少明确引用的文件：$entry")
            if (RommFilePlan.extension(found) !in setOf("cue", "ccd", "mds", "chd", "fcps1", "fcmcd", "fcpcecd", "fcsat", "bin", "iso", "img")) throw IOException("M3U不能嵌套清单或猜测轨道")
            found
        }
        // Both the count and uniqueness are checked by key, so the same disc listed twice under
        // different case fails.
        if (entries.size !in 1..8 || entries.map { RommFilePlan.key(it) }.distinct().size != entries.size) throw IOException("M3U必须引用1–8张不重复光盘")
        return entries
    }
}
