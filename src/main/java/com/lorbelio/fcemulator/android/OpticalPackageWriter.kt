/*
 * Packs one to eight raw-sector optical discs into a single file and reads such a file back. write
 * first rewrites each cue sheet through canonicalCue so its FILE lines name numbered members, and
 * checks every track slice and SBI blob. It then emits a 24-byte header, one 64-byte entry per
 * member, per-disc cue lengths for multi-disc packages, the cue texts, and finally the member
 * bytes in entry order. read parses the same layout, requires members to be contiguous and to end
 * exactly at the file's end, and rebuilds each Disc with slices pointing into the package. number
 * and le are the little-endian decoder and encoder both sides share.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale

/** Streams optical source bytes into a canonical package without loading a disc in memory. */
object OpticalPackageWriter {
    /**
     * The per-disc limit of 1 GiB is summed over that disc's slices; the 4 GiB package limit is
     * enforced by both write and read.
     */
    const val MAX_DISC_BYTES = 1L shl 30
    const val MAX_PACKAGE_BYTES = 4L shl 30
    /**
     * bytes defaults to the file's full length, which only fits the range checks in write when
     * offset is 0.
     */
    data class Slice(val file: File, val offset: Long = 0, val bytes: Long = file.length())
    data class Disc(val cue: String, val members: List<Slice>, val sbi: ByteArray? = null) {
        /**
         * The hash covers the SBI contents rather than the array reference, and a missing SBI
         * contributes 0.
         */
        override fun hashCode(): Int = 31 * (31 * cue.hashCode() + members.hashCode()) + (sbi?.contentHashCode() ?: 0)
    }

