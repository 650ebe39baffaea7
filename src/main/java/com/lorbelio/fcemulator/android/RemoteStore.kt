package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Locale

/**
 * Places of the portable library's cache files and the bounded reads every remote answer and
 * cached document goes through.
 */
object RemoteStore {
    private val SOURCE_ID = Regex("[A-Za-z0-9-]{1,64}")

    /**
     * Everything of one source lives in its own folder beside roms/ and covers/, so clearing the
     * ROM cache keeps catalogues while clearing remote libraries removes the whole tree.
     */
    private fun sourceDirectory(context: Context, sourceID: String): File {
        // The id becomes a path component, so only the ids ServerConfig can store are accepted.
        require(SOURCE_ID.matches(sourceID)) { "资料库来源标识无效" }
        return File(File(context.cacheDir, "remote-library/sources"), sourceID)
    }

    @JvmStatic
    fun catalogFile(context: Context, sourceID: String): File =
        File(sourceDirectory(context, sourceID), "catalog.json")

    @JvmStatic
    fun collectionsFile(context: Context, sourceID: String): File =
        File(sourceDirectory(context, sourceID), "collections.json")

    @JvmStatic
    fun manufacturerCountsFile(context: Context, sourceID: String): File =
        File(sourceDirectory(context, sourceID), "manufacturer-counts.json")

    /** Cover files are shared by content hash across sources, as RemoteCachePolicy counts them. */
    @JvmStatic
    fun coverFile(context: Context, sha256: String): File =
        File(File(context.cacheDir, "remote-library/covers"), "${checkedSHA256(sha256)}.image")

    /** ROM and disc files are shared by content hash; pins and imports refer to the same name. */
    @JvmStatic
    fun romFile(context: Context, sha256: String): File =
        File(File(context.cacheDir, "remote-library/roms"), "${checkedSHA256(sha256)}.content")

    private fun checkedSHA256(value: String): String {
        val normalized = value.lowercase(Locale.ROOT)
        // The hash names a file, so anything but 64 hex digits is refused before a path is built.
        if (!RemoteContentVerify.validSHA256(normalized)) throw IllegalArgumentException("内容 SHA-256 无效")
        return normalized
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readFile(file: File, maximumBytes: Int): ByteArray {
        // The length is checked first so an oversized file is refused without reading it; the
        // bounded read still stops a file that grows while it is read.
        if (file.length() > maximumBytes) throw IOException("本机缓存文件超过安全上限")
        return file.inputStream().use { readBounded(it, maximumBytes) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readBounded(input: InputStream, maximumBytes: Int): ByteArray {
        if (maximumBytes < 0) throw IOException("读取上限无效")
        val output = ByteArrayOutputStream(minOf(maximumBytes, 64 * 1024))
        val buffer = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            // Checked before the bytes are kept, so no more than the cap is ever buffered.
            if (total > maximumBytes) throw IOException("内容超过安全上限")
            output.write(buffer, 0, count)
        }
        return output.toByteArray()
    }
}
