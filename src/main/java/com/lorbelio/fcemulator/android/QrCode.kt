/*
 * Builds a QR code symbol from text as a grid of dark and light modules, using byte mode and the
 * error correction level given by ECC_M_BITS and the ECC_M tables. encode picks the smallest
 * version from 1 to 40 whose data capacity fits the UTF-8 bytes. codewords then packs those bits,
 * pads them and appends interleaved Reed-Solomon blocks. draw lays down function patterns first
 * and marks them in reserved, so codeword placement and every mask pass step around them. Callers
 * read the finished grid only through size and isDark.
 */
package com.lorbelio.fcemulator.android

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Instances come only from encode; version fixes the side length, e.g. version 1 gives 21 modules
 * and version 40 gives 177.
 */
class QrCode private constructor(private val version: Int) {
    private val size: Int = version * 4 + 17
    private val modules = Array(size) { BooleanArray(size) }
    /**
     * Marks modules owned by function patterns or format and version info; set only ever turns
     * entries on, and drawCodewords and applyMask leave marked modules untouched.
     */
    private val reserved = Array(size) { BooleanArray(size) }

    fun size(): Int = size

    /**
     * Takes column x then row y, while the arrays are stored row-major as [y][x].
     */
    fun isDark(x: Int, y: Int): Boolean = modules[y][x]

    /**
     * Order matters: patterns must be reserved before codewords flow around them. drawFormatBits
     * runs last because chooseMask leaves the format area holding its final trial, mask 7.
     */
    private fun draw(codewords: ByteArray) {
        drawFunctionPatterns()
        drawCodewords(codewords)
        val mask = chooseMask()
        applyMask(mask)
        drawFormatBits(mask)
    }

    private fun drawFunctionPatterns() {
        // Timing lines on row and column 6 are dark at even indices; they are drawn first so the
        // finders and alignment patterns crossing them overwrite those modules.
        for (i in 0 until size) {
            set(6, i, i % 2 == 0, reserved = true)
            set(i, 6, i % 2 == 0, reserved = true)
        }
        drawFinder(3, 3)
        drawFinder(size - 4, 3)
        drawFinder(3, size - 4)

        val alignments = alignmentPositions(version)
        for (y in alignments.indices) {
            for (x in alignments.indices) {
                // Skip the three corners occupied by finder patterns
                if ((x == 0 && y == 0) || (x == 0 && y == alignments.size - 1) || (x == alignments.size - 1 && y == 0)) continue
                drawAlignment(alignments[x], alignments[y])
            }
        }
        // The format area is reserved now with light placeholders so codewords skip it; the real
        // bits are written after masking.
        reserveFormatArea()
        if (version >= 7) drawVersionBits()
    }

    private fun drawFinder(centreX: Int, centreY: Int) {
        for (dy in -4..4) {
            for (dx in -4..4) {
                // Chebyshev distance gives concentric squares: dark at 0, 1 and 3, light at 2 and
                // at the separator ring 4, which is clipped where it runs off the grid.
                val distance = max(abs(dx), abs(dy))
                val x = centreX + dx
                val y = centreY + dy
                if (x in 0 until size && y in 0 until size) {
                    set(x, y, distance != 2 && distance != 4, reserved = true)
                }
            }
        }
    }

    /**
     * A 5x5 pattern with a dark centre and dark outer ring around a light ring at distance 1.
     */
    private fun drawAlignment(centreX: Int, centreY: Int) {
        for (dy in -2..2) {
            for (dx in -2..2) {
                set(centreX + dx, centreY + dy, max(abs(dx), abs(dy)) != 1, reserved = true)
            }
        }
    }

    private fun reserveFormatArea() {
        for (i in 0..8) {
            // Index 6 is skipped because the timing pattern already owns that module.
            if (i == 6) continue
            set(i, 8, false, reserved = true)
            set(8, i, false, reserved = true)
        }
        // Reserves the second format copy beside the other two finders, plus the module at (8,
        // size-8), which is always dark.
        for (i in 0..7) {
            set(size - 1 - i, 8, false, reserved = true)
            set(8, size - 1 - i, false, reserved = true)
        }
        set(8, size - 8, true, reserved = true)
    }