    @Throws(IOException::class)
    fun write(discs: List<Disc>, output: File, checkpoint: () -> Unit = {}) {
        // Refusing an existing output means a package is never written over a file, and the 8-disc
        // cap matches the multi-disc range read accepts.
        if (discs.isEmpty() || discs.size > 8 || output.exists()) {
            throw IOException("光盘包必须有 1–8 张光盘，且输出不得覆盖已有文件")
        }
        val slices = ArrayList<Slice>(); val normalized = ArrayList<ByteArray>()
        val snapshots = HashMap<File, Pair<Long, Long>>()
        discs.forEach { disc ->
            checkpoint(); val cue = canonicalCue(disc.cue, slices.size)
            if (cue.second != disc.members.size || disc.members.isEmpty()) {
                throw IOException("CUE 引用与轨道成员数量不符")
            }
            var privateDiscBytes = 0L
            disc.members.forEach { slice ->
            val source = slice.file
            // A 4704-byte slice at offset 0 of a 4704-byte file passes; the same slice at offset
            // 2352 fails because it runs past the end.
            if (!PrivateMediaFile.regular(source) || source.canonicalFile == output.canonicalFile ||
                slice.offset < 0 || slice.bytes <= 0 || slice.bytes % 2352 != 0L || slice.offset > source.length() || slice.bytes > source.length() - slice.offset) {
                throw IOException("光盘轨道不是安全且完整的 2352 字节扇区范围")
            }
            privateDiscBytes += slice.bytes
            if (privateDiscBytes > MAX_DISC_BYTES) throw IOException("")
            // Length and modification time are recorded per source file for the check after
            // copying; a file used by several slices keeps one entry.
            snapshots[source] = source.length() to source.lastModified(); slices.add(slice)
        }
            disc.sbi?.let(::validateSBI)
            normalized.add(cue.first)
        }
        // Each disc adds its slices plus one entry if it has an SBI blob; the 99 cap keeps member
        // names to two digits.
        val records = discs.count { it.sbi != null }; val entries = slices.size + records
        if (entries !in 1..<100) throw IOException("光盘包超过 99 个轨道及保护记录成员")
        val version = if (discs.size > 1) 2L else 1L; val cueSize = normalized.sumOf { it.size }.toLong()
        // offset is where member data begins: one disc, two slices, no SBI and a 200-byte cue give
        // 24 + 2*64 + 0 + 200 = 352.
        var offset = 24L + entries * 64L + (if (version == 2L) discs.size * 4L else 0L) + cueSize
        val packageBytes = offset + slices.sumOf { it.bytes } + discs.sumOf { it.sbi?.size?.toLong() ?: 0L }
        if (packageBytes > MAX_PACKAGE_BYTES) throw IOException("")
        RommPreparationBudget.reserve(packageBytes)
        val header = ByteArrayOutputStream()
        // After the 8-byte magic come four 4-byte little-endian fields: version, entry count,
        // total cue bytes, and disc count (0 for version 1).
        header.write("FCPS1PKG".toByteArray(Charsets.US_ASCII)); le(header, version, 4); le(header, entries.toLong(), 4)
        le(header, cueSize, 4); le(header, if (version == 2L) discs.size.toLong() else 0L, 4)
        // Bin entries get consecutive offsets in slice order and SBI entries follow, which is the
        // order the data is copied and the contiguity read demands.
        slices.forEachIndexed { i, slice -> entry(header, "%02d.bin".format(Locale.ROOT, i + 1), offset, slice.bytes); offset += slice.bytes }
        // SBI entries are named after the disc's position, so the second disc's blob is 02.sbi
        // even when the first disc has none.
        discs.forEachIndexed { i, disc -> disc.sbi?.let { entry(header, "%02d.sbi".format(Locale.ROOT, i + 1), offset, it.size.toLong()); offset += it.size } }
        if (version == 2L) normalized.forEach { le(header, it.size.toLong(), 4) }
        normalized.forEach(header::write); output.parentFile?.mkdirs()
        // Creating the empty file atomically claims the path, so no other writer can overwrite it.
        if (!output.createNewFile()) throw IOException("无法独占创建临时光盘包")
        try {
            FileOutputStream(output).use { out ->
            out.write(header.toByteArray()); val buffer = ByteArray(1 shl 16)
            // Each slice is streamed from its offset in 64 KiB chunks; checkpoint runs before
            // every slice and chunk, and anything it throws reaches the catch below, which deletes
            // the partial output.
            slices.forEach { slice ->
                checkpoint()
                RandomAccessFile(slice.file, "r").use { input ->
                    input.seek(slice.offset); var remaining = slice.bytes
                    while (remaining > 0) {
                        checkpoint()
                        val count = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                        // A read yielding no bytes before the range is done means the source
                        // shrank after validation.
                        if (count <= 0) {
                            throw IOException("光盘轨道在准备期间被截断")
                        }
                        out.write(buffer, 0, count); remaining -= count
                    }
                }
            }
            // SBI blobs are written in disc order to match their entry offsets, and sync forces
            // the data to disk before the checks below.
            discs.forEach { checkpoint(); it.sbi?.let(out::write) }; out.fd.sync()
            }
            checkpoint()
            // Comparing against the snapshots detects sources changed during copying; with the
            // exact length check, the file then matches what its header describes.
            val unchanged = snapshots.all { (file, values) ->
                file.isFile && file.length() == values.first && file.lastModified() == values.second
            }
            if (output.length() != packageBytes || !unchanged) {
                throw IOException("光盘源件在准备期间发生变化")
            }
        } catch (e: Throwable) {
            // Any failure, Errors included, removes the file this call created so no partial
            // package remains.
            output.delete()
            throw e
        }
    }

    data class Layout(val discs: List<Disc>, val magic: String)

