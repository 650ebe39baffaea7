/*
 * Turns a RomM entry's file list into checked relative member names, then works out which of those
 * files are disc sources. The constructor first rejects bad lists and unsafe paths. It then strips
 * a shared leading directory and indexes the members by a case-folded NFC key, refusing any key
 * that two files share. member resolves a reference, taken relative to a descriptor's folder,
 * through that index. roots picks the images to load from a single playlist, from descriptor files
 * of one format, or from one bare image.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.text.Normalizer

internal class RommFilePlan @Throws(IOException::class) constructor(val entry: RommEntry) {
    data class Member(val name: String, val file: RommFile)

    val members: List<Member>
    private val byName: Map<String, Member>
    val optical: Boolean
    init {
        // Rejects the entry when files were not provided, when the list is empty, or when it holds
        // more than 4096 files.
        if (!entry.filesProvided || entry.files.isEmpty() || entry.files.size > 4096) throw IOException("")
        val ids = HashSet<String>()
        val paths = entry.files.map { file ->
            if (file.id.isEmpty() || file.romID != entry.id || !ids.add(file.id)) throw IOException("")
            safeName(file.name)
            // Uses fullPath when present, otherwise joins filePath and name, so filePath "Game/"
            // with name "a.cue" gives "Game/a.cue".
            val relative = file.fullPath.ifEmpty { if (file.filePath.isEmpty()) file.name else "${file.filePath.trimEnd('/')}/${file.name}" }.replace('\\', '/').trimStart('/')
            safeName(relative)
            relative
        }
        // The JSON full_path, with the literal "null" treated as absent, is the directory stripped
        // first, but only when every path lies under it.
        val reported = entry.json.optString("full_path", "").takeIf { it != "null" }?.replace('\\', '/')?.trim('/').orEmpty()
        val prefix = commonDirectory(paths)
        // Otherwise the common directory is stripped, so "Game/a.cue" and "Game/a.bin" become
        // "a.cue" and "a.bin".
        val removable = if (reported.isNotEmpty() && paths.all { it.startsWith("$reported/") }) "$reported/" else prefix
        members = entry.files.mapIndexed { index, file -> Member(safeName(paths[index].removePrefix(removable)), file) }
        byName = members.groupBy { key(it.name) }.mapValues {
            // 键忽略大小写并按 NFC 规范化，同一键下出现多个文件时拒绝。
            if (it.value.size != 1) throw IOException("RomM 游戏文件存在大小写或 Unicode 路径冲突")
            it.value.single()
        }
        // A game counts as optical by its system or by any member carrying a disc-style extension.
        optical = RomSupportEvaluator.system(entry.slug) in setOf("playStation", "megaCD", "pcEngineCD", "saturn") || members.any { extension(it.name) in setOf("cue", "ccd", "mds", "chd", "m3u", "m3u8", "fcps1", "fcmcd", "fcpcecd", "fcsat") }
    }

    @Throws(IOException::class)
    fun member(reference: String, descriptor: String = ""): Member {
        // A reference is looked up beside its descriptor: "Disc1/a.cue" referring to "a.bin" looks
        // up "Disc1/a.bin".
        val directory = descriptor.substringBeforeLast('/', "")
        val safeReference = safeName(reference)
        return byName[key(if (directory.isEmpty()) safeReference else "$directory/$safeReference")] ?: throw IOException("游戏缺少明确引用的文件：$reference")
    }

    @Throws(IOException::class)
    fun roots(playlists: Map<String, ByteArray>): List<Member> {
        val m3u = members.filter { extension(it.name) in setOf("m3u", "m3u8") }
        if (m3u.isNotEmpty()) {
            // More than one playlist is ambiguous, and the playlist's bytes must be supplied under
            // its file ID.
            if (m3u.size != 1) throw IOException("")
            val playlist = m3u.single()
            val raw = playlists[playlist.file.id] ?: throw IOException("")
            // getValue throws if the playlist yields a name that is missing from the index.
            return OpticalPlaylist.ordered(raw, playlist.name, members.map { it.name }).map { byName.getValue(key(it)) }
        }
        val markers = members.filter { extension(it.name) in setOf("cue", "ccd", "mds", "chd", "fcps1", "fcmcd", "fcpcecd", "fcsat") }
        // Bare iso, img or bin images are used only when no descriptor file exists.
        val disks = markers.ifEmpty { members.filter { extension(it.name) in setOf("iso", "img", "bin") } }
        if (disks.isEmpty() || disks.size > 8) throw IOException("游戏没有 1–8 份明确的光盘来源")
        // 没有描述文件时只接受单个镜像。
        if (markers.isEmpty() && disks.size != 1) throw IOException("缺少轨道或多碟清单，不能猜测多个镜像的用途")
        val markerFormats = markers.map { extension(it.name) }
        // Descriptors of mixed formats, such as cue together with chd, are rejected.
        if (markerFormats.distinct().size > 1) throw IOException("")
        return disks.sortedWith { a, b -> natural(a.name, b.name) }
    }

    companion object {
        fun extension(name: String) = name.substringAfterLast('.', "").lowercase()

        fun key(name: String) =
            Normalizer.normalize(name.replace('\\', '/'), Normalizer.Form.NFC).lowercase()

        fun safeName(raw: String): String {
            val value = raw.replace('\\', '/')
            // Rejects empty names, absolute paths, colons and control characters, then any empty,
            // "." or ".." segment.
            if (value.isEmpty() || value.startsWith('/') || ':' in value || value.any { it < ' ' || it == '\u007F' }) throw IOException("游戏文件包含不安全的相对路径")
            value.split('/').forEach { if (it.isEmpty() || it == "." || it == "..") throw IOException("游戏文件包含不安全的相对路径") }
            return value
        }

        @Throws(IOException::class)
        fun text(bytes: ByteArray, maximum: Int): String {
            if (bytes.size > maximum) throw IOException("光盘描述文件超过预算")
            val charset = when {
                // 按 BOM 选择 UTF-16 字节序，否则按 UTF-8 严格解码。
                bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16LE
                bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16BE
                else -> Charsets.UTF_8
            }
            try {
                return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString().removePrefix("\uFEFF")
            } catch (error: CharacterCodingException) {
                throw IOException("光盘描述文本编码无效", error)
            }
        }

        private fun commonDirectory(paths: List<String>): String {
            val first = paths.first().split('/').dropLast(1)
            // Finds the first folder level where any path differs: "A/B/x" and "A/C/y" give index
            // 1 and the prefix "A/".
            val prefix = first.indices.firstOrNull { i -> paths.any { it.split('/').getOrNull(i) != first[i] } } ?: first.size
            return if (prefix == 0) "" else first.take(prefix).joinToString("/") + "/"
        }

        fun natural(a: String, b: String): Int {
            val left = Regex("[0-9]+|[^0-9]+").findAll(key(a)).map { it.value }.toList()
            val right = Regex("[0-9]+|[^0-9]+").findAll(key(b)).map { it.value }.toList()
            for (i in 0 until minOf(left.size, right.size)) {
                // Digit runs compare by value after dropping leading zeros, by length first, so
                // "2" sorts before "10" and "007" equals "7".
                val comparison = if (left[i][0].isDigit() && right[i][0].isDigit()) left[i].trimStart('0').ifEmpty { "0" }.let { lhs -> right[i].trimStart('0').ifEmpty { "0" }.let { rhs -> if (lhs.length != rhs.length) lhs.length.compareTo(rhs.length) else lhs.compareTo(rhs) } } else left[i].compareTo(right[i])
                if (comparison != 0) return comparison
            }
            // Ties fall back to the run count, then to the raw names.
            return if (left.size != right.size) left.size.compareTo(right.size) else a.compareTo(b)
        }
    }
}
