/*
 * Lists and extracts the members of a ZIP archive holding optical disc images. entries walks the
 * ZIP structure from the end-of-central-directory record, including the ZIP64 records, through
 * every central header and its matching local header. It rejects any archive whose records
 * disagree, overlap, exceed size budgets or collide by name, and returns one Entry per regular
 * file. extract later hands such an Entry to a transport that writes the member's data to a fresh
 * file. It runs only after rechecking, against the Entry's snapshot, that the archive's length and
 * modification time have not changed.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.UUID
import java.util.zip.CRC32

object OpticalZip {
    /**
     * offset is where the member's data begins, past its local header, not where the header
     * begins. archiveBytes and modified record the archive's length and modification time when it
     * was listed, so extract can detect a changed source.
     */
    data class Entry(
        val name: String,
        val offset: Long,
        val packed: Long,
        val bytes: Long,
        val method: Int,
        val crc: Long,
        val archiveBytes: Long,
        val modified: Long,
    )

    /**
     * checkpoint runs once before each central header is read, letting a caller interrupt a long
     * listing. Any inconsistency throws an IOException rather than skipping the member.
     */
    fun entries(
        file: File,
        checkpoint: () -> Unit = {},
    ): List<Entry> {
        val length = file.length()
        val lastModified = file.lastModified()
        // The archive must be at least 22 bytes, the minimum end-of-central-directory record, and
        // at most 4 GiB.
        if (!PrivateMediaFile.regular(file) || length < 22 || length > 1L shl 32) {
            throw IOException("光盘 ZIP 不是有界普通文件")
        }
        return RandomAccessFile(file, "r").use { input ->
            val tailSize = minOf(length, 22 + 65_535L).toInt()
            val tail = ByteArray(tailSize)
            input.seek(length - tail.size)
            input.readFully(tail)
            // Scans backwards for the end-record signature whose comment length makes the record
            // end exactly at the end of the file. For example, in a 1,000-byte archive with no
            // comment the tail is the whole file, and the record is accepted at index 978 because
            // 978 + 22 + 0 = 1000.
            val eocd = (tail.size - 22 downTo 0).firstOrNull { index ->
                tail.number(index, 4) == 0x06054b50L && index + 22 + tail.number(index + 20, 2) == tail.size.toLong()
            } ?: throw IOException("ZIP 缺少完整目录结束记录")
            val localDisk = tail.number(eocd + 4, 2)
            val directoryDisk = tail.number(eocd + 6, 2)
            if (localDisk != 0L || directoryDisk != 0L) {
                throw IOException("不支持分卷 ZIP")
            }
            val diskEntries = tail.number(eocd + 8, 2)
            var count = tail.number(eocd + 10, 2)
            var directorySize = tail.number(eocd + 12, 4)
            var directoryOffset = tail.number(eocd + 16, 4)
            var endRecordOffset = length - tail.size + eocd
            if (diskEntries != count) {
                throw IOException("ZIP 分卷目录数量不符")
            }
            // A saturated count, size or offset means the real values live in the ZIP64 end
            // record, which a 20-byte locator placed just before this record points to.
            if (count == 0xffffL || directoryOffset == 0xffff_ffffL || directorySize == 0xffff_ffffL) {
                if (endRecordOffset < 20) {
                    throw IOException("ZIP64 定位器缺失")
                }
                input.seek(endRecordOffset - 20)
                val locator = ByteArray(20)
                input.readFully(locator)
                if (locator.number(0, 4) != 0x07064b50L || locator.number(4, 4) != 0L || locator.number(16, 4) != 1L) {
                    throw IOException("ZIP64 定位器或分卷无效")
                }
                endRecordOffset = locator.number(8, 8)
                // This is the locator's own position. The 56-byte ZIP64 record read below must end
                // at or before it.
                val locatorOffset = length - tail.size + eocd - 20
                if (endRecordOffset > locatorOffset - 56) {
                    throw IOException("ZIP64 目录记录越界")
                }
                input.seek(endRecordOffset)
                val sixtyFour = ByteArray(56)
                input.readFully(sixtyFour)
                // The ZIP64 size field excludes the 12 leading bytes, so this check requires the
                // record to end exactly where the locator begins. Both disk numbers must be zero,
                // and the per-disk and total entry counts must agree.
                if (
                    sixtyFour.number(0, 4) != 0x06064b50L ||
                    sixtyFour.number(4, 8) < 44 ||
                    sixtyFour.number(4, 8) > 64 * 1024 ||
                    12 + endRecordOffset + sixtyFour.number(4, 8) != locatorOffset ||
                    sixtyFour.number(16, 4) != 0L ||
                    sixtyFour.number(20, 4) != 0L ||
                    sixtyFour.number(24, 8) != sixtyFour.number(32, 8)
                ) {
                    throw IOException("ZIP64 目录记录无效")
                }
                count = sixtyFour.number(32, 8)
                directorySize = sixtyFour.number(40, 8)
                directoryOffset = sixtyFour.number(48, 8)
            }
            // The central directory must fill exactly the gap up to the end record, with no slack.
            // It may hold 1 to 4096 entries in at most 16 MiB.
            if (count !in 1..4096 || directorySize > 16_777_216L || directoryOffset > endRecordOffset || directorySize != endRecordOffset - directoryOffset) {
                throw IOException("ZIP 目录越界或超过预算")
            }
            input.seek(directoryOffset)
            val result = ArrayList<Entry>()
            val names = HashSet<String>()
            val extents = ArrayList<LongRange>()
            var total = 0L
            repeat(count.toInt()) {
                checkpoint()
                // Each central header is at least 46 bytes and must fit before the end record.
                if (input.filePointer > endRecordOffset - 46) {
                    throw IOException("ZIP 目录被截断")
                }
                val header = ByteArray(46)
                input.readFully(header)
                if (header.number(0, 4) != 0x02014b50L) {
                    throw IOException("ZIP 目录签名无效")
                }
                val flags = header.number(8, 2).toInt()
                val method = header.number(10, 2).toInt()
                val nameSize = header.number(28, 2).toInt()
                val extraSize = header.number(30, 2).toInt()
                val commentSize = header.number(32, 2).toInt()
                val encrypted = flags and 0x1 != 0
                val unsupported =
                    flags and 0x2041 != 0 ||
                    method !in setOf(0, 8) ||
                    nameSize !in 1..4096 ||
                    input.filePointer + nameSize + extraSize + commentSize > endRecordOffset
                // Encryption is reported as a password failure, separately from the other
                // unsupported cases. That is why the checks are computed first and then tested in
                // this order.
                if (encrypted) throw ArchivePasswordFailure(-8)
                if (unsupported) {
                    throw IOException("ZIP 加密、压缩方式或成员名称不受支持")
                }
                val nameBytes = ByteArray(nameSize)
                input.readFully(nameBytes)
                val extra = ByteArray(extraSize)
                input.readFully(extra)
                // Member comments are skipped, not read.
                input.seek(input.filePointer + commentSize)
                var bytes = header.number(24, 4)
                var packed = header.number(20, 4)
                var offset = header.number(42, 4)
                var disk = header.number(34, 2)
                val fields = mutableMapOf<Int, ByteArray>()
                var pointer = 0
                while (pointer < extra.size) {
                    if (pointer > extra.size - 4) {
                        throw IOException("ZIP 扩展字段被截断")
                    }
                    val identifier = extra.number(pointer, 2).toInt()
                    val size = extra.number(pointer + 2, 2).toInt()
                    pointer += 4
                    if (size > extra.size - pointer || fields.put(identifier, extra.copyOfRange(pointer, pointer + size)) != null) {
                        throw IOException("ZIP 扩展字段越界或重复")
                    }
                    pointer += size
                }
                // The ZIP64 extra field stores only the values that were saturated, in the fixed
                // order uncompressed size, compressed size, offset, disk. consume therefore reads
                // them sequentially.
                if (bytes == 0xffff_ffffL || packed == 0xffff_ffffL || offset == 0xffff_ffffL || disk == 0xffffL) {
                    val payload = fields[0x0001] ?: throw IOException("ZIP64 成员缺少长度字段")
                    var cursor = 0
                    fun consume(size: Int): Long {
                        val value = payload.number(cursor, size)
                        cursor += size
                        return value
                    }
                    if (bytes == 0xffff_ffffL) bytes = consume(8)
                    if (packed == 0xffff_ffffL) packed = consume(8)
                    if (offset == 0xffff_ffffL) offset = consume(8)
                    if (disk == 0xffffL) disk = consume(4)
                }
                if (disk != 0L || bytes > 1L shl 32 || packed > 1L shl 32) {
                    throw IOException("ZIP 成员属于其他分卷或超过预算")
                }
                // Names are decoded as UTF-8 when general-purpose bit 0x800 is set, otherwise as
                // CP437.
                val charset = if (flags and 0x800 != 0) Charsets.UTF_8 else Charset.forName("CP437")
                var name = nameBytes.decode(charset)
                // A version-1 Unicode path field replaces the decoded name only if its CRC32
                // matches the raw name bytes. A mismatch aborts the listing instead of falling
                // back to the raw name.
                fields[0x7075]?.let { unicode ->
                    val crc = CRC32().also { it.update(nameBytes) }.value
                    if (
                        unicode.size < 5 ||
                        unicode[0] != 1.toByte() ||
                        unicode.number(1, 4) != crc
                    ) {
                        throw IOException("ZIP Unicode 文件名校验失败")
                    }
                    name = unicode.copyOfRange(5, unicode.size).decode(Charsets.UTF_8)
                }
                // Reads the file-type bits from the upper half of the external attributes. Zero
                // (no type recorded), directory and regular file are accepted.
                val nativeType = (header.number(38, 4) ushr 16).toInt() and 0xf000
                if (nativeType !in setOf(0, 0x4000, 0x8000)) {
                    throw IOException("ZIP不允许链接、设备或其他非普通成员")
                }
                val directory = name.endsWith('/')
                if (directory) name = name.dropLast(1)
                val safeName = RommFilePlan.safeName(name)
                // Directory names are reserved here too, so a later file with the same key is
                // rejected even though directories are never returned.
                if (!names.add(RommFilePlan.key(safeName))) {
                    throw IOException("ZIP 存在重复、大小写或 Unicode 冲突路径")
                }
                if (offset > directoryOffset - 30) {
                    throw IOException("ZIP 本地头越界")
                }
                // Remembers the position in the central directory, which is restored after peeking
                // at the local header.
                val position = input.filePointer
                input.seek(offset)
                val local = ByteArray(30)
                input.readFully(local)
                if (local.number(0, 4) != 0x04034b50L || local.number(6, 2).toInt() != flags || local.number(8, 2).toInt() != method) {
                    throw IOException("ZIP 本地头与完整目录不一致")
                }
                val localNameSize = local.number(26, 2).toInt()
                val localExtraSize = local.number(28, 2)
                // The payload offset uses the local header's own extra length, which may differ
                // from the central one. For example, offset 100, name 8 and local extra 4 give 30
                // + 100 + 8 + 4 = 142.
                val payloadOffset = 30L + offset + localNameSize + localExtraSize
                if (localNameSize != nameSize || payloadOffset > directoryOffset) {
                    throw IOException("ZIP 本地名称或扩展越界")
                }
                val localName = ByteArray(localNameSize)
                input.readFully(localName)
                if (!localName.contentEquals(nameBytes)) {
                    throw IOException("ZIP 本地文件名与目录不符")
                }
                // Without a data descriptor (bit 0x8), the local CRC and sizes must match the
                // central ones. A local size of 0xffffffff is tolerated as a ZIP64 placeholder.
                if (flags and 0x8 == 0) {
                    if (
                        local.number(14, 4) != header.number(16, 4) ||
                        (local.number(18, 4) != 0xffff_ffffL && local.number(18, 4) != packed) ||
                        (local.number(22, 4) != 0xffff_ffffL && local.number(22, 4) != bytes)
                    ) {
                        throw IOException("ZIP本地CRC/长度与目录冲突")
                    }
                }
                if (nativeType == 0x4000 && !directory || nativeType == 0x8000 && directory) {
                    throw IOException("ZIP成员类型与目录标记冲突")
                }
                val end = payloadOffset + packed
                // Each extent runs from the local header to the end of the data, so any shared
                // byte counts as an overlap. For example, extents 100 until 200 and 150 until 250
                // are rejected because 100 < 250 and 150 <= 199.
                if (packed > directoryOffset - payloadOffset || extents.any { range -> range.first < end && offset <= range.last }) {
                    throw IOException("ZIP 成员范围重叠或越过目录")
                }
                extents.add(offset until end)
                input.seek(position)
                if (directory && bytes != 0L) {
                    throw IOException("ZIP 目录项含未声明数据")
                }
                // The running total caps the combined uncompressed size of all files at 4 GiB.
                if (!directory) {
                    total += bytes
                    if (total > 4L shl 30) {
                        throw IOException("ZIP 展开总量超过 4 GiB")
                    }
                    result.add(Entry(safeName, payloadOffset, packed, bytes, method, header.number(16, 4), length, lastModified))
                }
            }
            // The loop must land exactly on the end record. The archive's length and modification
            // time are compared again to catch a change made during the scan.
            if (input.filePointer != endRecordOffset || result.isEmpty() || length != file.length() || lastModified != file.lastModified()) {
                throw IOException("ZIP 目录不完整或源件已变化")
            }
            // Rejects a file whose key is a path prefix of another file's key, such as "a"
            // alongside "a/b". Only files are compared, because directories were not added to the
            // result.
            for (file in result) {
                for (other in result) {
                    if (file !== other && RommFilePlan.key(other.name).startsWith(RommFilePlan.key(file.name) + "/")) {
                        throw IOException("ZIP 文件与目录路径冲突")
                    }
                }
            }
            result
        }
    }

    fun extract(
        archive: File,
        entry: Entry,
        directory: File,
        checkpoint: () -> Unit,
        transport: ((File, Entry, File) -> Unit)? = null,
    ): File {
        checkpoint()
        // Compares the archive with the snapshot stored in the Entry. This catches a replacement
        // made after listing, not one made during the copy.
        if (archive.length() != entry.archiveBytes || archive.lastModified() != entry.modified) {
            throw IOException("ZIP 源件在目录预检后发生变化")
        }
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("无法创建光盘准备目录")
        }
        // Reserves the member's uncompressed size before any output is written.
        RommPreparationBudget.reserve(entry.bytes)
        // The output name is random, so the written path never comes from archive content.
        val result = File(directory, "${UUID.randomUUID()}.member")
        // An injected transport replaces the native extractor. The native path receives the
        // payload range, method and CRC, and calls checkpoint while it runs.
        if (transport != null) transport(archive, entry, result) else NativeOpticalTransport.extractZip(
            archive.absolutePath,
            entry.offset,
            entry.packed,
            entry.bytes,
            entry.method,
            entry.crc,
            result.absolutePath,
        ) { checkpoint() }
        return result
    }

    private fun ByteArray.number(offset: Int, width: Int): Long =
        OpticalPackageWriter.number(this, offset, width)

}

/**
 * Decoding reports malformed or unmappable bytes instead of replacing them, so an invalid name
 * fails as an IOException.
 */
private fun ByteArray.decode(charset: Charset): String {
    try {
        return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(this)).toString()
    } catch (error: CharacterCodingException) {
        throw IOException("ZIP 成员文件名编码无效", error)
    }
}