    private fun drawFormatBits(mask: Int) {
        // Five data bits, two for the level and three for the mask; with ECC_M_BITS 0 and mask 3,
        // data is 3.
        val data = (ECC_M_BITS shl 3) or mask
        // BCH(15,5) remainder of the format data
        var rem = data
        // Bitwise polynomial division: whenever bit 9 is set before the shift, 0x537 is XORed in,
        // so after ten steps rem holds the 10-bit remainder of data shifted up by ten.
        repeat(10) { rem = (rem shl 1) xor ((rem ushr 9) * 0x537) }
        // A 15-bit word with data in the top five bits and the remainder below, XORed with a fixed
        // mask.
        val bits = ((data shl 10) or rem) xor 0x5412

        // The first copy runs around the top-left finder: bits 0 to 7 go down column 8 and bits 8
        // to 14 go left along row 8, each stepping over index 6.
        for (i in 0..5) set(8, i, bits.bit(i), reserved = true)
        set(8, 7, bits.bit(6), reserved = true)
        set(8, 8, bits.bit(7), reserved = true)
        set(7, 8, bits.bit(8), reserved = true)
        for (i in 9..14) set(14 - i, 8, bits.bit(i), reserved = true)
        // The second copy is split: bits 0 to 7 run leftwards along row 8 from the right edge, and
        // bits 8 to 14 run down column 8 from size-7 to size-1.
        for (i in 0..7) set(size - 1 - i, 8, bits.bit(i), reserved = true)
        for (i in 8..14) set(8, size - 15 + i, bits.bit(i), reserved = true)
        set(8, size - 8, true, reserved = true)
    }

    private fun drawVersionBits() {
        // BCH(18,6) remainder of the version number
        var rem = version
        repeat(12) { rem = (rem shl 1) xor ((rem ushr 11) * 0x1f25) }
        val bits = (version shl 12) or rem
        for (i in 0 until 18) {
            val bit = bits.bit(i)
            // Bit i lands at column size-11+i%3, row i/3, and again transposed; for version 7
            // (size 45), bit 0 goes to (34,0) and (0,34).
            val edge = size - 11 + i % 3
            val pos = i / 3
            set(edge, pos, bit, reserved = true)
            set(pos, edge, bit, reserved = true)
        }
    }

    private fun drawCodewords(codewords: ByteArray) {
        var bitIndex = 0
        var right = size - 1
        // Zigzag over two-module-wide columns, skipping the vertical timing pattern
        while (right >= 1) {
            // Column 6 holds the vertical timing line, so the pair shifts left by one; the
            // remaining pairs are (5,4), (3,2) and (1,0).
            if (right == 6) right--
            for (vert in 0 until size) {
                for (j in 0..1) {
                    val x = right - j
                    // Direction alternates per pair: for size 21, pair (20,19) runs bottom-up and
                    // pair (18,17) top-down.
                    val upward = ((right + 1) and 2) == 0
                    val y = if (upward) size - 1 - vert else vert
                    if (reserved[y][x]) continue
                    // Modules left over once the codewords run out stay light until masking.
                    if (bitIndex < codewords.size * 8) {
                        val cw = codewords[bitIndex ushr 3].toInt() and 0xff
                        // Each codeword is read most significant bit first.
                        modules[y][x] = cw.bit(7 - (bitIndex and 7))
                        bitIndex++
                    }
                }
            }
            right -= 2
        }
    }

    private fun applyMask(mask: Int) {
        for (y in 0 until size) {
            for (x in 0 until size) {
                if (reserved[y][x]) continue
                // The eight mask conditions; a module flips where its condition holds, e.g. mask 0
                // flips (0,0) but not (1,0).
                val invert = when (mask) {
                    0 -> (x + y) % 2 == 0
                    1 -> y % 2 == 0
                    2 -> x % 3 == 0
                    3 -> (x + y) % 3 == 0
                    4 -> (x / 3 + y / 2) % 2 == 0
                    5 -> x * y % 2 + x * y % 3 == 0
                    6 -> (x * y % 2 + x * y % 3) % 2 == 0
                    else -> ((x + y) % 2 + x * y % 3) % 2 == 0
                }
                // XOR makes each mask its own inverse, which chooseMask relies on to undo a trial.
                modules[y][x] = modules[y][x] xor invert
            }
        }
    }

    /**
     * On a tie the lower mask is kept, since only a strictly smaller penalty replaces best.
     */
    private fun chooseMask(): Int {
        var best = 0
        var bestPenalty = Int.MAX_VALUE
        for (mask in 0..7) {
            applyMask(mask)
            // Drawing the candidate's format bits lets the penalty score the complete symbol.
            drawFormatBits(mask)
            val penalty = penalty()
            // Applying the same mask again undoes it
            applyMask(mask)
            if (penalty < bestPenalty) {
                bestPenalty = penalty
                best = mask
            }
        }
        return best
    }

