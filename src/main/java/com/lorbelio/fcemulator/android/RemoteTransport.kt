/*
 * Performs authenticated HTTP GET requests for three jobs: small bounded payloads (fetch), the
 * catalog index with conditional validators (fetchIndex), and large resumable downloads that are
 * checked before they are published (downloadVerified). Every request opens its own
 * HttpURLConnection with fixed timeouts, no redirect following, and the header from authorize.
 * When RemoteCatalogCancellation.current() returns an object, it is checked before and after the
 * response, attached to the connection, allowed to wrap the input stream, and detached in finally
 * before disconnect. Downloads go to a sibling ".part" file and are published only after their
 * size and SHA-256 match.
 */
package com.lorbelio.fcemulator.android

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

object RemoteTransport {
    private val CONTENT_RANGE = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")

    /**
     * Returns the full body of a 200 response, read through RemoteStore.readBounded with
     * maximumBytes as the limit. Any other status, including a 3xx because redirects are not
     * followed, becomes HttpStatusException. A declared Content-Length above the limit fails
     * before any reading, while an unknown length (-1) passes this check.
     */
    @Throws(java.io.IOException::class)
    @JvmStatic
    fun fetch(config: ServerConfig, url: URL, maximumBytes: Int): ByteArray {
        val cancellation: RemoteCatalogCancellation? = RemoteCatalogCancellation.current()
        if (cancellation != null) {
            cancellation.check()
        }
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 30000
        connection.setInstanceFollowRedirects(false)
        connection.setRequestProperty("Accept", "application/json, image/*, application/octet-stream")
        authorize(connection, config)
        if (cancellation != null) {
            cancellation.attach(connection)
        }
        try {
            // Sending the request happens here, so the cancellation object is attached before any
            // network wait.
            val status: Int = connection.getResponseCode()
            if (cancellation != null) {
                cancellation.check()
            }
            if (status != 200) {
                throw HttpStatusException(status)
            }
            if (connection.getContentLength() > maximumBytes) {
                throw java.io.IOException("服务器文件超过安全上限")
            }
            val input: InputStream? = connection.getInputStream()
            input.use {
                var source: InputStream? = input
                if (cancellation != null) {
                    // If the cancellation object returns null, the raw stream is read as is.
                    source = cancellation.input(source!!) ?: source
                }
                return RemoteStore.readBounded(source!!, maximumBytes)
            }
        } catch (error: java.lang.Exception) {
            if (cancellation != null) {
                cancellation.check()
            }
            throw error
        } finally {
            // Runs on success and failure alike, detaching before the connection is closed.
            if (cancellation != null) {
                cancellation.detach(connection)
            }
            connection.disconnect()
        }
    }

    /** Downloads to `destination.part`, resumes compatible partials, then verifies and atomically publishes. */
    @Throws(java.lang.Exception::class)
    @JvmStatic
    fun downloadVerified(config: ServerConfig, url: URL, destination: java.io.File, expectedBytes: Long, expectedSHA: String, label: String, progress: RemoteLibraryClient.ProgressListener?, control: RemoteLibraryClient.DownloadControl?) {
        // Supplies AppStorage::publishAtomically as the publisher; the internal variant accepts
        // any other publish function.
        downloadVerifiedWithPublisher(config, url, destination, expectedBytes, expectedSHA, label, progress, control, AppStorage::publishAtomically)
    }

