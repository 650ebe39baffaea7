/*
 * Keeps a cache of fixed-size firmware blobs named by their SHA-256, stored as lowercase-hex .bin
 * files under firmware/v1/snes. install checks size and hash, returns early if an identical copy
 * is cached, and otherwise writes a uniquely named temp file, forces it to disk, renames it onto
 * the target and reloads it to verify. load re-checks the path, exact length and hash. Both run
 * under PrivateDependencyTransaction.lock, so an install and a load never interleave.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import java.util.UUID

/**
 * App 私有 Super NES 专用固件缓存，按 SHA-256 命名存放固件字节。
 */
class SNESFirmwareStore(privateContainer: File) {
    constructor(context: Context) : this(context.filesDir)
    private val directory = File(File(File(privateContainer, "firmware"), "v1"), "snes")

    @Throws(IOException::class)
    fun file(expectedSHA256: String): File = File(directory, normalizedSHA(expectedSHA256) + ".bin")

    @Throws(IOException::class)
    fun install(bytes: ByteArray?, expectedSHA256: String) = install(bytes, expectedSHA256, IPL_BYTES)

    @Throws(IOException::class)
    fun load(expectedSHA256: String): ByteArray? = load(expectedSHA256, IPL_BYTES)

    @Throws(IOException::class)
    fun install(bytes: ByteArray?, expectedSHA256: String, expectedBytes: Int): Unit = synchronized(PrivateDependencyTransaction.lock) {
        val normalized = normalizedSHA(expectedSHA256)
        // A null array, a wrong length or a digest that differs from the normalized hash is
        // rejected before anything touches the disk.
        if (bytes == null || bytes.size != expectedBytes || normalized != GameLibrary.sha256(bytes)) {
            throw IOException("Super NES 固件必须是清单声明的精确 $expectedBytes 字节文件")
        }
        val target = file(normalized)
        if (target.exists()) {
            requireRegularPath(target)
            // 已缓存且内容一致时无需重写；缓存损坏则继续覆盖
            try {
                val existing = load(normalized, expectedBytes)
                if (existing != null && Arrays.equals(existing, bytes)) {
                    return
                }
            } catch (e: IOException) {
            }
        }
        val parent = target.parentFile
        if (parent == null || (!parent.isDirectory && !parent.mkdirs())) {
            throw IOException("无法创建 SPC700 IPL 私有缓存目录")
        }
        // The random suffix keeps temp files from colliding, and the shared directory keeps the
        // rename within one filesystem.
        val temporary = File(parent, "${target.name}.tmp-${UUID.randomUUID()}")
        try {
            FileOutputStream(temporary).use { output ->
                output.channel.use { channel ->
                    output.write(bytes)
                    output.flush()
                    // Content and metadata reach storage before the rename makes the file visible
                    // under its final name.
                    channel.force(true)
                }
            }
            if (!temporary.renameTo(target)) {
                throw IOException("无法原子发布 Super NES 固件")
            }
            // Reading back through load re-checks the length and hash of the published file.
            if (!Arrays.equals(bytes, load(normalized, expectedBytes))) {
                throw IOException("Super NES 固件发布校验失败")
            }
        } finally {
            // After a successful rename the temp name no longer exists, so this only removes
            // leftovers from a failed write or rename.
            if (temporary.isFile) temporary.delete()
        }
    }

    @Throws(IOException::class)
    fun load(expectedSHA256: String, expectedBytes: Int): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
        val target = file(expectedSHA256)
        if (!target.exists()) return null
        requireRegularPath(target)
        if (!target.isFile || target.length() != expectedBytes.toLong()) {
            throw IOException("Super NES 固件缓存大小无效")
        }
        val value = ByteArray(expectedBytes)
        target.inputStream().use { input ->
            var offset = 0
            while (offset < value.size) {
                val read = input.read(value, offset, value.size - offset)
                if (read < 0) throw IOException("Super NES 固件缓存读取不完整")
                offset += read
            }
            // One extra read must hit end of stream, so a file that grew after the length check is
            // rejected.
            if (input.read() != -1) throw IOException("Super NES 固件缓存长度变化")
        }
        if (normalizedSHA(expectedSHA256) != GameLibrary.sha256(value)) {
            throw IOException("Super NES 固件缓存 SHA-256 不匹配")
        }
        value
    }

    companion object {
        /**
         * Byte lengths that callers pass as expectedBytes; the two-argument install and load
         * default to IPL_BYTES.
         */
        const val IPL_BYTES = 64
        const val ST018_BYTES = 163_840
        const val DSP_BYTES = 8_192
        const val CX4_BYTES = 3_072
        const val EXNEC_BYTES = 53_248
        private val SHA256_HEX = Regex("[0-9a-f]{64}")

        private fun normalizedSHA(value: String?): String {
            // Uppercase hex is accepted by lowercasing it, while null becomes empty and fails the
            // 64-character check.
            val normalized = value?.lowercase(Locale.ROOT).orEmpty()
            if (!SHA256_HEX.matches(normalized)) throw IOException("SPC700 IPL SHA-256 无效")
            return normalized
        }

        private fun requireRegularPath(file: File) {
            val parent = file.parentFile
            val canonical = file.canonicalFile
            // Rejects the path when resolving links changes its directory or name, for example a
            // symlinked .bin pointing elsewhere.
            if (parent == null || canonical.parentFile == null || canonical.parentFile != parent.canonicalFile ||
                canonical.name != file.name) {
                throw IOException("SPC700 IPL 缓存路径不安全")
            }
        }
    }
}
