/*
 * Turns a run of FLAC frames into interleaved two-channel PCM, stopping once the requested sample
 * count has been produced. decode loops over frames: it parses each header and checks its CRC8,
 * then calls subframe once per channel. subframe reads warm-up samples, has residual fill in the
 * rest, and rebuilds predictions in place. decode then undoes stereo decorrelation, byte-aligns,
 * checks the frame CRC16 and writes samples. All parsing shares one Bits cursor, so every read
 * must happen in stream order.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException

// Decodes CHD FLAC hunks into big-endian 16-bit stereo PCM, verifying each frame's CRC8 and CRC16.
internal object OpticalChdFlac {
    /**
     * end is the byte offset just past the last frame's CRC16, which sits on a byte boundary.
     */
    data class Result(val bytes: ByteArray, val end: Int)
    private class Bits(val data: ByteArray, val checkpoint: () -> Unit) {
        /**
         * bit is an absolute bit offset, and position rounds it down to a byte index.
         */
        var bit = 0; private var nextCheck = 0; val position get() = bit / 8
        fun read(count: Int): Long {
            // checkpoint runs on the first read and again whenever the cursor reaches the next
            // 4096-bit mark, before the bounds check.
            if (bit >= nextCheck) { checkpoint(); nextCheck = bit + 4096 }
            if (count !in 0..33 || bit.toLong() + count > data.size * 8L) throw IOException("FLAC 位流被截断")
            var result = 0L
            // Bits are read most significant first; reading 3 bits from byte 0xA0 yields 0b101 =
            // 5.
            repeat(count) { val next = bit; result = (result shl 1) or (((data[next / 8].toInt() and 0xff) ushr (7 - next % 8)) and 1).toLong(); bit = next + 1 }
            return result
        }
        fun signed(count: Int): Long {
            val value = read(count)
            // Two's-complement sign extension: 4 bits 0b1110 read as 14 become 14 - 16 = -2, and a
            // width of 0 gives 0.
            return if (count > 0 && value and (1L shl (count - 1)) != 0L) value - (1L shl count) else value
        }
        fun unary(): Int {
            var zeros = 0
            // Counts zeros up to a terminating 1, which is consumed; the cap bounds the loop on
            // runs of zeros.
            while (read(1) == 0L) { if (++zeros >= 0x1000000) throw IOException("FLAC 一元码过长"); }
            return zeros
        }
        fun align() { bit = ((bit + 7) / 8) * 8 }
    }

    /**
     * Rice-coded residuals fill out from index order to count, leaving the warm-up samples before
     * order untouched.
     */
    private fun residual(bits: Bits, out: LongArray, count: Int, order: Int) {
        val method = bits.read(2).toInt(); if (method > 1) throw IOException("FLAC 残差方式无效")
        // Method 0 uses 4-bit parameters with escape 15, and method 1 uses 5-bit parameters with
        // escape 31.
        val parameterBits = if (method == 0) 4 else 5; val escape = (1 shl parameterBits) - 1
        val partitionOrder = bits.read(4).toInt(); val partitions = 1 shl partitionOrder
        val samples = count ushr partitionOrder
        // With count 4096 and partition order 4 there are 16 partitions of 256, and the first
        // holds 256 - order because it includes the warm-up samples.
        if (samples * partitions != count || samples < order) throw IOException("FLAC 残差分区无效")
        var offset = order
        repeat(partitions) { partition ->
            val length = if (partition == 0) samples - order else samples
            val parameter = bits.read(parameterBits).toInt()
            if (parameter == escape) {
                val width = bits.read(5).toInt()
                // An escaped partition stores plain signed values of the given width; width 0
                // yields zeros.
                repeat(length) { out[offset++] = bits.signed(width) }
            } else repeat(length) {
                val raw = (bits.unary().toLong() shl parameter) + bits.read(parameter)
                if (raw > 0x200000000L) throw IOException("FLAC 残差超出 CD 范围")
                // Zigzag mapping: raw values 0, 1, 2, 3 become 0, -1, 1, -2.
                out[offset++] = if (raw and 1L != 0L) -(raw + 1L) / 2L else raw / 2L
            }
        }
    }

    private fun subframe(bits: Bits, count: Int, sampleBits: Int): LongArray {
        if (bits.read(1) != 0L) throw IOException("FLAC 子帧填充位无效")
        val type = bits.read(6).toInt()
        // A set flag followed by the bits 01 gives 1 zero + 1 = 2 wasted bits; samples are decoded
        // narrower and shifted back at the end.
        val wasted = if (bits.read(1) != 0L) bits.unary() + 1 else 0
        if (wasted >= sampleBits) throw IOException("FLAC 浪费位无效")
        val effective = sampleBits - wasted
        val out = LongArray(count)
        if (type == 0) out.fill(bits.signed(effective))
        else if (type == 1) repeat(count) { out[it] = bits.signed(effective) }
        else if (type in 8..12 || type >= 32) {
            // Types 8..12 are fixed predictors of order 0..4; types 32 and up are LPC of order
            // type - 31, so 33 gives order 2.
            val order = if (type >= 32) type - 31 else type - 8; if (order > count) throw IOException("FLAC 预测阶数无效")
            repeat(order) { out[it] = bits.signed(effective) }
            val shift: Int; val coefficients: LongArray
            if (type >= 32) {
                val precision = bits.read(4).toInt() + 1; if (precision >= 16) throw IOException("FLAC LPC 精度无效")
                shift = bits.signed(5).toInt(); if (shift < 0) throw IOException("FLAC LPC 移位无效")
                coefficients = LongArray(order) { bits.signed(precision) }
            } else {
                // Fixed coefficients by order; for example, order 2 predicts 2*x[n-1] - x[n-2].
                shift = 0; coefficients = arrayOf(longArrayOf(), longArrayOf(1), longArrayOf(2, -1), longArrayOf(3, -3, 1), longArrayOf(4, -6, 4, -1))[order]
            }
            residual(bits, out, count, order)
            for (index in order until count) {
                var sum = 0L
                // The exact-arithmetic calls throw ArithmeticException on Long overflow instead of
                // wrapping.
                for (coefficient in coefficients.indices) sum = Math.addExact(sum, Math.multiplyExact(coefficients[coefficient], out[index - coefficient - 1]))
                // out[index] holds the residual, and adding the shifted prediction replaces it, so
                // later indices predict from reconstructed samples.
                sum = Math.addExact(out[index], sum shr shift).also { out[index] = it }
                if (sum !in -0x100000000L..0x100000000L) throw IOException("FLAC 预测值超出范围")
            }
        } else throw IOException("FLAC 子帧类型保留未用")
        if (wasted > 0) for (sample in out.indices) out[sample] = out[sample] shl wasted
        return out
    }

    fun decode(source: ByteArray, samples: Int, checkpoint: () -> Unit): Result {
        // Each stereo sample takes 4 bytes, so samples may not exceed 262144.
        if (samples <= 0 || samples * 4L > 0x100000L) throw IOException("FLAC hunk 超过预算")
        val bits = Bits(source, checkpoint); val output = ByteArrayOutputStream(samples * 4)
        // Codes 6 and 7 mean the size follows as an 8- or 16-bit value minus one, read after the
        // frame number.
        val blockSizes = intArrayOf(0, 192, 576, 1152, 2304, 4608, -1, -2, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768)
        var position = 0
        while (position < samples) {
            // Frames start byte-aligned because the previous one ended with align plus a 16-bit
            // CRC.
            val start = bits.position
            if (bits.read(14) != 0x3FFEL || bits.read(1) != 0L) throw IOException("FLAC 帧同步或保留位无效")
            bits.read(1); val blockCode = bits.read(4).toInt(); val rateCode = bits.read(4).toInt(); val channels = bits.read(4).toInt(); val bitsCode = bits.read(3).toInt()
            if (bits.read(1) != 0L) throw IOException("FLAC 帧保留位无效")
            val lead = bits.read(8).toInt()
            // The frame number is UTF-8-like: lead 0xE2 has three leading ones, so two 10xxxxxx
            // bytes follow; lone continuation bytes and 0xFF are rejected.
            if (lead >= 128) {
                if (lead >= 255 || lead and 0xC0 == 0x80) throw IOException("FLAC 帧号无效")
                var marker = 0x80; var continuation = 0
                while (lead and marker != 0) { continuation++; marker = marker ushr 1 }
                repeat(continuation - 1) { if (bits.read(8).toInt() and 0xC0 != 0x80) throw IOException("FLAC 帧号无效") }
            }
            val block = blockSizes[blockCode].let { if (it == -1) bits.read(8).toInt() + 1 else if (it == -2) bits.read(16).toInt() + 1 else it }
            if (block <= 0 || block > samples - position) throw IOException("FLAC 帧大小无效")
            // Extra sample-rate bytes are skipped and their values ignored.
            if (rateCode == 12) bits.read(8); if (rateCode in 13..14) bits.read(16)
            if (rateCode == 15 || bitsCode !in setOf(0,4)) throw IOException("CHD FLAC 需要16位CD音频")
            var crc8 = 0
            // CRC-8 (polynomial 0x07, initial 0) covers every header byte from the sync code on;
            // the header is byte-aligned here.
            for (index in start until bits.position) { crc8 = crc8 xor (source[index].toInt() and 0xFF); repeat(8) { crc8 = ((crc8 shl 1) xor if (crc8 and 0x80 != 0) 0x07 else 0) and 0xFF } }
            if (bits.read(8).toInt() != crc8) throw IOException("FLAC 帧头 CRC8 错误")
            if (channels != 1 && channels !in 8..10) throw IOException("CHD FLAC 需要双声道")
            // The side channel gets one extra bit: index 1 for codes 8 and 10, and index 0 for
            // code 9.
            val channelDepth = Array(2) { current -> 16 + if (channels == 8 && current == 1 || channels == 9 && current == 0 || channels == 10 && current == 1) 1 else 0 }
            val channel = Array(2) { current -> subframe(bits, block, channelDepth[current]) }
            // Mid/side example: mid 5, side 3 give (5 shl 1) or 1 = 11, so left = 7 and right = 4.
            if (channels >= 8) for (item in 0 until block) {
                val a = channel[0][item]; val b = channel[1][item]
                when (channels) {
                    8 -> channel[1][item] = a - b
                    9 -> channel[0][item] = a + b
                    else -> { val mid = (a shl 1) or (b and 1); channel[0][item] = (mid + b) shr 1; channel[1][item] = (mid - b) shr 1 }
                }
            }
            bits.align()
            var crc16 = 0
            // CRC-16 (polynomial 0x8005) covers the whole frame, from the sync code through the
            // padding.
            for (index in start until bits.position) { crc16 = crc16 xor ((source[index].toInt() and 0xFF) shl 8); repeat(8) { crc16 = ((crc16 shl 1) xor if (crc16 and 0x8000 != 0) 0x8005 else 0) and 0xFFFF } }
            if (bits.read(16).toInt() != crc16) throw IOException("FLAC 帧 CRC16 错误")
            // Channel 0 comes before channel 1, each sample high byte first.
            for (item in 0 until block) for (current in 0 until 2) {
                val value = channel[current][item]; if (value !in -0x8000L..0x7FFF) throw IOException("FLAC 样本超出16位范围")
                output.write(((value shr 8) and 0xFF).toInt()); output.write((value and 0xFF).toInt())
            }
            position += block
        }
        return Result(output.toByteArray(), bits.position)
    }

}