    private fun penalty(): Int {
        var score = 0
        // Runs of one colour score 3 at length 5 and one more for each extra module.
        for (y in 0 until size) score += runPenalty(row(y))
        for (x in 0 until size) score += runPenalty(column(x))
        // Overlapping 2x2 blocks of one colour score 3 each, so a solid 3x3 area counts four
        // times.
        for (y in 0 until size - 1) {
            for (x in 0 until size - 1) {
                val color = modules[y][x]
                if (color == modules[y][x + 1] && color == modules[y + 1][x] && color == modules[y + 1][x + 1]) score += 3
            }
        }
        for (y in 0 until size) score += finderLikePenalty(row(y))
        for (x in 0 until size) score += finderLikePenalty(column(x))
        val dark = modules.sumOf { row -> row.count { it } }
        val total = size * size
        // The balance term measures distance from half dark in 5% steps, truncated: 60% dark gives
        // 2, adding 20 points.
        return score + (abs(dark * 20 - total * 10) / total) * 10
    }

    private fun runPenalty(line: BooleanArray): Int {
        var score = 0
        // The first module starts a run of 1, so five equal modules reach run 5 at index 4.
        var run = 1
        for (i in 1 until line.size) {
            if (line[i] == line[i - 1]) {
                run++
                if (run == 5) score += 3 else if (run > 5) score++
            } else run = 1
        }
        return score
    }

    private fun finderLikePenalty(line: BooleanArray): Int {
        val pattern = booleanArrayOf(true, false, true, true, true, false, true)
        var score = 0
        for (i in 0..line.size - 7) {
            if ((0 until 7).all { line[i + it] == pattern[it] }) {
                // Positions off the line count as light, so a match at an edge passes; one clear
                // side is enough for 40 points.
                val beforeClear = (i - 4 until i).all { it !in line.indices || !line[it] }
                val afterClear = (i + 7 until i + 11).all { it !in line.indices || !line[it] }
                if (beforeClear || afterClear) score += 40
            }
        }
        return score
    }

    private fun row(y: Int) = modules[y].copyOf()
    private fun column(x: Int) = BooleanArray(size) { modules[it][x] }
    private fun set(x: Int, y: Int, dark: Boolean, reserved: Boolean) {
        // Out-of-range coordinates are ignored, and reserved flags are only added, never cleared.
        if (x !in 0 until size || y !in 0 until size) return
        modules[y][x] = dark
        if (reserved) this.reserved[y][x] = true
    }

    /**
     * Bits are held as '0'/'1' characters, most significant first; toBytes drops any partial final
     * byte, so codewords byte-aligns before calling it.
     */
    private class BitBuffer {
        private val bits = StringBuilder()
        fun append(value: Int, count: Int) {
            for (i in count - 1 downTo 0) bits.append(if ((value ushr i) and 1 != 0) '1' else '0')
        }
        fun length() = bits.length
        fun toBytes(): ByteArray {
            val out = ByteArray(bits.length / 8)
            for (i in out.indices) {
                var v = 0
                repeat(8) { bit -> v = (v shl 1) or if (bits[i * 8 + bit] == '1') 1 else 0 }
                out[i] = v.toByte()
            }
            return out
        }
    }