    /**
     * Makes up to three attempts. An IOException inside an attempt is recorded and the next
     * attempt follows, unless control reports cancellation. Other exception types escape at once.
     * A `continue` also uses up an attempt.
     */
    internal fun downloadVerifiedWithPublisher(config: ServerConfig, url: URL, destination: java.io.File, expectedBytes: Long, expectedSHA: String, label: String, progress: RemoteLibraryClient.ProgressListener?, control: RemoteLibraryClient.DownloadControl?,
            publish: (java.io.File, java.io.File) -> Unit) {
        // The accepted range is 1 to 4294967296 bytes (4 GiB), inclusive.
        if (expectedBytes <= 0 || expectedBytes > 4L * 1024L * 1024L * 1024L) {
            throw java.io.IOException(label + "大小无效")
        }
        val parent: java.io.File? = destination.getParentFile()
        // `&&` binds tighter than `||`, so this fails when there is no parent, or when the parent
        // is not a directory and mkdirs fails.
        if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
            throw java.io.IOException("无法创建缓存目录")
        }
        val partial = java.io.File(parent, destination.getName() + ".part")
        // A partial longer than the expected size cannot be a prefix of the file. For example,
        // 1200 bytes against an expected 1000 is deleted.
        if (partial.length() > expectedBytes) {
            partial.delete()
        }
        var lastError: java.io.IOException? = null
        for (attempt in 0 until 3) {
            if (control != null && control.isCancelled) {
                throw java.io.IOException("下载已取消")
            }
            // This is re-read on every attempt, because an earlier attempt may have appended to
            // the partial or deleted it.
            var existing: Long = if (partial.isFile()) partial.length() else 0L
            val cancellation: RemoteCatalogCancellation? = RemoteCatalogCancellation.current()
            if (cancellation != null) {
                cancellation.check()
            }
            val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = 8000
            connection.readTimeout = 30000
            connection.setInstanceFollowRedirects(false)
            connection.setRequestProperty("Accept", "application/octet-stream")
            if (existing > 0) {
                connection.setRequestProperty("Range", "bytes=" + existing + "-")
            }
            authorize(connection, config)
            if (cancellation != null) {
                cancellation.attach(connection)
            }
            try {
                val status: Int = connection.getResponseCode()
                if (cancellation != null) {
                    cancellation.check()
                }
                // For example, with 500 bytes on disk and 1000 expected, only a 206 carrying
                // "bytes 500-999/1000" counts as a resume.
                val resumed: Boolean = existing > 0
                        && status == 206
                        && validContentRange(connection.getHeaderField("Content-Range"), existing, expectedBytes)

                // The server ignored Range and sent the whole body, so the partial is dropped and
                // writing starts from offset 0.
                if (existing > 0 && status == 200) {
                    if (!partial.delete() && partial.exists()) {
                        throw java.io.IOException("无法重置部分下载")
                    }
                    existing = 0L
                } else if (existing > 0 && !resumed) {
                    if (!partial.delete() && partial.exists()) {
                        throw java.io.IOException("无法清理错误的部分下载")
                    }
                    // Both `finally` and the attempt count still apply, and lastError stays
                    // unchanged here.
                    if (status == 206 || status == 416) {
                        // The stale partial is gone; the next attempt starts from the beginning.
                        continue
                    }
                    throw java.io.IOException("服务器不接受续传：HTTP " + status)
                }
                // A fresh request carries no Range header, so a 206 here is accepted without
                // checking its Content-Range.
                if (existing == 0L && status != 200 && status != 206) {
                    throw java.io.IOException("服务器返回 HTTP " + status)
                }
                var bytesSoFar: Long = existing
                if (progress != null) {
                    progress.onProgress(bytesSoFar, expectedBytes)
                }
                val input: InputStream? = connection.getInputStream()
                input.use {
                    var source: InputStream? = input
                    if (cancellation != null) {
                        source = cancellation.input(source!!) ?: source
                    }
                    // Appends only on a verified resume; otherwise the file is truncated.
                    val output: java.io.FileOutputStream = java.io.FileOutputStream(partial, resumed)
                    output.use {
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read: Int = source!!.read(buffer)
                            if (read == -1) {
                                break
                            }
                            if (cancellation != null) {
                                cancellation.check()
                            }
                            if (control != null && control.isCancelled) {
                                throw java.io.IOException("下载已取消")
                            }
                            bytesSoFar += read
                            // Checked before writing, so the partial never grows past
                            // expectedBytes. The next attempt can then resume from what was kept.
                            if (bytesSoFar > expectedBytes) {
                                throw java.io.IOException(label + "超过声明大小")
                            }
                            output.write(buffer, 0, read)
                            if (progress != null) {
                                progress.onProgress(bytesSoFar, expectedBytes)
                            }
                        }
                        output.flush()
                        // Forces data and metadata to storage before hashing and publishing.
                        output.getChannel().force(true)
                    }
                }
                // A body that ended early also fails here. The partial is deleted, so the next
                // attempt starts from zero instead of resuming.
                if (partial.length() != expectedBytes
                        || expectedSHA != RemoteContentVerify.sha256(partial)) {
                    partial.delete()
                    throw java.io.IOException(label + "大小或 SHA-256 校验失败")
                }
                // The publisher receives the verified partial and the final destination.
                RemoteCatalogCancellation.publish { publish(partial, destination) }
                return
            } catch (error: java.io.IOException) {
                // If the cancellation check throws, that exception ends the loop in place of this
                // one.
                lastError = error
                if (cancellation != null) {
                    cancellation.check()
                }
                if (control != null && control.isCancelled) {
                    throw error
                }
            } finally {
                if (cancellation != null) {
                    cancellation.detach(connection)
                }
                connection.disconnect()
            }
        }
        // lastError is still null when every attempt ended through the `continue` path.
        throw if (lastError != null) lastError else java.io.IOException(label + "下载失败")
    }

    /**
     * For example, ("bytes 500-999/1000", 500, 1000) is true, but "bytes 500-1000/1000" is false
     * because end must be below total. The end does not have to be total minus one, so a partial
     * range is accepted.
     */
    @JvmStatic
    fun validContentRange(value: String?, expectedOffset: Long, expectedTotal: Long): Boolean {
        if (value == null) {
            return false
        }
        val matcher: java.util.regex.Matcher = CONTENT_RANGE.matcher(value)
        if (!matcher.matches()) {
            return false
        }
        try {
            val offset: Long = java.lang.Long.parseLong(matcher.group(1)!!)
            val end: Long = java.lang.Long.parseLong(matcher.group(2)!!)
            val total: Long = java.lang.Long.parseLong(matcher.group(3)!!)
            return offset == expectedOffset
                    && total == expectedTotal
                    && end >= offset
                    && end < total
        } catch (ignored: java.lang.NumberFormatException) {
            // Reached when a digit run is too large for a Long.
            return false
        }
    }

    /**
     * Keeps the numeric status so callers can tell codes apart.
     */
    class HttpStatusException(@JvmField val status: Int) : java.io.IOException("服务器返回 HTTP " + status)

    /**
     * bytes is null when notModified is true. A missing ETag or Last-Modified header becomes an
     * empty string.
     */
    class IndexResponse(@JvmField val bytes: ByteArray?, @JvmField val notModified: Boolean, eTag: String?, lastModified: String?) {
        @JvmField
        val eTag: String = if (eTag != null) eTag else ""
        @JvmField
        val lastModified: String = if (lastModified != null) lastModified else ""
    }

    /**
     * Validators are sent only when they are non-empty, and useCaches is off so that only the
     * server answers conditionally. A 304 returns no body, together with that response's own ETag
     * and Last-Modified. A 200 body is limited to 8 MiB (8388608 bytes).
     */
    @Throws(java.io.IOException::class)
    @JvmStatic
    fun fetchIndex(config: ServerConfig, url: URL, validators: RemoteIndexPolicy.Validators): IndexResponse {
        val cancellation: RemoteCatalogCancellation? = RemoteCatalogCancellation.current()
        if (cancellation != null) {
            cancellation.check()
        }
        val connection: HttpURLConnection = url.openConnection() as HttpURLConnection
        connection.connectTimeout = 8000
        connection.readTimeout = 30000
        connection.setInstanceFollowRedirects(false)
        connection.useCaches = false
        connection.setRequestProperty("Accept", "application/json")
        if (validators.eTag.length > 0) {
            connection.setRequestProperty("If-None-Match", validators.eTag)
        }
        if (validators.lastModified.length > 0) {
            connection.setRequestProperty("If-Modified-Since", validators.lastModified)
        }
        authorize(connection, config)
        if (cancellation != null) {
            cancellation.attach(connection)
        }
        try {
            val status: Int = connection.getResponseCode()
            if (cancellation != null) {
                cancellation.check()
            }
            val eTag: String? = connection.getHeaderField("ETag")
            val lastModified: String? = connection.getHeaderField("Last-Modified")
            if (status == 304) {
                return IndexResponse(null, true, eTag, lastModified)
            }
            if (status != 200) {
                throw java.io.IOException("服务器返回 HTTP " + status)
            }
            // An unknown length (-1) passes and is left to readBounded.
            if (connection.getContentLength() > 8 * 1024 * 1024) {
                throw java.io.IOException("服务器索引超过安全上限")
            }
            val input: InputStream? = connection.getInputStream()
            input.use {
                var source: InputStream? = input
                if (cancellation != null) {
                    source = cancellation.input(source!!) ?: source
                }
                return IndexResponse(RemoteStore.readBounded(source!!, 8 * 1024 * 1024), false, eTag, lastModified)
            }
        } catch (error: java.lang.Exception) {
            if (cancellation != null) {
                cancellation.check()
            }
            throw error
        } finally {
            if (cancellation != null) {
                cancellation.detach(connection)
            }
            connection.disconnect()
        }
    }

    /**
     * The Authorization header is set only when RemoteAuthorization.header returns a value for the
     * configured scheme and credentials.
     */
    private fun authorize(connection: HttpURLConnection, config: ServerConfig) {
        val value: String? = RemoteAuthorization.header(config.authentication, config.username, config.password)
        if (value != null) {
            connection.setRequestProperty("Authorization", value)
        }
    }
}
