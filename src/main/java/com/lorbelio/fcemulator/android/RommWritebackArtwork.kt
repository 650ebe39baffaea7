/*
 * Reads cover image bytes under an 8 MiB cap, parses them by hand as static PNG or JPEG to get
 * mime type and size, and requires Android's bitmap decoder to agree. An instance keeps a private
 * copy of the bytes with their SHA-256. values() encodes them as Base64, digest and mime, and
 * fromValues reverses that, rechecking the encoding, the digest and the image itself.
 */
package com.lorbelio.fcemulator.android

import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.Base64
import java.util.zip.CRC32

/**
 * The constructor is private, so every instance has passed validate, whether it was built from
 * bytes or from a stored map.
 */
class RommWritebackArtwork private constructor(
    private val data: ByteArray,
    val info: Info
) {
    data class Info(val mime: String, val width: Int, val height: Int)

    val sha256 = RommCloudSaveClient.sha(data)
    val fileName: String get() = if (info.mime == "image/png") "cover.png" else "cover.jpg"

    /**
     * Hands out a copy so callers can't alter the bytes that the stored digest describes.
     */
    fun payload(): ByteArray = data.copyOf()
    fun values(): Map<String, String> = mapOf(
        "artwork" to Base64.getEncoder().encodeToString(data),
        "sha256" to sha256,
        "mime" to info.mime
    )

    companion object {
        const val MAXIMUM_BYTES = 8 * 1024 * 1024
        // This is the longest padded Base64 text for MAXIMUM_BYTES: ceil(8,388,608 / 3) × 4 =
        // 2,796,203 × 4 = 11,184,812 characters.
        private const val MAXIMUM_BASE64 = ((MAXIMUM_BYTES + 2) / 3) * 4
        val baselineKeys: Set<String> =
            setOf("updated_at", "url_cover", "path_cover_small", "path_cover_large")

        // checkpoint runs before and after every read, so an exception thrown from it stops the
        // loop even right after a long blocking read.
        fun read(input: InputStream, checkpoint: () -> Unit): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(65_536)
            while (true) {
                checkpoint()
                val read = input.read(buffer)
                checkpoint()
                if (read < 0) break
                // With 8,388,000 bytes buffered, a 1,000-byte read exceeds the 608 bytes left and
                // throws, while a stream of exactly 8 MiB passes.
                if (read > MAXIMUM_BYTES - output.size()) throw IOException("封面图片超过8 MiB")
                output.write(buffer, 0, read)
            }
            return output.toByteArray()
        }

        fun fromValues(
            values: Map<String, String>,
            decode: (ByteArray) -> Info = { decodeAndroid(it) }
        ): RommWritebackArtwork {
            if (values.keys != setOf("artwork", "sha256", "mime")) throw IOException("封面任务字段无效")
            val textValue = values.getValue("artwork")
            if (textValue.length !in 1..MAXIMUM_BASE64) throw IOException("封面任务超过预算")
            val payload = try {
                Base64.getDecoder().decode(textValue)
            } catch (error: IllegalArgumentException) {
                throw IOException("封面任务编码无效", error)
            }
            // Only canonical Base64 whose digest matches the declared SHA-256 is accepted
            if (Base64.getEncoder().encodeToString(payload) != textValue ||
                !RommCloudSaveClient.isSHA(values.getValue("sha256")) ||
                RommCloudSaveClient.sha(payload) != values["sha256"]) {
                throw IOException("封面任务图片身份已损坏")
            }
            val artwork = validate(payload, decode)
            // The declared mime must equal the one found in the bytes, so a PNG labelled as JPEG
            // fails.
            if (artwork.info.mime != values["mime"]) throw IOException("封面任务格式声明无效")
            return artwork
        }

        fun validate(
            bytes: ByteArray,
            decode: (ByteArray) -> Info = { decodeAndroid(it) }
        ): RommWritebackArtwork {
            val data = bytes.copyOf()
            val structural = inspect(data)
            // Info is a data class, so the mime, width and height must all agree with the decoder.
            if (decode(data) != structural) throw IOException("封面图片未通过实际像素解码")
            return RommWritebackArtwork(data, structural)
        }

        fun inspect(bytes: ByteArray): Info {
            // 33 bytes is exactly the signature plus a full IHDR chunk (8 + 4 + 4 + 13 + 4).
            if (bytes.size !in 33..MAXIMUM_BYTES) throw IOException("封面需要有效PNG/JPEG，且不能超过8 MiB")
            return when {
                bytes.copyOfRange(0, 8).contentEquals(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10)) ->
                    inspectPNG(bytes)
                // A JPEG needs the start-of-image marker first and the end-of-image marker as its
                // last two bytes.
                bytes.readU16(0) == 0xFFD8 && bytes.readU16(bytes.size - 2) == 0xFFD9 ->
                    inspectJPEG(bytes)
                else -> throw IOException("仅支持静态PNG或JPEG封面")
            }
        }

        private fun inspectPNG(bytes: ByteArray): Info {
            // The first chunk must be a 13-byte IHDR, with width and height at offsets 16 and 20.
            if (bytes.readU32(8) != 13L || String(bytes.copyOfRange(12, 16), Charsets.US_ASCII) != "IHDR") {
                throw IOException("PNG头无效")
            }
            val info = dimensions(
                "image/png",
                bytes.readU32(16),
                bytes.readU32(20)
            )
            var offset = 8
            var chunks = 0
            var idat = false
            var end = false
            // The walk restarts at offset 8, so IHDR's CRC is checked like every other chunk's.
            while (offset < bytes.size) {
                chunks += 1
                if (chunks > 4_096 || bytes.size - offset < 12) throw IOException("PNG结构超过预算或已截断")
                val length = bytes.readU32(offset)
                // The length is compared as a Long, so lengths near 2^32 can't overflow.
                if (length > bytes.size - offset - 12) throw IOException("PNG成员已截断")
                val chunkLength = length.toInt()
                val type = String(bytes.copyOfRange(offset + 4, offset + 8), Charsets.US_ASCII)
                // CRC covers the chunk type and its data
                val crc = CRC32()
                crc.update(bytes, offset + 4, chunkLength + 4)
                if (crc.value != bytes.readU32(offset + 8 + chunkLength)) {
                    throw IOException("PNG成员校验失败")
                }
                if (type == "acTL") throw IOException("请选静态PNG/JPEG封面，暂不接受动图")
                if (type == "IDAT") idat = true
                offset += 12 + chunkLength
                if (type == "IEND") {
                    // IEND must be empty and must end the file, so trailing bytes are rejected.
                    if (chunkLength != 0 || offset != bytes.size) throw IOException("PNG结尾无效")
                    end = true
                    break
                }
            }
            if (!idat || !end) throw IOException("PNG缺少完整图片数据")
            return info
        }

        private fun inspectJPEG(bytes: ByteArray): Info {
            var offset = 2
            var segments = 0
            while (offset < bytes.size - 2) {
                segments += 1
                if (segments > 4_096 || bytes[offset].toInt() and 0xFF != 0xFF) throw IOException("JPEG标记无效")
                // Skip fill bytes before the marker code
                while (offset < bytes.size && bytes[offset].toInt() and 0xFF == 0xFF) offset += 1
                if (offset >= bytes.size) break
                val marker = bytes[offset].toInt() and 0xFF
                offset += 1
                // Reaching start-of-scan before a frame header means no size was found, so control
                // falls to the throw at the end.
                if (marker == 0xDA) break
                // TEM and RST markers carry no length field
                if (marker == 0x01 || marker in 0xD0..0xD7) continue
                if (offset + 2 > bytes.size) throw IOException("JPEG已截断")
                val length = bytes.readU16(offset)
                // The length counts its own two bytes, so 2 is the minimum, and the segment must
                // fit in what remains.
                if (length < 2 || length > bytes.size - offset) throw IOException("JPEG片段无效")
                // Other frame types are skipped like ordinary segments, so those files end at the
                // final throw.
                if (marker in setOf(0xC0, 0xC1, 0xC2)) {
                    if (length < 8) throw IOException("JPEG尺寸无效")
                    // Precision takes one byte, then height and width take two each, so they sit
                    // at offset + 3 and offset + 5.
                    return dimensions("image/jpeg", bytes.readU16(offset + 5).toLong(), bytes.readU16(offset + 3).toLong())
                }
                offset += length
            }
            throw IOException("仅支持静态PNG或JPEG封面")
        }

        private fun ByteArray.readU16(offset: Int): Int =
            ((this[offset].toInt() and 0xFF) shl 8) or (this[offset + 1].toInt() and 0xFF)

        private fun ByteArray.readU32(offset: Int): Long {
            var value = 0L
            for (index in 0..3) value = (value shl 8) or (this[offset + index].toLong() and 0xFF)
            return value
        }

        private fun dimensions(mime: String, width: Long, height: Long): Info {
            // Each side must be 1 to 4,096: 4,096 × 4,096 passes, while 0 or 4,097 is rejected.
            if (width !in 1..4_096L || height !in 1..4_096L || width * height > 16_777_216L) {
                throw IOException("封面尺寸须为1…4096，最多1600万像素")
            }
            return Info(mime, width.toInt(), height.toInt())
        }

        private fun decodeAndroid(bytes: ByteArray): Info {
            // A bounds-only pass reads the size and mime without allocating pixels, so a mismatch
            // fails before the full decode.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            val structural = inspect(bytes)
            if (bounds.outWidth != structural.width || bounds.outHeight != structural.height ||
                bounds.outMimeType != structural.mime) throw IOException("图片尺寸/格式与实际解码器不符")
            val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IOException("封面图片无法完整解码")
            try {
                if (decoded.width != structural.width || decoded.height != structural.height) {
                    throw IOException("封面图片像素尺寸不符")
                }
                decoded.getPixel(0, 0)
            } finally {
                // Recycling in finally frees the bitmap even when the size check throws.
                decoded.recycle()
            }
            return structural
        }
    }
}