    @Throws(IOException::class)
    fun read(file: File): Layout {
        RandomAccessFile(file, "r").use { input ->
            if (file.length() < 24 || file.length() > MAX_PACKAGE_BYTES) {
                throw IOException("规范光盘包大小无效")
            }
            val header = ByteArray(24); input.readFully(header); val magic = String(header.copyOfRange(0, 8), Charsets.US_ASCII)
            // write produces only FCPS1PKG, but read also accepts three other magics that share
            // the layout.
            if (magic !in setOf("FCPS1PKG", "FCMCDPKG", "FCPCEPKG", "FCSATPKG")) {
                throw IOException("")
            }
            val version = number(header, 8, 4).toInt(); val entryCount = number(header, 12, 4).toInt(); val cueBytes = number(header, 16, 4).toInt(); var discCount = number(header, 20, 4).toInt()
            // Version 1 must declare disc count 0 and is read as one disc; version 2 must declare
            // 2 to 8.
            if (version == 1 && discCount == 0) {
                discCount = 1
            } else if (version != 2 || discCount !in 2..8) {
                throw IOException("规范光盘包版本或多碟数量无效")
            }
            if (entryCount !in 1..<100 || cueBytes !in 1..65536 * discCount) {
                throw IOException("")
            }
            var expected = 24L + entryCount * 64L + (if (version == 2) discCount * 4L else 0L) + cueBytes
            val entries = linkedMapOf<String, Slice>()
            repeat(entryCount) {
                val record = ByteArray(64); input.readFully(record)
                // The name ends at the first NUL within its 48-byte field; an empty name or a
                // nonzero byte after that NUL is rejected.
                val size = (0 until 48).firstOrNull { record[it] == 0.toByte() } ?: 48
                if (size == 0 || (size until 48).any { record[it] != 0.toByte() }) {
                    throw IOException("规范光盘包文件名无效")
                }
                val name = RommFilePlan.safeName(String(record.copyOfRange(0, size), Charsets.UTF_8))
                val at = number(record, 48, 8); val length = number(record, 56, 8)
                // Each member must start exactly where the previous one ended, the first right
                // after the cue texts, so the earlier write example puts it at 352; repeated keys
                // are rejected.
                if (at != expected || length <= 0 || length > file.length() - at || entries.put(RommFilePlan.key(name), Slice(file, at, length)) != null) {
                    throw IOException("")
                }
                expected += length
            }
            if (expected != file.length()) {
                throw IOException("")
            }
            // The stream now sits just past the entry table, where version 2 keeps its per-disc
            // lengths; version 1 uses the header total as its single length.
            val descriptionSizes = if (version == 2) IntArray(discCount) { ByteArray(4).also(input::readFully).let { number(it, 0, 4).toInt() } } else intArrayOf(cueBytes)
            if (descriptionSizes.any { it !in 1..65536 } || descriptionSizes.sum() != cueBytes) {
                throw IOException("规范光盘包多碟描述长度无效")
            }
            // All cue texts are read before the loop below seeks to SBI data, since those seeks
            // move the file pointer.
            val descriptions = descriptionSizes.map { size -> ByteArray(size).also(input::readFully).let { String(it, Charsets.UTF_8) } }
            val claimed = HashSet<String>(); val discs = ArrayList<Disc>(discCount)
            descriptions.forEachIndexed { index, cue ->
                val members = OpticalCue.references(cue).map { name ->
                    val key = RommFilePlan.key(name)
                    // claimed rejects a member referenced twice, across discs too, and lets the
                    // final check find members no disc uses.
                    if (!claimed.add(key)) {
                        throw IOException("规范光盘包重复引用轨道")
                    }
                    entries[key] ?: throw IOException("")
                }
                val sbiName = "%02d.sbi".format(Locale.ROOT, index + 1); val sbi = entries[sbiName]
                // 57348 is the largest size validateSBI accepts, checked before the buffer is
                // allocated.
                discs.add(Disc(cue, members, sbi?.let { if (it.bytes > 57348) throw IOException("")
                    claimed.add(sbiName); input.seek(it.offset); ByteArray(it.bytes.toInt()).also(input::readFully).also(OpticalPackageWriter::validateSBI) }))
            }
            if (claimed.size != entries.size) {
                throw IOException("规范光盘包包含未引用成员，不能忽略")
            }
            return Layout(discs, magic)
        }
    }

