/*
 * Parses CUE sheets, resolving each FILE line against the disc's member list and rewriting the
 * sheet so the lines name files in the sheet's own folder. `decode` first tries the text through
 * `RommFilePlan.text`. If that fails, it falls back to legacy encodings before handing off to
 * `bind`. `bind` repairs split FILE lines, matches references by `RommFilePlan.key`, and records
 * every repair it makes as a message. The result is a `Bound` holding the rewritten text, the
 * bound members in FILE order and the repair messages.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object OpticalCue {
    /**
     * Accepts either a quoted name or an unquoted one, followed by a BINARY or MOTOROLA type; the
     * groups are quoted name, unquoted name and type.
     */
    val fileLine = Regex("^\\s*FILE\\s+(?:\"([^\"]+)\"|(.+?))\\s+(BINARY|MOTOROLA)\\s*$", RegexOption.IGNORE_CASE)
    /**
     * Line endings are normalised first so CR-only and CRLF sheets split the same way.
     */
    fun references(text: String): List<String> = text.replace("\r\n", "\n").replace('\r', '\n').lineSequence().mapNotNull { line -> fileLine.matchEntire(line)?.let { it.groupValues[1].ifEmpty { it.groupValues[2] }.let { ref -> RommFilePlan.safeName(ref) } } }.toList()
    @Throws(IOException::class)
    fun decode(bytes: ByteArray, name: String, members: List<String>): Bound {
        if (bytes.size > 65536) throw IOException("CUE 超过 64 KiB")
        val strictText = try { RommFilePlan.text(bytes, 65536) } catch (strict: IOException) {
            // Bytes starting like a UTF-16 BOM are not retried as legacy text; the strict error is
            // rethrown.
            if (bytes.size >= 2 && (bytes[0] == 0xFF.toByte() || bytes[0] == 0xFE.toByte())) throw strict
            if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) throw strict
            // Each charset must decode strictly and also bind; results with identical text are
            // merged, so two decodings giving different sheets count as ambiguous.
            val bound = listOf("GB18030", "Shift_JIS").mapNotNull { charset -> try { val text = Charset.forName(charset).newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); bind(text, name, members) } catch (e: Exception) { null } }.distinctBy { it.text }
            if (bound.size != 1) throw IOException("CUE 旧编码无法唯一绑定，请另存为 UTF-8", strict)
            return bound.single().copy(repairs = bound.single().repairs + "已转换旧版 CUE 文本编码为 UTF-8")
        }
        return bind(strictText, name, members)
    }
    @Throws(IOException::class)
    private fun bind(raw: String, name: String, members: List<String>): Bound {
        val source = raw.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        if (source.any { it < ' ' && it != '\n' && it != '\t' || it == '\u007F' }) throw IOException("CUE 包含无效控制字符")
        val repairs = mutableListOf<String>()
        // Joins a FILE name whose BINARY type sits on the next line, e.g. `FILE "a.bin"` then
        // `BINARY` becomes `FILE "a.bin" BINARY`.
        val binaryBreak = Regex("(?im)^([ \\t]*FILE[ \\t]+(?:\"[^\"\\n]*\"|[^ \\t\\n]+))[ \\t]*\\n[ \\t]*(BINARY)[ \\t]*(?=\\n|$)")
        var repairedSource = source
        if (binaryBreak.containsMatchIn(source)) {
            repairedSource = binaryBreak.replace(source, "\$1 \$2")
            repairs += "合并 FILE 后明确存在的 BINARY 换行声明"
        }
        val keys = members.groupBy { RommFilePlan.key(it) }
        if (keys.values.any { it.size != 1 }) throw IOException("光盘文件存在大小写或 Unicode 冲突")
        // For "disc/game.cue" this is "disc"; for a bare "game.cue" it is empty.
        val cueFolder = name.substringBeforeLast('/', "")
        val binaries = members.filter { RommFilePlan.extension(it) == "bin" }
        val cues = members.filter { RommFilePlan.extension(it) == "cue" }
        val output = mutableListOf<String>(); val bindings = mutableListOf<String>(); val used = mutableSetOf<String>()
        for (line in repairedSource.split('\n')) {
            var resolvedLine = line
            val m = fileLine.matchEntire(resolvedLine)
            if (m == null) { output += resolvedLine; continue }
            val reference = m.groupValues[1].ifEmpty { m.groupValues[2] }; val normalized = reference.replace('\\', '/')
            val windowsPath = "^[A-Za-z]:/".toRegex().containsMatchIn(normalized)
            var base = if (windowsPath) normalized.substringAfterLast('/') else normalized
            // Validates the referenced name; the result itself is not used
            RommFilePlan.safeName(base)
            // Falls back only when the set holds exactly one BIN and one CUE, the reference ends
            // in .bin, and the BIN's stem matches the sheet's stem. For example, "Old.bin"
            // referenced from "x/Game.cue" binds to "x/Game.bin".
            val primary = if (cueFolder.isEmpty()) base else "$cueFolder/$base"; val found = keys[RommFilePlan.key(primary)]?.single() ?: run {
                if (binaries.size == 1 && cues.size == 1 && RommFilePlan.extension(base) == "bin" && RommFilePlan.key(binaries.single().substringBeforeLast('.')) == RommFilePlan.key(name.substringBeforeLast('.'))) {
                    repairs += "按唯一同名 CUE/BIN 修复过时文件名"
                    binaries.single().also { base = it.substringAfterLast('/') }
                } else null
            }
            // `used` stops two FILE lines from binding the same member.
            if (found == null || !used.add(RommFilePlan.key(found))) throw IOException("CUE 引用的 $reference 缺失或存在歧义")
            if (windowsPath) repairs += "将旧 Windows 路径绑定到光盘内的同名文件"
            bindings += found
            // For example, `FILE C:\g\a.bin BINARY` becomes `FILE "a.bin" BINARY`; untouched
            // references keep their original line.
            if (normalized != base || windowsPath) resolvedLine = "FILE \"$base\" ${m.groupValues[3]}"
            output += resolvedLine
        }
        if (bindings.isEmpty()) throw IOException("CUE 没有有效的 FILE 声明")
        return Bound(output.joinToString("\n"), bindings, repairs)
    }
    data class Bound(val text: String, val members: List<String>, val repairs: List<String>)
}