    companion object {
        private const val ECC_M_BITS = 0b00
        /**
         * Both tables are indexed directly by version number, and entry 0 is unused.
         */
        private val ECC_CODEWORDS_M = intArrayOf(-1,10,16,26,18,24,16,18,22,22,26,30,22,22,24,24,28,28,26,26,26,26,28,28,28,28,28,28,28,28,28,28,28,28,28,28,28,28,28,28,28)
        private val ECC_BLOCKS_M = intArrayOf(-1,1,1,1,2,2,4,4,4,5,5,5,8,9,9,10,10,11,13,14,16,17,17,18,20,21,23,25,26,28,29,31,33,35,37,38,40,43,45,47,49)

        @JvmStatic
        fun encode(text: String): QrCode {
            val data = text.toByteArray(Charsets.UTF_8)
            // For "hello", version 1 has 128 data bits and needs 4+8+40 = 52, so it is chosen at
            // size 21.
            for (version in 1..40) {
                val count = characterCountBits(version)
                val bitCapacity = dataCodewords(version) * 8
                // Only the mode indicator, length field and data must fit; terminator and padding
                // shrink to the space left.
                if (4 + count + data.size * 8 <= bitCapacity) {
                    val qr = QrCode(version)
                    qr.draw(qr.codewords(data, count))
                    return qr
                }
            }
            throw IllegalArgumentException("text is too long for a QR code")
        }

        private fun characterCountBits(version: Int) = if (version <= 9) 8 else 16

        private fun QrCode.codewords(data: ByteArray, countBits: Int): ByteArray {
            val bb = BitBuffer()
            // Byte mode indicator
            bb.append(0b0100, 4)
            bb.append(data.size, countBits)
            data.forEach { bb.append(it.toInt() and 255, 8) }
            val dataBits = dataCodewords(version) * 8
            // The terminator is up to four zero bits, fewer if capacity is nearly full.
            bb.append(0, min(4, dataBits - bb.length()))
            bb.append(0, (8 - bb.length() % 8) % 8)
            // Alternating pad bytes 0xEC / 0x11
            var pad = 0xEC
            while (bb.length() < dataBits) {
                bb.append(pad, 8)
                // XOR with 0xFD toggles between 0xEC and 0x11.
                pad = pad xor 0xFD
            }
            return addErrorCorrection(bb.toBytes())
        }

        private fun QrCode.addErrorCorrection(data: ByteArray): ByteArray {
            val blocks = ECC_BLOCKS_M[version]
            val eccLength = ECC_CODEWORDS_M[version]
            val totalData = rawDataModules(version) / 8
            // For version 13 there are 532 codewords over 9 blocks with 22 ECC each, so dataLength
            // is 37 and the last block takes 38.
            val dataLength = totalData / blocks - eccLength
            val longBlockCount = totalData % blocks
            val blockData = Array(blocks) { ByteArray(0) }
            val blockEcc = Array(blocks) { ByteArray(0) }
            val generator = reedSolomonGenerator(eccLength)
            var offset = 0
            for (block in 0 until blocks) {
                val length = dataLength + if (block >= blocks - longBlockCount) 1 else 0
                blockData[block] = data.copyOfRange(offset, offset + length)
                offset += length
                blockEcc[block] = reedSolomonRemainder(blockData[block], generator)
            }
            val out = ByteArray(totalData)
            var outIndex = 0
            // Interleave data bytes, then ECC bytes, across blocks
            for (i in 0..(dataLength)) {
                for (block in 0 until blocks) {
                    if (i < blockData[block].size) out[outIndex++] = blockData[block][i]
                }
                if (i == dataLength) break
            }
            for (i in 0 until eccLength) {
                for (block in 0 until blocks) out[outIndex++] = blockEcc[block][i]
            }
            return out
        }

        /**
         * Builds the product of (x - 2^k) for k below degree, keeping coefficients from highest to
         * lowest with the leading 1 omitted.
         */
        private fun reedSolomonGenerator(degree: Int): ByteArray {
            var poly = ByteArray(degree)
            poly[degree - 1] = 1
            var root = 1
            repeat(degree) {
                for (j in 0 until degree) {
                    poly[j] = multiply(poly[j].toInt() and 255, root).toByte()
                    if (j + 1 < degree) poly[j] = (poly[j].toInt() xor poly[j + 1].toInt()).toByte()
                }
                root = multiply(root, 0x02)
            }
            return poly
        }

        private fun reedSolomonRemainder(data: ByteArray, generator: ByteArray): ByteArray {
            val result = ByteArray(generator.size)
            for (b in data) {
                // Shift-register division: the next byte XOR the leading remainder term gives the
                // factor, the register shifts, and the scaled generator is XORed in.
                val factor = (b.toInt() xor result[0].toInt()) and 255
                System.arraycopy(result, 1, result, 0, result.size - 1)
                result[result.size - 1] = 0
                for (i in result.indices) result[i] = (result[i].toInt() xor multiply(generator[i].toInt() and 255, factor)).toByte()
            }
            return result
        }

        // GF(256) multiplication modulo 0x11D
        private fun multiply(x: Int, y: Int): Int {
            var z = 0
            for (i in 7 downTo 0) {
                // Reduction by 0x11D happens when bit 7 shifts out; e.g. multiply(0x80, 2) gives
                // 0x1D.
                z = (z shl 1) xor ((z ushr 7) * 0x11d)
                z = z xor (((y ushr i) and 1) * x)
            }
            return z and 255
        }

        private fun rawDataModules(version: Int): Int {
            // Counts modules left after function patterns: version 1 gives 208 and version 2 gives
            // 359.
            var result = (16 * version + 128) * version + 64
            if (version >= 2) {
                val align = version / 7 + 2
                result -= (25 * align - 10) * align - 55
                if (version >= 7) result -= 36
            }
            return result
        }

        /**
         * Version 1: 208 / 8 - 10 * 1 leaves 16 data codewords.
         */
        private fun dataCodewords(version: Int) = rawDataModules(version) / 8 - ECC_CODEWORDS_M[version] * ECC_BLOCKS_M[version]

        private fun alignmentPositions(version: Int): IntArray {
            if (version == 1) return IntArray(0)
            val count = version / 7 + 2
            // For version 2, step is 12, giving positions 6 and 18; version 32 uses step 26.
            val step = if (version == 32) 26 else (version * 4 + count * 2 + 1) / (2 * count - 2) * 2
            return IntArray(count).also {
                it[0] = 6
                var pos = version * 4 + 10
                for (i in count - 1 downTo 1) {
                    it[i] = pos
                    pos -= step
                }
            }
        }

        /**
         * Bit 0 is the least significant.
         */
        private fun Int.bit(i: Int) = (this ushr i) and 1 != 0
    }
}
