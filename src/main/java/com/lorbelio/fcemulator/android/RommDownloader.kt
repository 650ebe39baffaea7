/*
 * Downloads a RomM file into a ".part" sibling, resuming an earlier attempt only when a
 * ".part.json" sidecar records the same request identity and the resumed bytes can later be
 * checked by a remote digest or a strong ETag. download makes up to three attempts, each sending
 * Range and If-Range when partial data exists, then checking status, content type and lengths
 * against the expected size and the byte budget. It streams the body to disk, polling cancellation
 * and the guard around every read, then calls verify and renames the part file onto the
 * destination. verify hashes the file in one pass and deletes it if an optional SHA-1 or MD5 does
 * not match.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONObject

object RommDownloader {
    /**
     * sha256 is always computed locally; verificationOrigin is "remoteDigest" only when a SHA-1 or
     * MD5 was supplied and checked, otherwise "localOnly".
     */
    data class Result(
        val file: File,
        val sha256: String,
        val bytes: Long,
        val verificationOrigin: String
    )

    fun download(
        api: RommApiClient,
        url: URL,
        destination: File,
        expectedBytes: Long,
        sha1: String,
        md5: String,
        maximumBytes: Long,
        scopeGeneration: String,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?,
        guard: () -> Unit
    ): Result {
        /**
         * -1 means the size is unknown; a known size is reserved against the budget once here,
         * while an unknown size is reserved chunk by chunk in the read loop.
         */
        require(expectedBytes == -1L || expectedBytes in 0..maximumBytes) {
            "RomM 文件大小超限或无效"
        }
        if (expectedBytes >= 0) RommPreparationBudget.reserve(expectedBytes)
        val folder = destination.parentFile ?: throw IOException("下载目录无效")
        if (!folder.isDirectory && !folder.mkdirs()) throw IOException("无法创建下载目录")
        val partial = File(folder, destination.name + ".part")
        val metadata = File(folder, destination.name + ".part.json")
        /**
         * Changing the scope generation, URL, size or either digest changes this identity, so
         * stored metadata no longer matches and the old partial data is discarded.
         */
        val identity = RommIdentity.digest(
            "$scopeGeneration|$url|$expectedBytes|$sha1|$md5"
        )
        /**
         * Missing, oversized or malformed metadata becomes an empty object, whose identity never
         * matches, forcing a fresh start.
         */
        val priorMetadata = try {
            JSONObject(RommCatalogDisk.bounded(metadata, 65536))
        } catch (e: Exception) {
            JSONObject()
        }
        // Only strong ETags are usable for If-Range
        val priorETag = priorMetadata.optString("eTag")
            .takeIf { it.startsWith('"') && !it.startsWith("W/") }.orEmpty()
        /**
         * For example, with expectedBytes 1000 a 1200-byte partial is deleted; an unknown or zero
         * size, or no digest and no strong ETag, also rules out resuming.
         */
        if (priorMetadata.optString("identity") != identity || expectedBytes <= 0 ||
            (sha1.isEmpty() && md5.isEmpty() && priorETag.isEmpty()) ||
            partial.length() > maximumBytes ||
            (expectedBytes > 0 && partial.length() > expectedBytes)
        ) {
            partial.delete()
            metadata.delete()
        }
        var lastError: IOException? = null
        /**
         * existing is re-read from disk on each attempt, so an attempt that deleted the partial
         * file makes the next one start from byte zero.
         */
        repeat(3) {
            cancelled(control); guard()
            var existing = if (partial.isFile) partial.length() else 0L
            val connection = api.open(url)
            if (existing > 0L) {
                connection.setRequestProperty("Range", "bytes=$existing-")
                if (priorETag.isNotEmpty()) connection.setRequestProperty("If-Range", priorETag)
            }
            try {
                val status = connection.responseCode
                if (existing > 0L && status == HttpURLConnection.HTTP_OK) {
                    // Range was ignored; the full body follows, so start over
                    partial.delete(); existing = 0L
                } else if (existing > 0L && (status != HttpURLConnection.HTTP_PARTIAL ||
                        !RemoteTransport.validContentRange(
                            connection.getHeaderField("Content-Range"),
                            existing,
                            expectedBytes
                        ))
                ) {
                    partial.delete(); metadata.delete()
                    // A mismatched 206 or a 416 skips to the next attempt, which still counts
                    // toward the three; any other status is thrown and then handled by the catch
                    // below.
                    if (status == HttpURLConnection.HTTP_PARTIAL || status == 416) return@repeat
                    throw api.httpFailure(status)
                }
                if (existing == 0L && status != HttpURLConnection.HTTP_OK) throw api.httpFailure(status)
                val type = connection.contentType?.lowercase(Locale.ROOT).orEmpty()
                if (type.contains("text/html") || type.contains("application/json")) {
                    throw IOException("RomM 返回错误页，未保存为游戏文件")
                }
                val length = connection.contentLengthLong
                // Example: existing 400, expected 1000, so a Content-Length of 600 passes and 700
                // fails; an unknown length (-1) skips the size comparison.
                if (length > maximumBytes - existing ||
                    (expectedBytes >= 0 && length >= 0 && length + existing != expectedBytes)
                ) throw IOException("RomM 下载长度与文件计划不符")
                val eTag = connection.getHeaderField("ETag").orEmpty()
                // Metadata is written before streaming, so an interrupted transfer leaves a
                // resumable record carrying this response's ETag.
                RommCatalogDisk.atomic(
                    metadata,
                    JSONObject().put("identity", identity).put("eTag", eTag).toString()
                )
                var received = existing
                connection.inputStream.use { input ->
                    FileOutputStream(partial, existing > 0L).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            cancelled(control); guard()
                            val count = input.read(buffer)
                            // Checking again after the blocking read stops a cancelled download
                            // before any more bytes are written.
                            cancelled(control); guard()
                            if (count < 0) break
                            if (expectedBytes < 0) RommPreparationBudget.reserve(count.toLong())
                            received += count
                            if (received > maximumBytes ||
                                expectedBytes >= 0 && received > expectedBytes
                            ) throw IOException("RomM 文件超过下载预算")
                            output.write(buffer, 0, count)
                            progress?.onProgress(
                                received,
                                if (expectedBytes > 0) expectedBytes else 0L
                            )
                        }
                        // Syncing forces the data to storage before it is hashed and renamed.
                        output.fd.sync()
                    }
                }
                // An empty body is accepted only when zero bytes were expected; with an unknown
                // size (-1), zero received bytes fail.
                if (received < 0 || received == 0L && expectedBytes != 0L ||
                    expectedBytes >= 0 && received != expectedBytes
                ) throw IOException("RomM 文件未完整下载")
                // On a digest mismatch verify deletes the partial file, so a retry downloads from
                // scratch.
                val sha256 = verify(partial, sha1, md5) {
                    guard(); cancelled(control)
                }
                guard(); cancelled(control)
                if (!partial.renameTo(destination)) {
                    throw IOException("无法原子发布 RomM 下载内容")
                }
                metadata.delete()
                return Result(
                    destination,
                    sha256,
                    received,
                    if (sha1.isEmpty() && md5.isEmpty()) "localOnly" else "remoteDigest"
                )
            } catch (error: IOException) {
                lastError = error
                // Authorization and not-found failures, cancellation and interrupts end the
                // download at once; other I/O errors fall through to the next attempt.
                if (error is RommHttpException && error.status in setOf(401, 403, 404)) throw error
                if (control?.isCancelled == true || Thread.currentThread().isInterrupted) throw error
                // Without any way to validate a resume, discard the partial data
                if (sha1.isEmpty() && md5.isEmpty() && priorETag.isEmpty()) {
                    partial.delete(); metadata.delete()
                }
            } finally {
                connection.disconnect()
            }
        }
        /**
         * After three failed attempts the most recent error is rethrown.
         */
        throw lastError ?: IOException("RomM 下载失败")
    }

    @JvmStatic
    fun verify(file: File, sha1: String = "", md5: String = "", checkpoint: () -> Unit = {}): String {
        val sha256 = MessageDigest.getInstance("SHA-256")
        val sha1Digest = sha1.takeIf { it.isNotEmpty() }?.let { MessageDigest.getInstance("SHA-1") }
        val md5Digest = md5.takeIf { it.isNotEmpty() }?.let { MessageDigest.getInstance("MD5") }
        file.inputStream().use { stream ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkpoint(); RommApiClient.checkCancelled()
                val count = stream.read(buffer)
                if (count < 0) break
                sha256.update(buffer, 0, count)
                sha1Digest?.update(buffer, 0, count)
                md5Digest?.update(buffer, 0, count)
            }
        }
        sha1Digest?.let {
            if (it.digest().hex() != sha1) {
                file.delete()
                throw IOException("RomM 文件 SHA-1 校验失败")
            }
        }
        md5Digest?.let {
            if (it.digest().hex() != md5) {
                file.delete()
                throw IOException("RomM 文件 MD5 校验失败")
            }
        }
        return sha256.digest().hex()
    }

    /**
     * Each byte becomes two lowercase hex digits, for example 10 becomes "0a" and -1 becomes "ff".
     */
    private fun ByteArray.hex(): String = joinToString("") {
        "%02x".format(it.toInt() and 0xff)
    }

    /**
     * Checks both the client-wide cancellation and this download's own control.
     */
    private fun cancelled(control: RemoteLibraryClient.DownloadControl?) {
        RommApiClient.checkCancelled()
        if (control?.isCancelled == true) throw IOException("RomM 下载已取消")
    }
}
