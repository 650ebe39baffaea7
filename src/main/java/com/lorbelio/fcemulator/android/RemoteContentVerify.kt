/*
 * Checks downloaded content for integrity against an expected byte size and a lowercase hex
 * SHA-256. Digests are computed from bytes in memory or from a file read in chunks. verify throws
 * on a mismatch, while the file predicates return false, and that includes read errors.
 * installedCopyMatches takes the expected values from a JSON declaration.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * 完整性校验要求精确的大小和 SHA-256。
 */
internal object RemoteContentVerify {
    @JvmStatic
    @Throws(Exception::class)
    fun sha256(bytes: ByteArray): String {
        // Each byte is masked to 0..255 and written as two lowercase hex digits, giving 64
        // characters in the form validSHA256 accepts.
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") {
            String.format(Locale.ROOT, "%02x", it.toInt() and 0xff)
        }
    }

    /**
     * 分块计算 SHA-256，使大体积本地镜像校验不必整块载入堆内存。
     */
    @JvmStatic
    @Throws(Exception::class)
    fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(1 shl 16)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) {
                    break
                }
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") {
            String.format(Locale.ROOT, "%02x", it.toInt() and 0xff)
        }
    }

    /**
     * 校验内存中的内容；大小或 SHA-256 不符时抛出 IOException。
     */
    @JvmStatic
    @Throws(Exception::class)
    fun verify(bytes: ByteArray, expectedBytes: Long, expectedSHA: String, label: String) {
        // The size is checked first and || short-circuits, so no hash is computed on a size
        // mismatch. expectedSHA is compared exactly, so it must already be lowercase.
        if (bytes.size.toLong() != expectedBytes || expectedSHA != sha256(bytes)) {
            throw IOException("${label}大小或 SHA-256 校验失败")
        }
    }

    @JvmStatic
    fun verifiedFile(file: File, expectedBytes: Long, expectedSHA: String): Boolean {
        // The cheap length check runs before hashing, so a file of the wrong size is never read.
        return file.isFile && file.length() == expectedBytes &&
            try {
                expectedSHA == sha256(file)
            } catch (e: Exception) {
                false
            }
    }

    /**
     * 已安装文件必须与声明中的 bytes 和（转为小写的）sha256 一致。
     */
    @JvmStatic
    fun installedCopyMatches(installed: File, declaration: JSONObject): Boolean {
        // A missing bytes field gives -1 and fails the > 0 test. The sha256 value is lowercased,
        // so uppercase hex in the declaration still matches.
        val bytes = declaration.optLong("bytes", -1L)
        val sha = declaration.optString("sha256", "").lowercase(Locale.ROOT)
        return bytes > 0L && validSHA256(sha) && verifiedFile(installed, bytes, sha)
    }

    @JvmStatic
    fun sizedFile(file: File, expectedBytes: Long): Boolean {
        // Checks the size only, with no hash, so it fits as a quick pre-check.
        return file.isFile && expectedBytes > 0L && file.length() == expectedBytes
    }

    @JvmStatic
    fun validSHA256(value: String?): Boolean {
        // Needs exactly 64 lowercase hex characters; uppercase or null gives false.
        return value?.matches(Regex("[0-9a-f]{64}")) == true
    }
}
