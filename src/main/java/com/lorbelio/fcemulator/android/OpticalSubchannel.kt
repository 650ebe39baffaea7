/*
 * Scans CD subchannel frames sector by sector and collects two results: the first pregap sector of
 * each track, taken from valid Q data, and an SBI-format byte stream of Q entries whose CRC fails.
 * Any P or R-W content that cannot be kept aborts the scan. read feeds a CloneCD SUB file through
 * frame in sector order. Each frame call updates the shared pregaps map, the bad counter and the
 * output buffer.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.HashMap

internal class OpticalSubchannel {
    /**
     * Maps a track number to the first disc sector seen with index 0 for that track; later sectors
     * for the same track are ignored.
     */
    val pregaps = HashMap<Int, Long>()
    private var bad = 0
    private val output = ByteArrayOutputStream()

    /**
     * Every stream starts with the four-byte SBI header, so sbi can hand back the buffer
     * unchanged.
     */
    init { output.write(byteArrayOf('S'.code.toByte(), 'B'.code.toByte(), 'I'.code.toByte(), 0)) }

    /**
     * Null when no Q entry failed its CRC, so no sidecar is produced.
     */
    fun sbi(): ByteArray? = if (bad == 0) null else output.toByteArray()

    fun frame(source: ByteArray, at: Int, layout: String, discSector: Long) {
        if (layout == "NONE") return
        // The frame needs 96 bytes from at onward.
        if (at < 0 || at > source.size - 96 || discSector < 0) throw IOException("子通道帧范围无效")
        val raw = ByteArray(96)
        when (layout) {
            "RW" -> source.copyInto(raw, 0, at, at + 96)
            "RW_RAW" -> for (mode in 0 until 8) for (index in 0 until 96) {
                val bit = ((source[at + index].toInt() and 0xff) ushr (7 - mode)) and 1
                raw[mode * 12 + index / 8] = (raw[mode * 12 + index / 8].toInt() or (bit shl (7 - index % 8))).toByte()
            }
            else -> throw IOException("未知 CD 子通道布局：$layout")
        }
        val pOccupied = raw.copyOfRange(0, 12).any { it != 0.toByte() }
        val zeroPAllUnits = raw.copyOfRange(0, 12).all { it == 0xff.toByte() }
        val rwOccupied = raw.copyOfRange(24, 96).any { it != 0.toByte() }
        // P may be all 0x00 or all 0xff; any other P pattern, or any nonzero R-W byte, aborts.
        if ((pOccupied && !zeroPAllUnits) || rwOccupied) throw IOException("光盘含无法由规范包保存的 P/R-W 子通道，不能丢弃")
        // A frame with an all-zero Q channel has nothing to check or record.
        if (raw.copyOfRange(12, 24).all { it == 0.toByte() }) return
        val q = raw.copyOfRange(12, 24)
        // The inverted CRC-16 of the first ten Q bytes must equal the big-endian value in bytes 10
        // and 11.
        val crc = (crc16(q, 0, 10) xor 0xffff) == (((q[10].toInt() and 0xff) shl 8) or (q[11].toInt() and 0xff))
        // Disc sector 0 maps to absolute frame 150, which is MSF 00:02:00.
        val absolute = discSector + 150
        if (!crc) {
            // Invalid Q entries are recorded in the .sbi sidecar.
            bad += 1
            // Below 450000 frames the minute stays under 100, so it fits in two BCD digits. Each
            // record is 14 bytes: BCD MSF, type byte 1, then the ten Q bytes.
            if (bad > 4096 || absolute >= 450_000) throw IOException("CD 子通道异常记录超过 SBI 范围")
            val m = absolute / (60 * 75)
            val s = absolute / 75 % 60
            val f = absolute % 75
            val absoluteAdr = byteArrayOf(encode(m.toInt()), encode(s.toInt()), encode(f.toInt()), 1)
            output.write(absoluteAdr)
            output.write(q, 0, 10)
            return
        }
        // A valid Q entry must use ADR 1, and its absolute MSF in bytes 7 to 9 must equal this
        // sector's position. bcd throws on any non-decimal nibble.
        if (q[0].toInt() and 0x0f != 1 || msf(q, 7) != absolute) throw IOException("有效 Q 子通道携带无法由规范包复现的 ADR/绝对位置")
        val track = bcd(q[1])
        // Only index-0 entries of tracks 1 to 99 record a pregap.
        if (bcd(q[2]) != 0 || track !in 1..99) return
        pregaps.putIfAbsent(track, discSector)
    }

    companion object {
        fun read(file: File, sectors: Long, checkpoint: () -> Unit): OpticalSubchannel {
            // The SUB file must hold exactly 96 bytes per image sector.
            if (!file.isFile || file.length() != sectors * 96L || sectors <= 0) throw IOException("CloneCD SUB 长度与 IMG 不符")
            val result = OpticalSubchannel()
            RandomAccessFile(file, "r").use { input ->
                val frame = ByteArray(96)
                for (sector in 0 until sectors) {
                    // checkpoint runs every 512 sectors and once more after the loop, so the
                    // caller can interrupt a long scan.
                    if (sector % 512 == 0L) checkpoint()
                    input.readFully(frame)
                    result.frame(frame, 0, "RW", sector)
                }
            }
            checkpoint()
            return result
        }

        fun crc16(bytes: ByteArray, at: Int = 0, count: Int = bytes.size, initial: Int = 0): Int {
            var crc = initial
            for (index in at until at + count) {
                crc = crc xor ((bytes[index].toInt() and 0xff) shl 8)
                // Shifts MSB-first with polynomial 0x1021 and masks back to 16 bits after each
                // step.
                repeat(8) { crc = (crc shl 1) xor if (crc and 0x8000 != 0) 0x1021 else 0; crc = crc and 0xffff }
            }
            return crc
        }

        /**
         * Packs two decimal digits, for example 59 becomes 0x59; values over 99 do not fit.
         */
        private fun encode(value: Int) = (value / 10 shl 4 or value % 10).toByte()
        private fun bcd(value: Byte): Int {
            val raw = value.toInt() and 0xff
            val low = raw and 0x0f
            val high = raw ushr 4
            if (low > 9 || high > 9) throw IOException("Q 子通道含无效 BCD")
            return high * 10 + low
        }
        private fun msf(bytes: ByteArray, at: Int): Long {
            val m = bcd(bytes[at]); val s = bcd(bytes[at + 1]); val f = bcd(bytes[at + 2])
            if (s >= 60 || f >= 75) throw IOException("Q 子通道 MSF 无效")
            // Converts MSF to frames at 75 per second; 00:02:00 gives 150.
            return m * 60L * 75L + s * 75L + f
        }
    }
}