    @Throws(IOException::class)
    fun canonicalCue(text: String, firstFile: Int): Pair<ByteArray, Int> {
        var files = 0; var tracks = 0
        // A leading BOM is dropped and CRLF or lone CR endings become LF, so the output always
        // uses LF.
        val lines = text.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n').split(*charArrayOf('\n'))
            .map { line ->
                val value = line.trimEnd(); val match = OpticalCue.fileLine.matchEntire(value)
                if (match != null) {
                    // The name comes from whichever of the first two groups is non-empty and
                    // passes through RommFilePlan.safeName, but the rewritten line keeps only the
                    // numbered name and the mode.
                    if (match.groupValues[1].isEmpty()) {
                        match.groupValues[2]
                    } else {
                        match.groupValues[1]
                    }.let(RommFilePlan::safeName); files++; val mode = match.groupValues[3].uppercase(Locale.ROOT)
                    "FILE \"%02d.bin\" %s".format(Locale.ROOT, firstFile + files, mode)
                } else {
                    // A line starting with FILE that fails the fileLine pattern is rejected rather
                    // than kept unrewritten.
                    if (Regex("^\\s*FILE\\s+", RegexOption.IGNORE_CASE).containsMatchIn(value)) {
                        throw IOException("")
                    }
                    value
                }.also { _ ->
                    Regex("^\\s*TRACK\\s+\\d{1,2}\\s+(\\S+)\\s*$", RegexOption.IGNORE_CASE).find(value)?.let {
                        // Only raw 2352-byte track types pass, matching the sector checks in
                        // write.
                        if (it.groupValues[1].uppercase(Locale.ROOT) !in setOf("AUDIO", "MODE1/2352", "MODE2/2352")) {
                            throw IOException("CUE 需要原始 2352 字节轨道")
                        }
                        tracks++
                    }
                }
            }.toMutableList()
        // Trailing blank lines are removed and one final newline is added, so cues differing only
        // there produce the same bytes.
        while (lines.lastOrNull() == "") lines.removeAt(lines.lastIndex)
        val bytes = (lines.joinToString("\n") + "\n").toByteArray(Charsets.UTF_8)
        // firstFile + files above 99 would exceed the two-digit member names.
        if (files == 0 || firstFile + files > 99 || tracks == 0 || bytes.size > 65536) {
            throw IOException("CUE 轨道数量或描述大小无效")
        }
        return bytes to files
    }

    @Throws(IOException::class)
    fun validateSBI(bytes: ByteArray) {
        // An SBI blob is a 4-byte SBI\0 tag followed by whole 14-byte records: 18 bytes hold one
        // record and 57348 hold 4096.
        if (bytes.size !in 18..<57349 || (bytes.size - 4) % 14 != 0 || !bytes.copyOfRange(0, 4).contentEquals(byteArrayOf('S'.code.toByte(), 'B'.code.toByte(), 'I'.code.toByte(), 0))) {
            throw IOException("")
        }
        // Each record's first three bytes must be BCD with the second below 60 and the third below
        // 75, and its fourth byte must be 1; the other ten bytes are not checked. For example 0x02
        // 0x59 0x74 passes and 0x00 0x60 fails.
        val valid = (4 until bytes.size step 14).all { at ->
            (0..2).all { isBcd(bytes[at + it]) } && ((bytes[at+1].toInt() and 0xFF) shr 4) * 10 + (bytes[at+1].toInt() and 0xF) < 60 &&
                ((bytes[at+2].toInt() and 0xFF) shr 4) * 10 + (bytes[at+2].toInt() and 0xF) < 75 && bytes[at+3].toInt() == 1
        }
        if (!valid) {
            throw IOException("SBI 地址或记录类型无效")
        }
    }

    /**
     * A 64-byte entry is the UTF-8 name zero-padded to 48 bytes, then offset and length as 8-byte
     * little-endian values.
     */
    private fun entry(output: ByteArrayOutputStream, name: String, offset: Long, bytes: Long) { val record = ByteArray(48); name.toByteArray(Charsets.UTF_8).copyInto(record); output.write(record); le(output, offset, 8); le(output, bytes, 8) }
    /**
     * Writes the lowest bytes first: 352 in four bytes gives 0x60 0x01 0x00 0x00.
     */
    private fun le(output: ByteArrayOutputStream, value: Long, bytes: Int) { repeat(bytes) { output.write(((value ushr (it * 8)) and 0xFF).toInt()) } }
    @Throws(IOException::class)
    fun number(bytes: ByteArray, at: Int, size: Int): Long {
        // An 8-byte field with its top bit set is rejected so the result is never negative.
        if (at < 0 || size !in 1..8 || at > bytes.size - size || (size == 8 && bytes[at + 7] < 0)) {
            throw IOException("")
        }
        // Each byte is masked to 0..255 before shifting so sign extension cannot set higher bits.
        var value = 0L; repeat(size) { value = value or ((bytes[at + it].toLong() and 255) shl (it * 8)) }
        return value
    }
    /**
     * Both nibbles must be decimal digits: 0x59 passes, 0x5A does not.
     */
    private fun isBcd(value: Byte) = (value.toInt() and 15) < 10 && ((value.toInt() and 255) shr 4) < 10
}
