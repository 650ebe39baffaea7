/*
 * Turns a CloneCD descriptor or an MDS descriptor, together with its raw 2352-byte-per-sector
 * image, into a cue sheet and a list of byte slices of that image. A CloneCD subchannel file, when
 * given, can also add SBI data. Both entry points first validate the descriptor strictly and throw
 * IOException on anything they don't handle. They then walk the tracks in order, work out each
 * track's sector range and emit cue lines, using msf to format sector counts. The CloneCD path
 * cuts one slice per track file, while the MDS path keeps the whole image as one member named
 * disc.bin.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.Locale

object OpticalDescriptor {
    /**
     * Result of either conversion. cue is newline-joined with a trailing newline, and slices
     * follow the FILE lines of cue in the same order. sbi can only be set by ccd, and only when a
     * subchannel file was given.
     */
    data class Layout(
        val cue: String,
        val slices: List<OpticalPackageWriter.Slice>,
        val sbi: ByteArray? = null,
    )

    /**
     * text is the descriptor's contents and image the raw data file. checkpoint runs before each
     * track is examined and is also handed to the subchannel reader.
     */
    @Throws(IOException::class)
    fun ccd(
        text: String,
        image: File,
        sub: File?,
        checkpoint: () -> Unit,
    ): Layout {
        /**
         * start is the first sector stored in this track's file, including any INDEX 00 pregap.
         * index1 is the absolute sector where INDEX 01 begins.
         */
        data class Track(val mode: String, val start: Long, val index1: Long)

        val size = image.length()
        val sections = mutableMapOf<String, MutableMap<String, String>>()
        var active = ""
        /**
         * Parses the INI-like text. Section names and keys are upper-cased and values are kept as
         * written. Lines before the first section, or without '=', are skipped. A repeated header
         * reopens the same map, so a key repeated anywhere within a section is rejected.
         */
        text.lineSequence().forEach { raw ->
            val line = raw.trim()
            when {
                line.startsWith('[') && line.endsWith(']') -> {
                    active = line.drop(1).dropLast(1).uppercase(Locale.ROOT)
                    sections.getOrPut(active) { mutableMapOf() }
                }
                '=' in line && active.isNotEmpty() -> {
                    val key = line.substringBefore('=').trim().uppercase(Locale.ROOT)
                    val value = line.substringAfter('=').trim()
                    if (sections.getValue(active).put(key, value) != null) throw IOException("CloneCD 字段重复")
                }
            }
        }
        /**
         * The image must be non-empty, at most 1 GiB and a whole number of 2352-byte sectors. The
         * disc must declare exactly one session, and a missing DATATRACKSSCRAMBLED counts as 0.
         */
        if (
            !(image.isFile && size > 0L && size <= 1_073_741_824L && size % 2352L == 0L &&
                ccdNumber(sections, "DISC", "SESSIONS") == 1L &&
                ccdNumber(sections, "DISC", "DATATRACKSSCRAMBLED", 0L) == 0L)
        ) {
            throw IOException("CloneCD 需要单 session、未加扰的完整 2352 字节镜像")
        }
        val sectors = size / 2352L
        val count = ccdNumber(sections, "DISC", "TOCENTRIES")
        /**
         * TOCENTRIES must be 1 to 102. Entries are read as ENTRY 0 through ENTRY count-1.
         */
        if (count !in 1L..<103L) throw IOException("CloneCD TOC 数量无效")
        val tracks = mutableMapOf<Int, Pair<Int, Long>>()
        repeat(count.toInt()) { index ->
            val key = "ENTRY $index"
            val point = ccdNumber(sections, key, "POINT").toInt()
            if (ccdNumber(sections, key, "SESSION") != 1L) throw IOException("CloneCD 多 session 不可转换")
            // Points 1 to 99 are tracks and are stored as a control byte and a PLBA start. Besides
            // these, only A0, A1 and A2 are accepted, and they are otherwise ignored.
            if (point in 1..<100) {
                if (
                    tracks.put(
                        point,
                        ccdNumber(sections, key, "CONTROL").toInt() to ccdNumber(sections, key, "PLBA"),
                    ) != null
                ) {
                    throw IOException("CloneCD 轨道重复")
                }
            } else {
                if (point !in setOf(0xA0, 0xA1, 0xA2)) throw IOException("CloneCD TOC Point 不受支持")
            }
        }
        /**
         * Track numbers must run 1..n without gaps. For example, points {1, 2, 4} sort to [1, 2,
         * 4], which is not [1, 2, 3], so the TOC is rejected.
         */
        if (tracks.isEmpty() || tracks.keys.sorted() != (1..tracks.size).toList()) {
            throw IOException("CloneCD 轨道须从 1 连续编号")
        }
        /**
         * The subchannel's pregaps provide the INDEX 0 default below, and its sbi() result goes
         * into the Layout.
         */
        val subchannel = sub?.let { OpticalSubchannel.read(it, sectors, checkpoint) }
        val parsed = mutableListOf<Track>()
        RandomAccessFile(image, "r").use { input ->
            for (number in 1..tracks.size) {
                checkpoint()
                val entry = tracks.getValue(number)
                val start = entry.second
                val key = "TRACK $number"
                // Control bit 4 marks a data track. It picks the default mode and must agree with
                // the final mode.
                val data = entry.first and 4 != 0
                // INDEX 1 falls back to the TOC PLBA. INDEX 0 falls back to the pregap the
                // subchannel reported for this track, otherwise to INDEX 1, which means no pregap.
                val index1 = ccdNumber(sections, key, "INDEX 1", start)
                val index0 = ccdNumber(
                    sections,
                    key,
                    "INDEX 0",
                    subchannel?.pregaps?.get(number) ?: index1,
                )
                var mode = ccdNumber(sections, key, "MODE", if (data) 1L else 0L).toInt()
                // Without a [TRACK n] section the mode is read from the sector header.
                if (key !in sections && data) {
                    if (index1 !in 0L..<sectors) throw IOException("CloneCD 数据轨地址越界")
                    // Byte 15 of a raw sector follows the 12-byte sync and the 3-byte address, so
                    // it is the mode byte. The bounds check above keeps this seek inside the
                    // image.
                    input.seek(index1 * 2352L + 15L)
                    mode = input.readUnsignedByte()
                }
                // A [TRACK n] INDEX 1 must equal the TOC PLBA, and the mode must be nonzero
                // exactly when the data bit is set.
                if (mode !in 0..2 || (mode != 0) != data || index1 != start) {
                    throw IOException("CloneCD MODE/INDEX 与 TOC 不符")
                }
                // Track 1 always starts at sector 0, so every sector before its INDEX 01 lands in
                // 01.bin. Later tracks start at the earlier of INDEX 0 and INDEX 1, which takes in
                // their pregap.
                parsed += Track(
                    if (mode == 0) "AUDIO" else "MODE$mode/2352",
                    if (number == 1) 0L else minOf(index0, index1),
                    index1,
                )
            }
        }
        if (parsed.first().mode == "AUDIO") throw IOException("光盘第一轨必须是数据轨")
        val cue = mutableListOf<String>()
        val slices = mutableListOf<OpticalPackageWriter.Slice>()
        parsed.forEachIndexed { index, track ->
            val next = parsed.getOrNull(index + 1)?.start ?: sectors
            if (!(track.start >= 0L && track.index1 >= track.start && next > track.index1 && next <= sectors)) {
                throw IOException("CloneCD 轨道范围越界或重叠")
            }
            val member = String.format(Locale.ROOT, "%02d.bin", index + 1)
            cue += "FILE \"$member\" BINARY"
            cue += String.format(Locale.ROOT, "  TRACK %02d %s", index + 1, track.mode)
            // Example: INDEX 0 = 1000 and INDEX 1 = 1150 give start 1000, an INDEX 00 at 00:00:00
            // and INDEX 01 at msf(150) = 00:02:00 inside that track's own file.
            if (track.index1 > track.start) cue += "    INDEX 00 00:00:00"
            cue += "    INDEX 01 ${msf(track.index1 - track.start)}"
            slices += OpticalPackageWriter.Slice(image, track.start * 2352L, (next - track.start) * 2352L)
        }
        return Layout(cue.joinToString("\n") + "\n", slices, subchannel?.sbi())
    }

    /**
     * Looks up a section and key, both expected upper-case. A missing value returns default, or
     * throws when there is no default. A 0x prefix is read as hex and anything else as signed
     * decimal, so "0x" alone or "1.5" throws.
     */
    private fun ccdNumber(
        sections: Map<String, Map<String, String>>,
        section: String,
        key: String,
        default: Long? = null,
    ): Long {
        val string = sections[section]?.get(key)
        if (string == null) {
            if (default == null) throw IOException("CloneCD 缺少 [$section] $key")
            return default
        }
        val parsed =
            if (string.startsWith("0x", ignoreCase = true)) {
                string.drop(2).toLongOrNull(16)
            } else {
                string.toLongOrNull()
            }
        return parsed ?: throw IOException("CloneCD 整数字段无效")
    }

    /**
     * bytes is the MDS descriptor and image the data file. actualName is compared with the MDF
     * name the descriptor declares. Every structure read goes through claim, so offsets that leave
     * the buffer or overlap another structure throw.
     */
    @Throws(IOException::class)
    fun mds(bytes: ByteArray, image: File, actualName: String = image.name): Layout {
        // pregap and length come from the track's index record, lba from the track entry, and
        // offset is the byte position of the track's data in the image.
        data class Track(
            val mode: String,
            val control: Int,
            val lba: Long,
            val length: Long,
            val pregap: Long,
            val offset: Long,
        )

        val size = image.length()
        // The descriptor must be 88 bytes to 1 MiB and start with a 16-byte ASCII signature. The
        // image follows the same size rules as ccd.
        if (
            !(bytes.size in 88..<1_048_577 && image.isFile && size > 0L &&
                size <= 1_073_741_824L && size % 2352L == 0L &&
                bytes.copyOfRange(0, 16).toString(Charsets.US_ASCII) == "MEDIA DESCRIPTOR")
        ) {
            throw IOException("MDS/MDF 标记或大小无效")
        }
        // Byte ranges already handed out by claim. They are inclusive ranges, so the overlap test
        // compares against last + 1.
        val reserved = mutableListOf<LongRange>()
        // Reserves a byte range of the descriptor; structures must stay in bounds and never overlap.
        fun claim(offset: Long, length: Long): Int {
            // Example: with 0..87 reserved, claim(80, 24) fails because 80 < 88 and 0 <= 103.
            if (
                !(offset >= 0L && length > 0L && offset <= bytes.size - length &&
                    reserved.none { offset < it.last + 1L && it.first <= offset + length - 1L })
            ) {
                throw IOException("MDS 结构越界或重叠")
            }
            reserved += offset until offset + length
            return offset.toInt()
        }
        fun number(offset: Int, width: Int = 4): Long =
            OpticalPackageWriter.number(bytes, offset, width)
        // Truncates the 4-byte value to Int and sign-extends it, which lets the session start
        // compare equal to -150.
        fun int(offset: Int): Long = number(offset).toInt().toLong()
        // Converts an absolute MSF triple to an LBA.
        fun msfAt(offset: Int): Long {
            if (
                !(offset >= 0 && offset <= bytes.size - 3 && (bytes[offset].toInt() and 0xff) < 100 &&
                    (bytes[offset + 1].toInt() and 0xff) < 60 && (bytes[offset + 2].toInt() and 0xff) < 75)
            ) {
                throw IOException("MDS MSF 无效")
            }
            // Example: 00:02:00 gives (0*60+2)*75+0-150 = 0, so LBA 0 lies two seconds into the
            // disc.
            return ((bytes[offset].toInt() and 0xff) * 60L + (bytes[offset + 1].toInt() and 0xff)) * 75L +
                (bytes[offset + 2].toInt() and 0xff) - 150L
        }
        // Header fields at fixed offsets must hold exactly these values. Any other layout is
        // rejected before anything is claimed.
        if (
            !(bytes[16].toInt() == 1 && (bytes[17].toInt() and 0xff) <= 5 &&
                number(18, 2) in 0L..2L && number(20, 2) == 1L && number(26, 2) == 0L &&
                number(36) == 0L && number(64) == 0L && number(84) == 0L)
        ) {
            throw IOException("MDS 需要无附加保护的单 session CD v1")
        }
        // The header is claimed first, so no later structure may overlap it.
        claim(0, 88)
        // The 24-byte session block sits at the offset stored at byte 80. Its start must be -150,
        // the fields at +8 and +12 must be 1, and the entry count at +10 must equal the track
        // count plus three.
        val bOff = claim(number(80), 24)
        val tracks = number(bOff + 14, 2).toInt()
        val allTracks = bytes[bOff + 10].toInt() and 0xff
        if (
            !(int(bOff) == -150L && number(bOff + 8, 2) == 1L && number(bOff + 12, 2) == 1L &&
                tracks in 1..<100 && bytes[bOff + 11].toInt() == 3 && allTracks == tracks + 3)
        ) {
            throw IOException("MDS session/轨道数量无效")
        }
        // Entries are 80 bytes each, starting at the offset stored at session +20. The A0, A1 and
        // A2 points come first, then one entry per track.
        val tOff = claim(number(bOff + 20), allTracks * 80L)
        listOf(0xA0, 0xA1, 0xA2).forEachIndexed { index, point ->
            val offset = tOff + index * 80
            if (
                !((bytes[offset + 4].toInt() and 0xff) == point &&
                    bytes[offset + 3].toInt() == 0 &&
                    ((bytes[offset + 2].toInt() and 0xff) ushr 4) == 1)
            ) {
                throw IOException("MDS lead-in 无效")
            }
        }
        // Byte 9 of the A0 entry must be 1. Byte 9 of the A1 entry (tOff + 89) must equal the
        // track count.
        if (
            !(bytes[tOff + 9].toInt() == 1 &&
                (bytes[tOff + 89].toInt() and 0xff) == tracks &&
                (bytes[tOff + 10].toInt() and 0xff) in setOf(0x00, 0x10, 0x20))
        ) {
            throw IOException("MDS 首末轨道无效")
        }
        // The MSF at byte 9 of the A2 entry (tOff + 169) is the lead-out. It must match the
        // session value at +4 and is checked later against the end of the last track.
        val leadOut = msfAt(tOff + 169)
        if (leadOut <= 0L || leadOut != int(bOff + 4)) throw IOException("MDS lead-out 不符")

        val parsed = mutableListOf<Track>()
        val files = mutableSetOf<Long>()
        repeat(tracks) { index ->
            val offset = tOff + (index + 3) * 80
            // The low 3 bits select the mode: 1 is audio, 2 is MODE1, and every other accepted
            // code becomes MODE2. Code 6 is refused.
            val modeCode = bytes[offset].toInt() and 7
            if (
                !((bytes[offset + 4].toInt() and 0xff) == index + 1 &&
                    bytes[offset + 3].toInt() == 0 && bytes[offset + 1].toInt() == 0 &&
                    number(offset + 16, 2) == 2352L &&
                    (bytes[offset].toInt() and 0xff) >= 0xA0 &&
                    modeCode in setOf(0, 1, 2, 3, 4, 5, 7) &&
                    ((bytes[offset + 2].toInt() and 0xff) ushr 4) == 1 &&
                    number(offset + 48) == 1L)
            ) {
                throw IOException("MDS 轨道或子通道格式不受支持")
            }
            val mode = if (modeCode == 1) "AUDIO" else if (modeCode == 2) "MODE1/2352" else "MODE2/2352"
            val control = bytes[offset + 2].toInt() and 0xF
            if ((control and 4 != 0) != (mode != "AUDIO")) throw IOException("MDS 控制位与轨道模式不符")
            // Each track points at an 8-byte record holding its pregap and its length in sectors.
            val indexRecord = claim(number(offset + 12), 8)
            val pregap = number(indexRecord)
            val length = number(indexRecord + 4)
            val lba = int(offset + 36)
            val mdfOffset = number(offset + 40, 8)
            // The MSF at entry byte 9 must agree with the LBA at +36. The track's image offset
            // must be sector-aligned and not past the image end.
            if (
                !(length in 1L..<450000L && pregap < 450000L && lba >= 0L &&
                    msfAt(offset + 9) == lba && mdfOffset <= size && mdfOffset % 2352L == 0L)
            ) {
                throw IOException("MDS 轨道地址/长度无效")
            }
            val fileOffset = number(offset + 52)
            // Tracks may share one file record. Any record already checked is skipped, because
            // claiming it again would be rejected as an overlap.
            if (files.add(fileOffset)) {
                val pathRecord = claim(fileOffset, 16)
                val start = number(pathRecord).toInt()
                val encoding = number(pathRecord + 4).toInt()
                // Encoding 1 is read as UTF-16LE with a two-byte terminator, and 0 as UTF-8 with a
                // one-byte terminator. The scan stops at the terminator and gives up after about
                // 4096 bytes.
                val step = if (encoding == 1) 2 else 1
                if (encoding !in 0..1 || start !in 88..<bytes.size) throw IOException("MDS MDF 文件名偏移无效")
                var end = start
                while (end + step <= bytes.size && end - start <= 4096) {
                    if (bytes[end] == 0.toByte() && (encoding != 1 || bytes[end + 1] == 0.toByte())) break
                    end += step
                }
                if (end + step > bytes.size || end - start > 4096) throw IOException("MDS MDF 文件名被截断")
                // The claimed range includes the terminator.
                claim(start.toLong(), (end - start + step).toLong())
                val name =
                    String(
                        bytes.copyOfRange(start, end),
                        if (encoding == 1) Charsets.UTF_16LE else Charsets.UTF_8,
                    )
                // The name must be a bare .mdf name with no separators, quotes, control
                // characters, '..' or '?'. It must be either the literal *.mdf, or a name without
                // '*' whose RommFilePlan.key equals that of actualName.
                if (
                    !(".." !in name &&
                        name.none { it in '\u0000'..'\u001F' || it == '\u007F' || it in "\\/:\"" } &&
                        name.endsWith(".mdf", ignoreCase = true) &&
                        '?' !in name &&
                        (name == "*.mdf" ||
                            ('*' !in name && RommFilePlan.key(name) == RommFilePlan.key(actualName))))
                ) {
                    throw IOException("MDS 声明的 MDF 与明确成员名称不符")
                }
            }
            parsed += Track(mode, control, lba, length, pregap, mdfOffset)
        }
            // The whole image is one member, and every cue position is an offset into it.
            val cue = mutableListOf("FILE \"disc.bin\" BINARY")
        parsed.forEachIndexed { index, track ->
            val next = parsed.getOrNull(index + 1)?.offset ?: size
            val length = next - track.offset
            // The first track must begin the image at offset 0 and LBA 0 with a pregap of 0 or
            // 150. Each later LBA must equal the previous LBA plus its length plus this track's
            // pregap.
            val first =
                track.offset == 0L && track.lba == 0L && track.pregap in setOf(0L, 150L)
            if (
                !((index != 0 || first) &&
                    (index == 0 || track.lba == parsed[index - 1].lba + parsed[index - 1].length + track.pregap))
            ) {
                throw IOException("MDS 轨道地址不连续")
            }
            // The MDF may also hold the pregap sectors in front of the track.
            val leadInStored = index > 0 && track.pregap > 0 && length == track.length * 2352L + track.pregap * 2352L
            // Example: offset 1000 sectors, pregap 150, length 5000 and the next track at 6150
            // give 5150 stored sectors. The pregap is therefore stored, and the cue gets INDEX 00
            // 00:13:25 and INDEX 01 msf(1150) = 00:15:25.
            if (length != track.length * 2352L && !leadInStored) throw IOException("MDF 数据长度与轨道表不符")
            cue += String.format(Locale.ROOT, "  TRACK %02d %s", index + 1, track.mode)
            // Control bits 1, 2 and 8 map to PRE, DCP and 4CH. Bit 4 is the data flag checked
            // earlier.
            val flag =
                listOf(1 to "PRE", 2 to "DCP", 8 to "4CH")
                    .filter { track.control and it.first != 0 }
                    .joinToString(" ") { it.second }
            if (flag.isNotEmpty()) cue += "    FLAGS $flag"
            // A pregap that isn't stored in the image is declared with PREGAP instead of INDEX 00.
            if (leadInStored) {
                cue += "    INDEX 00 ${msf(track.offset / 2352L)}"
            } else if (index > 0 && track.pregap > 0) {
                cue += "    PREGAP ${msf(track.pregap)}"
            }
            val indexOne = track.offset / 2352L + if (leadInStored) track.pregap else 0L
            cue += "    INDEX 01 ${msf(indexOne)}"
        }
        // The last track must end exactly at the lead-out read from the A2 entry.
        if (parsed.last().lba + parsed.last().length != leadOut) {
            throw IOException("MDS 末轨与 lead-out 不符")
        }
        // This path produces no SBI.
        return Layout(cue.joinToString("\n") + "\n", listOf(OpticalPackageWriter.Slice(image)))
    }

    /**
     * Formats a sector count as mm:ss:ff at 75 sectors per second, e.g. 4500 gives 01:00:00.
     * Minutes are not wrapped, so more than 99 widens the field.
     */
    fun msf(sectors: Long): String =
        String.format(
            Locale.ROOT,
            "%02d:%02d:%02d",
            sectors / (75L * 60L),
            (sectors / 75L) % 60L,
            sectors % 75L,
        )
}
