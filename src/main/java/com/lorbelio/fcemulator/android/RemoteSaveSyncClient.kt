/*
 * Loads and uploads emulator save data over HTTP(S) to a library server, keyed by an allowed
 * system name and the ROM's lowercase SHA-256. The public load and store methods and their guarded
 * variants all go through loadControlled or storeControlled, which call a check helper before and
 * after every blocking step, so that a Control cancellation, a thread interrupt or the caller's
 * checkpoint can stop the request. Each request builds its URL with endpoint and opens its
 * connection with open, which re-checks the config and adds authorization. It then attaches the
 * connection to the Control so another thread can disconnect it, and in finally it detaches and
 * disconnects. Uploads use If-Match for optimistic concurrency and return the server's new eTag.
 */
package com.lorbelio.fcemulator.android

import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/** Client for save synchronisation with portable-library servers. */
object RemoteSaveSyncClient {
    /**
     * 24 MiB (25,165,824 bytes) caps both the upload size and the downloaded save body.
     */
    private const val MAX_SAVE_BYTES = 24 * 1024 * 1024
    /**
     * 64 KiB caps the JSON reply after an upload and any error body read for a message.
     */
    private const val MAX_REPLY_BYTES = 64 * 1024
    /**
     * Used with matches, so the whole string must be exactly 64 hex digits; either case passes and
     * endpoint lowercases it afterwards.
     */
    private val SHA256_HEX = Regex("[a-f0-9]{64}", RegexOption.IGNORE_CASE)
    /**
     * Whole-string match of 1 to 256 allowed characters, checked before any upload is sent.
     */
    private val IDENTITY = Regex("[A-Za-z0-9._:-]{1,256}")

    /**
     * Thrown by the store path when the server answers 412, meaning the If-Match tag no longer
     * matches the server's copy.
     */
    class ConflictException : java.io.IOException("服务器存档已在其他设备上更改")

    /**
     * The eTag returned here is the value a caller can pass back as ifMatch on the next store.
     */
    class Payload(@JvmField val data: ByteArray, @JvmField val identity: String,
                  @JvmField val eTag: String)

    /**
     * open calls this too, so every request re-checks the provider kind and the http/https prefix,
     * which is compared case-insensitively.
     */
    @JvmStatic
    fun supports(source: ServerConfig?): Boolean = source != null
            && source.address != null
            && source.providerKind == "portableLibrary"
            && source.address.lowercase(Locale.ROOT).let {
        it.startsWith("http://") || it.startsWith("https://")
    }

    @Throws(java.io.IOException::class)
    @JvmStatic
    fun endpoint(sourceRoot: String, system: String?, romSHA256: String?): URL {
        // Only these systems form a valid key; a null or unknown system fails with the invalid-key
        // error before any network access.
        val supportedSystem = when (system) {
            "arcade", "neoGeo", "megaDrive", "snes", "masterSystem", "gameGear", "sg1000",
            "gameBoy", "gameBoyColor", "gameBoyAdvance", "playStation", "megaCD",
            "wonderSwan", "neoGeoPocket", "pcEngine", "pcEngineCD", "nintendo64", "saturn",
            "atari2600", "atari5200", "atari7800" -> true
            else -> false
        }
        if (!supportedSystem || romSHA256 == null
                || !SHA256_HEX.matches(romSHA256)) {
            throw java.io.IOException("服务器存档键无效")
        }
        val source = URI(sourceRoot)
        val scheme = source.scheme?.lowercase(Locale.ROOT) ?: ""
        if ((scheme != "http" && scheme != "https") || source.host == null) {
            throw java.io.IOException("只有 HTTP(S) 资料库支持存档同步")
        }
        var path = source.path ?: ""
        while (path.endsWith("/") && path.isNotEmpty()) path = path.dropLast(1)
        // 去掉 /library 后缀，存档接口位于服务器根路径下
        if (path.lowercase(Locale.ROOT).endsWith("/library"))
            path = path.dropLast("/library".length)
        // The null check above guarantees non-null here.
        val romKey = romSHA256!!.lowercase(Locale.ROOT)
        // Port -1 from a root with no explicit port stays the scheme's default.
        return URI(scheme, null, source.host, source.port,
                "$path/api/saves/$system/$romKey", null, null).toURL()
    }

    @Throws(java.io.IOException::class)
    @JvmStatic
    fun load(source: ServerConfig, system: String?, romSHA256: String?): Payload? {
        // No Control and a no-op checkpoint, so only the thread's own interrupt can cut it short,
        // through the library's blocking I/O.
        return loadControlled(source, system, romSHA256, null) { }
    }

    @Throws(java.io.IOException::class)
    internal fun loadGuarded(source: ServerConfig, system: String?, romSHA256: String?,
                             control: Control, checkpoint: () -> Unit): Payload? =
            loadControlled(source, system, romSHA256, control, checkpoint)

    /**
     * Control is checked on both sides of the callback so a cancel that happens while the callback
     * runs is noticed at once.
     */
    @Throws(java.io.IOException::class)
    private fun checkLoad(control: Control?, checkpoint: () -> Unit) {
        control?.check()
        checkpoint()
        control?.check()
    }

    @Throws(java.io.IOException::class)
    private fun loadControlled(source: ServerConfig, system: String?, romSHA256: String?,
                               control: Control?, checkpoint: () -> Unit): Payload? {
        checkLoad(control, checkpoint)
        // endpoint validates the key before open, so a bad key fails without opening a connection.
        val connection = open(source, endpoint(source.address, system, romSHA256), "GET")
        try {
            // Attached before responseCode, where the connection is actually made, so cancel can
            // disconnect a blocked connect or read.
            control?.attach(connection)
            checkLoad(control, checkpoint)
            val status = connection.responseCode
            checkLoad(control, checkpoint)
            // 404 means the server has no save yet, so null is returned rather than an error.
            if (status == HttpURLConnection.HTTP_NOT_FOUND) return null
            if (status !in 200..299) {
                throw statusError(connection, status) {
                    checkLoad(control, checkpoint)
                }
            }
            val identity = header(connection, "X-FC-Save-Identity")
            val eTag = header(connection, "ETag")
            val data = connection.inputStream.readBounded(MAX_SAVE_BYTES) {
                checkLoad(control, checkpoint)
            }
            // All three are required; a missing header reads as empty and counts as an incomplete
            // response.
            if (identity.isEmpty() || eTag.isEmpty() || data.isEmpty()) {
                throw java.io.IOException("服务器存档响应不完整")
            }
            checkLoad(control, checkpoint)
            return Payload(data, identity, eTag)
        } finally {
            // Detach comes first so a later cancel does not target a connection that is being
            // closed.
            control?.detach(connection)
            connection.disconnect()
        }
    }

    @Throws(java.io.IOException::class)
    @JvmStatic
    fun store(source: ServerConfig, system: String?, romSHA256: String?, data: ByteArray?,
              identity: String?, ifMatch: String?): String {
        return storeControlled(source, system, romSHA256, data, identity, ifMatch,
                null) { }
    }

    @Throws(java.io.IOException::class, JSONException::class)
    internal fun storeGuarded(source: ServerConfig, system: String?, romSHA256: String?,
                              data: ByteArray?, identity: String?, ifMatch: String?,
                              control: Control, checkpoint: () -> Unit): String =
            storeControlled(source, system, romSHA256, data, identity, ifMatch, control,
                    checkpoint)

    @Throws(java.io.IOException::class)
    private fun checkStore(control: Control?, checkpoint: () -> Unit) {
        control?.check()
        checkpoint()
        control?.check()
    }

    @Throws(java.io.IOException::class, JSONException::class)
    private fun storeControlled(source: ServerConfig, system: String?, romSHA256: String?,
                                data: ByteArray?, identity: String?, ifMatch: String?,
                                control: Control?, checkpoint: () -> Unit): String {
        checkStore(control, checkpoint)
        // The payload is validated before any connection is opened.
        if (data == null || data.isEmpty() || data.size > MAX_SAVE_BYTES
                || identity == null || !IDENTITY.matches(identity)) {
            throw java.io.IOException("待上传存档无效")
        }
        val connection = open(source, endpoint(source.address, system, romSHA256), "PUT")
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/vnd.fc-emulator.save")
        connection.setRequestProperty("X-FC-Save-Identity", identity)
        // With a null or empty ifMatch no precondition is sent.
        if (!ifMatch.isNullOrEmpty()) connection.setRequestProperty("If-Match", ifMatch)
        // Fixed-length streaming sends Content-Length equal to data.size and avoids buffering the
        // whole body.
        connection.setFixedLengthStreamingMode(data.size)
        try {
            control?.attach(connection)
            checkStore(control, checkpoint)
            // Writes in 64 KiB chunks with checks between them, e.g. 150,000 bytes go as 65,536,
            // 65,536, then 18,928; use closes the stream before the status is read.
            connection.outputStream.use { output ->
                var offset = 0
                while (offset < data.size) {
                    checkStore(control, checkpoint)
                    val chunkLength = minOf(64 * 1024, data.size - offset)
                    output.write(data, offset, chunkLength)
                    offset += chunkLength
                    checkStore(control, checkpoint)
                }
            }
            val status = connection.responseCode
            checkStore(control, checkpoint)
            // Conflict is tested before the general 2xx range so a 412 gets its own exception
            // type.
            if (status == HttpURLConnection.HTTP_PRECON_FAILED) throw ConflictException()
            if (status !in 200..299) {
                throw statusError(connection, status) {
                    checkStore(control, checkpoint)
                }
            }
            val reply = connection.inputStream.readBounded(MAX_REPLY_BYTES) {
                checkStore(control, checkpoint)
            }.toString(StandardCharsets.UTF_8)
            // The reply must be a JSON object, or JSONException propagates; a missing eTag field
            // becomes empty and is rejected below.
            val eTag = JSONObject(reply).optString("eTag", "")
            if (eTag.isEmpty()) throw java.io.IOException("服务器未返回新存档版本")
            checkStore(control, checkpoint)
            return eTag
        } finally {
            control?.detach(connection)
            connection.disconnect()
        }
    }

    private fun open(source: ServerConfig, url: URL, method: String): HttpURLConnection {
        if (!supports(source)) throw java.io.IOException("此资料库类型未启用本项目存档协议")
        return (url.openConnection() as HttpURLConnection).apply {
            // Redirects are not followed, so a 3xx reply falls outside 2xx and becomes a status
            // error.
            instanceFollowRedirects = false
            // Timeouts are in milliseconds: 12 s to connect, 30 s per read.
            connectTimeout = 12_000
            readTimeout = 30_000
            useCaches = false
            requestMethod = method
            setRequestProperty("Accept",
                    "application/vnd.fc-emulator.save, application/json")
            // Authorization is set only when RemoteAuthorization returns a non-null value.
            RemoteAuthorization.header(source.authentication, source.username,
                    source.password)?.let { setRequestProperty("Authorization", it) }
        }
    }

    private fun header(connection: HttpURLConnection, name: String): String =
            connection.getHeaderField(name)?.trim().orEmpty()

    /**
     * Returns the exception for the caller to throw. A failure while reading the body is
     * swallowed, but the checkpoint is run again in the catch, so a cancellation still propagates.
     */
    private fun statusError(connection: HttpURLConnection, status: Int,
                            checkpoint: () -> Unit = {}): java.io.IOException {
        val detail = try {
            connection.errorStream?.readBounded(MAX_REPLY_BYTES, checkpoint)
                    ?.toString(StandardCharsets.UTF_8)?.trim().orEmpty()
        } catch (e: Exception) {
            checkpoint()
            ""
        }
        return java.io.IOException("存档服务器返回 HTTP $status" +
                if (detail.isEmpty()) "" else "：$detail")
    }

    /**
     * Closes the stream. Exactly limit bytes are allowed, e.g. with 65,536 four full 16 KiB reads
     * pass and any further byte throws.
     */
    private fun InputStream.readBounded(limit: Int,
                                        checkpoint: () -> Unit = {}): ByteArray {
        return use { input ->
            java.io.ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(16 * 1024)
                var total = 0
                while (true) {
                    checkpoint()
                    val read = input.read(buffer)
                    checkpoint()
                    if (read < 0) break
                    total += read
                    if (total > limit) throw java.io.IOException("存档服务器响应过大")
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
        }
    }

    /** 存档请求的取消控制：标记取消并断开当前挂接的 HTTP 连接。 */
    class Control {
        /**
         * Guards active and orders the cancelled write against attach.
         */
        private val lock = Any()
        private var active: HttpURLConnection? = null
        /**
         * Volatile so check on the request thread sees a cancel without taking the lock.
         */
        @Volatile private var cancelled = false

        @Throws(java.io.IOException::class)
        fun check() {
            if (cancelled || Thread.currentThread().isInterrupted) {
                throw InterruptedIOException("存档请求已取消")
            }
        }

        /**
         * The flag is set and active is read under one lock, so a racing attach either sees the
         * flag or has its connection disconnected here. Disconnecting on a daemon thread keeps the
         * cancelling caller from blocking.
         */
        fun cancel() {
            val connection: HttpURLConnection?
            synchronized(lock) {
                cancelled = true
                connection = active
            }
            connection?.let {
                Thread({
                    try { it.disconnect() } catch (e: Exception) {}
                }, "FC-Save-Request-Cancel").apply {
                    isDaemon = true
                    start()
                }
            }
        }

        @Throws(java.io.IOException::class)
        fun attach(connection: HttpURLConnection) {
            // Checking inside the lock means a connection is never registered after cancel has
            // already run.
            synchronized(lock) {
                check()
                active = connection
            }
            try {
                // A cancel or interrupt arriving right after registration disconnects the new
                // connection before the exception is rethrown.
                check()
            } catch (e: Exception) {
                connection.disconnect()
                throw e
            }
        }

        fun detach(connection: HttpURLConnection) {
            synchronized(lock) {
                // Identity comparison keeps a stale detach from clearing a newer connection.
                if (active === connection) active = null
            }
        }
    }
}
