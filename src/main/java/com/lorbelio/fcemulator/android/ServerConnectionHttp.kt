/*
 * Sends one HTTP/1.1 GET or JSON POST over a raw socket and reads back a size-limited response,
 * with every step bound by a shared Control and a per-request deadline. The flow runs from get or
 * postJSON into request, which checks the URL and then resolves the host on a small bounded pool.
 * It then tries up to four addresses, adds TLS with hostname checking for https, and writes a
 * hand-built request; readResponse then parses the status, headers and body. Control.cancel runs
 * the close actions registered for sockets and lookups, so blocked calls stop. A watchdog closes
 * the socket when the request deadline passes, and DeadlineInput resets the read timeout before
 * every read. Failures are turned into ServerConnectionException reasons.
 */
package com.lorbelio.fcemulator.android

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import java.util.IdentityHashMap
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket

/**
 * Holds no state apart from the two shared executors, so each call brings its own Control for
 * cancellation and time budget.
 */
object ServerConnectionHttp {
    /**
     * Tracks one overall deadline, a cancel flag and cleanup actions for the resources in use. One
     * Control can span several requests: each request gets at most requestTimeoutMillis, and all
     * of them together share the overall budget.
     */
    class Control(
        totalTimeoutMillis: Long = 12_000L,
        val requestTimeoutMillis: Long = 6_000L
    ) {
        init {
            // Any value outside these ranges throws IllegalArgumentException when the Control is
            // built.
            require(totalTimeoutMillis in 1..12_000L)
            require(requestTimeoutMillis in 1..6_000L)
        }
        /**
         * The budget starts counting when the Control is built, not at the first request. Because
         * it uses nanoTime differences, changes to the wall clock do not affect it.
         */
        private val deadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(totalTimeoutMillis)
        /**
         * Volatile so that check() on the request thread sees a cancel() made on another thread
         * without taking the lock.
         */
        @Volatile private var cancelled = false
        private val lock = Any()
        /**
         * Keys are compared by identity. Attaching the same socket twice replaces its action, and
         * the fresh objects made by onCancel never collide with each other.
         */
        private val actions = IdentityHashMap<Any, () -> Unit>()

        fun check() {
            // Cancellation, by flag or by thread interrupt, is reported before timeout when both
            // apply.
            if (cancelled || Thread.currentThread().isInterrupted) {
                throw failure(ServerConnectionException.Reason.CANCELLED,
                    "已取消连接检查。")
            }
            if (deadline - System.nanoTime() <= 0L) {
                throw failure(ServerConnectionException.Reason.TIMEOUT,
                    "服务器暂时没有响应。")
            }
        }

        /**
         * Returns the smaller of max and the milliseconds left, and never less than 1, so the
         * result can be used as a socket timeout, where 0 would mean no limit. For example, with
         * max 6000 and 2500.4 ms left it returns 2500; with 0.3 ms left toMillis gives 0, which is
         * raised to 1.
         */
        fun remainingMillis(max: Int = 6_000): Int {
            check()
            if (max <= 0) {
                throw failure(ServerConnectionException.Reason.TIMEOUT,
                    "服务器暂时没有响应。")
            }
            return minOf(
                max.toLong(),
                TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                    .coerceAtLeast(1L)
            ).toInt()
        }

        fun cancel() {
            // Sets the flag and takes a snapshot of the actions under the lock, then runs them
            // outside it. A close that blocks or calls clearAction therefore cannot deadlock.
            // Errors are ignored so that one failing action does not stop the rest.
            val pending = synchronized(lock) {
                cancelled = true
                val values = actions.values.toList()
                actions.clear()
                values
            }
            pending.forEach {
                try {
                    it()
                } catch (_: Exception) {
                }
            }
        }

        /**
         * Returns an opaque key; the caller must pass it to clearAction once the action is no
         * longer needed, or it stays registered.
         */
        fun onCancel(action: () -> Unit): Any {
            val key = Any()
            register(key, action)
            return key
        }

        fun clearAction(key: Any) {
            synchronized(lock) { actions.remove(key) }
        }

        /**
         * The resource itself is the key, so detach can remove its action without keeping a
         * separate key.
         */
        fun attach(resource: AutoCloseable) {
            register(resource) { resource.close() }
        }

        fun detach(resource: AutoCloseable) {
            clearAction(resource)
        }

        fun attach(connection: HttpURLConnection) {
            register(connection) { connection.disconnect() }
        }

        fun detach(connection: HttpURLConnection) {
            clearAction(connection)
        }

        /**
         * Stores the action before calling check(). If a cancel races with this call, either
         * cancel finds the action in the map, or check() sees the flag and the action is removed
         * and run here before the error is rethrown. Either way the resource gets closed.
         */
        private fun register(key: Any, action: () -> Unit) {
            synchronized(lock) { actions[key] = action }
            try {
                check()
            } catch (error: Exception) {
                clearAction(key)
                try {
                    action()
                } catch (_: Exception) {
                }
                throw error
            }
        }
    }

    /**
     * Header names are stored in lowercase by readResponse, and header() lowercases its argument,
     * so lookups ignore case. Repeated fields arrive joined with ", ".
     */
    data class Response(
        val status: Int,
        val headers: Map<String, String>,
        val bytes: ByteArray
    ) {
        fun header(name: String): String? = headers[name.lowercase(Locale.ROOT)]
        /**
         * Shows only the status and the body size, never header values or body content.
         */
        override fun toString(): String = "Connection response ($status, ${bytes.size} bytes)"
    }

    /**
     * getAllByName has no timeout of its own, so it runs here while the caller waits with a
     * deadline. At most two lookups run and two wait; a fifth concurrent one is refused by
     * AbortPolicy, which resolve reports as a NETWORK failure. The threads are daemons, so a stuck
     * lookup does not keep the process alive.
     */
    private val dns = ThreadPoolExecutor(
        2,
        2,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(2),
        ThreadFactory { runnable ->
            Thread(runnable, "server-connection-dns").apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy()
    )
    private val watchdog = ScheduledThreadPoolExecutor(1, ThreadFactory { runnable ->
        Thread(runnable, "server-connection-deadline").apply { isDaemon = true }
    }).apply {
        // Removes cancelled deadline tasks from the queue at once, so requests that finished early
        // do not leave entries behind until their delay ends.
        removeOnCancelPolicy = true
    }

    fun get(url: URL, authorization: String?, maximumBytes: Int,
        control: Control): Response =
        request(url, authorization, null, maximumBytes, control)

    fun postJSON(url: URL, body: ByteArray, maximumBytes: Int,
        control: Control): Response {
        control.check()
        // Only bodies of 1 to 65536 bytes are accepted.
        if (body.isEmpty() || body.size > 64 * 1024) {
            throw failure(ServerConnectionException.Reason.LIMIT,
                "配对请求超过本次检查预算。")
        }
        // The request sends a private snapshot, so changes the caller makes during sending do not
        // affect it. The snapshot is zeroed in finally, whatever the outcome.
        val copy = body.copyOf()
        return try {
            request(url, null, copy, maximumBytes, control)
        } finally {
            copy.fill(0)
        }
    }

    /**
     * Checks the URL and the limits, connects, writes the request and reads the reply, all within
     * the earlier of two deadlines: requestTimeoutMillis from now, or the Control's overall
     * deadline.
     */
    private fun request(url: URL, authorization: String?, body: ByteArray?,
        maximumBytes: Int, control: Control): Response {
        control.check()
        // The response budget must be from 1 byte up to 64 MiB (67,108,864 bytes).
        if (maximumBytes <= 0 || maximumBytes > 64 * 1024 * 1024) {
            throw failure(ServerConnectionException.Reason.LIMIT,
                "服务器响应预算无效。")
        }
        val uri = try {
            url.toURI()
        } catch (_: Exception) {
            throw failure(ServerConnectionException.Reason.ADDRESS,
                "服务器地址格式无效。")
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        // Removes IPv6 brackets so that the bare literal is resolved; the authority line puts them
        // back.
        val host = uri.host?.removePrefix("[")?.removeSuffix("]").orEmpty()
        // https may use any host, but http only hosts that
        // RemoteAddressPolicy.isLocalCleartextHost accepts. User info and fragments are refused.
        // The port must be absent (-1) or between 1 and 65535.
        if (scheme !in listOf("http", "https") || host.isEmpty() ||
            uri.userInfo != null || uri.fragment != null ||
            (uri.port !in -1..65535) || uri.port == 0 ||
            (scheme == "http" && !RemoteAddressPolicy.isLocalCleartextHost(host))) {
            throw failure(ServerConnectionException.Reason.ADDRESS,
                "服务器地址需要有效的HTTPS或局域网HTTP网址。")
        }
        val path = uri.path.orEmpty()
        // Refuses dot segments and backslashes in the decoded path. It also refuses an encoded
        // slash or backslash (%2F, %5C, either case) in the raw path, because those turn into
        // separators once decoded.
        if (path.split('/').any { it == "." || it == ".." } ||
            '\\' in path || uri.rawPath.orEmpty().contains(
                Regex("(?i)%2f|%5c"))) {
            throw failure(ServerConnectionException.Reason.ADDRESS,
                "服务器路径包含不安全的目录或分隔符。")
        }
        // The value goes into the request as-is, so only printable ASCII and space are allowed, 1
        // to 8192 characters. This keeps CR and LF out, so the header cannot be split.
        if (authorization != null &&
            (authorization.isEmpty() || authorization.length > 8192 ||
                authorization.any { it.code !in 0x20..0x7E })) {
            throw failure(ServerConnectionException.Reason.ADDRESS,
                "登录信息格式无效。")
        }
        val normalized = URI(uri.toASCIIString())
        val target = (normalized.rawPath.takeIf { !it.isNullOrEmpty() } ?: "/")
            .let { it + (normalized.rawQuery?.let { query -> "?$query" } ?: "") }
        // The target must be visible ASCII with no spaces, because it sits between spaces on the
        // request line.
        if (target.length > 8192 || target.any { it.code !in 0x21..0x7E }) {
            throw failure(ServerConnectionException.Reason.ADDRESS,
                "服务器地址过长或包含无效字符。")
        }
        val port = if (uri.port >= 0) uri.port else if (scheme == "https") 443 else 80
        val deadline = System.nanoTime() +
            TimeUnit.MILLISECONDS.toNanos(control.requestTimeoutMillis)
        val socketReference = AtomicReference<Socket?>()
        val timedOut = AtomicBoolean(false)
        // Closes the active socket once the request deadline passes.
        val deadlineTask = watchdog.schedule(Runnable {
            timedOut.set(true)
            try {
                socketReference.get()?.close()
            } catch (_: Exception) {
            }
        }, remaining(control, deadline).toLong(), TimeUnit.MILLISECONDS)
        // socket is the plain socket that connected. connectedSocket is the latest socket created,
        // which may be a failed attempt or the TLS wrapper. finally closes both when they differ.
        var socket: Socket? = null
        var connectedSocket: Socket? = null
        return try {
            val addresses = resolve(host, control, deadline)
            var lastError: IOException? = null
            // Each connect gets the whole remaining budget, not a share, so one slow address can
            // use it all. A failed attempt is detached and closed before the next one. check()
            // stops the loop on cancellation or overall timeout.
            for (address in addresses.take(4)) {
                // NO_PROXY makes the socket connect straight to the resolved address, ignoring any
                // system proxy settings.
                val attempt = Socket(Proxy.NO_PROXY)
                connectedSocket = attempt
                control.attach(attempt)
                socketReference.set(attempt)
                try {
                    attempt.connect(
                        InetSocketAddress(address, port),
                        remaining(control, deadline)
                    )
                    socket = attempt
                    break
                } catch (error: IOException) {
                    lastError = error
                    control.detach(attempt)
                    try {
                        attempt.close()
                    } catch (_: Exception) {
                    }
                    control.check()
                }
            }
            // When every attempt fails, the last IOException is rethrown and becomes a NETWORK or
            // TIMEOUT failure below.
            val connected = socket ?: throw lastError ?: IOException("Connection unavailable")
            val selected: Socket = if (scheme == "https") {
                // Uses no client keys and the default trust managers. autoClose=true means closing
                // the TLS socket also closes the plain socket under it.
                val context = SSLContext.getInstance("TLS")
                context.init(emptyArray<KeyManager>(), null, null)
                val secure = (context.socketFactory.createSocket(
                    connected, host, port, true
                ) as SSLSocket).also {
                    control.attach(it)
                    connectedSocket = it
                    socketReference.set(it)
                }
                val parameters = secure.sslParameters
                // SSLSocket does not check hostnames by default; setting HTTPS here makes the
                // handshake match the certificate to host.
                parameters.endpointIdentificationAlgorithm = "HTTPS"
                secure.sslParameters = parameters
                // Only reads are bounded by soTimeout; here it limits the handshake.
                secure.soTimeout = remaining(control, deadline)
                secure.startHandshake()
                control.check()
                // From now on the TLS socket's close action covers cancellation, and it also
                // closes the plain socket, so the plain socket's action is dropped.
                control.detach(connected)
                secure
            } else {
                connected
            }

            // Puts brackets around IPv6 literals and leaves out the default port; for example,
            // host ::1 with port 8443 gives [::1]:8443.
            val authority = buildString {
                append(if (':' in host) "[$host]" else host)
                append(if (port == if (scheme == "https") 443 else 80) "" else ":$port")
            }
            val request = buildString {
                append(if (body == null) "GET" else "POST")
                append(" ").append(target)
                append(" HTTP/1.1\r\nHost: ").append(authority)
                append("\r\nAccept: application/json\r\n")
                // Asks for an uncompressed body and for the connection to close, so the body ends
                // at a stated length, at its last chunk, or when the server closes.
                append("Accept-Encoding: identity\r\nConnection: close\r\n")
                if (authorization != null) {
                    append("Authorization: ").append(authorization).append("\r\n")
                }
                if (body != null) {
                    append("Content-Type: application/json\r\n")
                    append("Content-Length: ").append(body.size).append("\r\n")
                }
                append("\r\n")
            }
            control.check()
            selected.outputStream.apply {
                write(request.toByteArray(Charsets.US_ASCII))
                if (body != null) {
                    // Called only to fail with TIMEOUT if time ran out; the number it returns is
                    // not used. A write that stalls is stopped only by the watchdog closing the
                    // socket, because soTimeout does not limit writes.
                    remaining(control, deadline)
                    write(body)
                }
            }
            // The 8 KiB buffer takes bytes through DeadlineInput, so each read from the socket
            // refreshes the timeout. The remaining() call afterwards fails the request if the
            // deadline passed during reading, even when the response is complete.
            readResponse(BufferedInputStream(
                DeadlineInput(selected, control, deadline),
                8 * 1024
            ), maximumBytes, control).also {
                remaining(control, deadline)
            }
        } catch (error: ServerConnectionException) {
            // In every catch, check() runs first so that cancellation or overall timeout wins.
            // After that, timedOut turns the errors caused by the watchdog's close into TIMEOUT.
            control.check()
            if (timedOut.get()) {
                throw failure(ServerConnectionException.Reason.TIMEOUT,
                    "服务器暂时没有响应。")
            }
            throw error
        } catch (_: SSLException) {
            control.check()
            if (timedOut.get()) {
                throw failure(ServerConnectionException.Reason.TIMEOUT,
                    "服务器暂时没有响应。")
            }
            throw failure(ServerConnectionException.Reason.TLS,
                "无法验证这个服务器的证书。")
        } catch (_: SocketTimeoutException) {
            control.check()
            throw failure(ServerConnectionException.Reason.TIMEOUT,
                "服务器暂时没有响应。")
        } catch (_: IOException) {
            control.check()
            if (timedOut.get()) {
                throw failure(ServerConnectionException.Reason.TIMEOUT,
                    "服务器暂时没有响应。")
            }
            throw failure(ServerConnectionException.Reason.NETWORK,
                "无法连接这个地址，请确认网络与端口。")
        } finally {
            // Cancels the watchdog task without interrupting it, then detaches and closes every
            // socket. After TLS is set up, connectedSocket is the wrapper, so socket is closed on
            // its own as well.
            deadlineTask.cancel(false)
            connectedSocket?.let {
                control.detach(it)
                runCatching { it.close() }
            }
            socket?.let {
                if (it !== connectedSocket) {
                    control.detach(it)
                    runCatching { it.close() }
                }
            }
        }
    }

    private fun failure(reason: ServerConnectionException.Reason,
        message: String): ServerConnectionException =
        ServerConnectionException(reason, message)

    /**
     * Milliseconds left before the earlier of the two deadlines, capped at 6000 and at least 1.
     * For example, with 4200 ms left on the request and 1500 ms left on the Control, it returns
     * 1500. Throws TIMEOUT once the request deadline has passed.
     */
    private fun remaining(control: Control, deadline: Long): Int {
        val remaining = deadline - System.nanoTime()
        if (remaining <= 0L) {
            throw failure(ServerConnectionException.Reason.TIMEOUT,
                "服务器暂时没有响应。")
        }
        return control.remainingMillis(
            TimeUnit.NANOSECONDS.toMillis(remaining)
                .coerceAtLeast(1L).coerceAtMost(6_000L).toInt()
        )
    }

    /**
     * Waits for the pooled lookup for up to the remaining budget. The cancel hook cancels the
     * future with interruption, so a Control.cancel wakes get() with CancellationException. The
     * hook key is cleared in finally. The result must hold 1 to 16 addresses.
     */
    private fun resolve(host: String, control: Control, deadline: Long): Array<InetAddress> {
        val future = try {
            dns.submit(Callable { InetAddress.getAllByName(host) })
        } catch (_: RejectedExecutionException) {
            throw failure(ServerConnectionException.Reason.NETWORK,
                "地址解析暂时繁忙，请稍后重试。")
        }
        val key = control.onCancel { future.cancel(true) }
        return try {
            val addresses = future.get(
                remaining(control, deadline).toLong(),
                TimeUnit.MILLISECONDS
            )
            control.check()
            if (addresses.isEmpty() || addresses.size > 16) {
                throw failure(ServerConnectionException.Reason.NETWORK,
                    "无法解析这个服务器地址。")
            }
            addresses
        } catch (_: TimeoutException) {
            future.cancel(true)
            throw failure(ServerConnectionException.Reason.TIMEOUT,
                "服务器暂时没有响应。")
        } catch (_: CancellationException) {
            // check() normally throws CANCELLED here already; the throw after it covers a future
            // cancelled by other means.
            control.check()
            throw failure(ServerConnectionException.Reason.CANCELLED,
                "已取消连接检查。")
        } catch (_: InterruptedException) {
            future.cancel(true)
            // Sets the interrupt flag again for callers; check() then throws CANCELLED because the
            // thread is interrupted.
            Thread.currentThread().interrupt()
            control.check()
            throw failure(ServerConnectionException.Reason.CANCELLED,
                "已取消连接检查。")
        } catch (_: ExecutionException) {
            throw failure(ServerConnectionException.Reason.NETWORK,
                "无法解析这个服务器地址。")
        } finally {
            control.clearAction(key)
        }
    }

    /**
     * Before every read, sets soTimeout to the time left, so a single blocked read cannot outlast
     * either deadline. Once no time is left, remaining() throws TIMEOUT instead of reading.
     */
    private class DeadlineInput(
        val socket: Socket,
        val control: Control,
        val deadline: Long
    ) : FilterInputStream(socket.getInputStream()) {
        override fun read(): Int {
            socket.soTimeout = remaining(control, deadline)
            return super.read()
        }

        override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
            socket.soTimeout = remaining(control, deadline)
            return `in`.read(bytes, offset, length)
        }
    }

    /**
     * Reads the status line and headers, skipping interim 1xx blocks, then reads the body by
     * chunked framing, by Content-Length, or until the connection closes. Every size is checked
     * against budgets as it is read.
     */
    private fun readResponse(input: InputStream, maximumBytes: Int,
        control: Control): Response {
        var responseHeaderBytes = 0
        var headers = LinkedHashMap<String, String>()
        var status = 0
        val headerBudget = 64 * 1024
        var interim = 0
        // Interim 1xx responses are skipped, at most four of them.
        statusLines@ while (interim < 5) {
            // Headers are collected again for each status block, so fields from 1xx responses are
            // dropped.
            headers = LinkedHashMap<String, String>()
            val first = line(input, 8 * 1024, control)
            // The +2 counts the CRLF that line() removes. Status and header bytes from all blocks
            // share one 64 KiB budget.
            responseHeaderBytes += first.length + 2
            // Takes HTTP/1.0 or 1.1 and a three-digit code, with an optional printable reason;
            // "HTTP/1.1 200 OK" and "HTTP/1.1 200" both give 200.
            val match = Regex("""HTTP/1\.[01] ([0-9]{3})(?: [\x20-\x7e]*)?""")
                .matchEntire(first) ?: throw failure(
                ServerConnectionException.Reason.RESPONSE,
                "服务器没有返回有效的HTTP响应。"
            )
            status = match.groupValues[1].toInt()
            if (status !in 100..599) {
                throw failure(ServerConnectionException.Reason.RESPONSE, "HTTP状态无效。")
            }
            var fields = 0
            while (true) {
                val row = line(input, 8 * 1024, control)
                responseHeaderBytes += row.length + 2
                if (responseHeaderBytes > headerBudget || ++fields > 128) {
                    throw failure(ServerConnectionException.Reason.LIMIT,
                        "服务器响应头超过预算。")
                }
                if (row.isEmpty()) {
                    if (status >= 200) break@statusLines
                    // A 101 switch, or a fifth interim block (interim already 4), is refused.
                    if (status == 101 || interim == 4) {
                        throw failure(ServerConnectionException.Reason.RESPONSE,
                            "服务器协议切换或临时响应无效。")
                    }
                    interim++
                    break
                }
                val separator = row.indexOf(':')
                // The name must be a non-empty run of ASCII letters, digits or the listed token
                // symbols. The value may not hold control characters other than tab, nor DEL.
                if (separator <= 0 || row.substring(0, separator).any {
                        it.code >= 128 || !it.isLetterOrDigit() &&
                            it !in "!#\$%&'*+-.^_`|~"
                    } || row.substring(separator + 1)
                        .any { it.code < 32 && it != '\t' || it == '\u007F' }) {
                    throw failure(ServerConnectionException.Reason.RESPONSE,
                        "服务器响应头格式无效。")
                }
                val name = row.substring(0, separator).lowercase(Locale.ROOT)
                val value = row.substring(separator + 1).trim()
                // Repeats of these framing and redirect fields are refused as conflicting. Other
                // repeats are joined, so two Vary rows a and b give "a, b".
                if (name in headers && name in setOf(
                        "content-length", "transfer-encoding", "content-type",
                        "content-encoding", "location")) {
                    throw failure(ServerConnectionException.Reason.RESPONSE,
                        "服务器响应头冲突。")
                }
                headers[name] = headers[name]?.let { "$it, $value" } ?: value
            }
        }
        // Only 2xx responses other than 204 and 205 get a body read. The others return an empty
        // body, and anything unread is dropped when finally closes the socket.
        if (status in 300..399 || status >= 400 || status in listOf(204, 205)) {
            return Response(status, headers.toMap(), ByteArray(0))
        }
        // A missing Content-Encoding is fine; any value other than identity, in any case, is
        // refused.
        headers["content-encoding"]?.lowercase(Locale.ROOT)?.let {
            if (it != "identity") {
                throw failure(ServerConnectionException.Reason.RESPONSE,
                    "服务器未按要求返回未压缩的检查响应。")
            }
        }
        val transfer = headers["transfer-encoding"]?.lowercase(Locale.ROOT)
        val contentLengthText = headers["content-length"]
        val contentLength = if (contentLengthText != null) {
            // Allows 1 to 19 digits, leading zeros included. toLongOrNull then refuses values
            // above Long.MAX_VALUE, such as nineteen nines, and a joined value like "5, 5" never
            // gets this far.
            if (!Regex("[0-9]{1,19}").matches(contentLengthText)) {
                throw failure(ServerConnectionException.Reason.RESPONSE,
                    "服务器响应长度无效。")
            }
            contentLengthText.toLongOrNull() ?: throw failure(
                ServerConnectionException.Reason.RESPONSE,
                "服务器响应长度无效。"
            )
        } else null
        // Only exactly "chunked" is accepted, and never together with Content-Length.
        if (transfer != null && (transfer != "chunked" || contentLength != null)) {
            throw failure(ServerConnectionException.Reason.RESPONSE,
                "服务器响应分帧冲突。")
        }
        if (contentLength != null && contentLength > maximumBytes) {
            throw failure(ServerConnectionException.Reason.LIMIT,
                "服务器响应超过本机预算。")
        }
        // Starts with at most 8 KiB and grows as data arrives; the 64 KiB buffer is reused for
        // every read.
        val output = ByteArrayOutputStream(minOf(maximumBytes, 8 * 1024))
        val buffer = ByteArray(64 * 1024)
        if (transfer == "chunked") {
            var trailerBytes = 0
            var chunks = 0
            while (true) {
                val sizeLine = line(input, 8 * 1024, control)
                // Size lines and trailer lines share one 1 MiB budget, and there can be at most
                // 65,536 chunks. Extensions after ';' are ignored but must be printable ASCII. For
                // example, "1a;x=y" gives 26 bytes.
                trailerBytes += sizeLine.length + 2
                val sizeText = sizeLine.substringBefore(';')
                chunks++
                if (chunks > 65_536 || trailerBytes > 1048576 ||
                    !Regex("[0-9a-fA-F]{1,16}").matches(sizeText) ||
                    sizeLine.any { it.code < 32 || it.code >= 127 }) {
                    throw failure(ServerConnectionException.Reason.LIMIT,
                        "服务器分块响应超过结构预算。")
                }
                // Sixteen hex digits can go past Long, for example "ffffffffffffffff", in which
                // case toLongOrNull returns null and the response is refused.
                val size = sizeText.toLongOrNull(16) ?: throw failure(
                    ServerConnectionException.Reason.RESPONSE,
                    "服务器分块长度无效。"
                )
                // A zero-size chunk starts the trailer section. Trailer fields are checked by
                // header() and then thrown away; framing, redirect and credential names are
                // refused.
                if (size == 0L) {
                    var fields = 0
                    while (true) {
                        val line = line(input, 8 * 1024, control)
                        trailerBytes += line.length + 2
                        if (++fields > 128 || trailerBytes > 1048576) {
                            throw failure(
                                ServerConnectionException.Reason.LIMIT,
                                "服务器分块响应头超过预算。"
                            )
                        }
                        if (line.isEmpty()) break
                        val name = header(line).first
                        if (name in setOf("content-length", "transfer-encoding",
                                "content-encoding", "content-type", "location",
                                "authorization", "proxy-authorization",
                                "cookie", "set-cookie")) {
                            throw failure(
                                ServerConnectionException.Reason.RESPONSE,
                                "服务器分块响应头无效。"
                            )
                        }
                    }
                    break
                }
                // copyBytes checks the running total against the budget, so the limit covers all
                // chunks together. line with max 2 then requires the chunk data to be followed by
                // exactly CRLF.
                copyBytes(maximumBytes, output, control, input, buffer, size)
                if (line(input, 2, control).isNotEmpty()) {
                    throw failure(ServerConnectionException.Reason.RESPONSE,
                        "服务器分块结束标记无效。")
                }
            }
        } else {
            // With no stated length, the body runs until the server closes. Each read asks for at
            // most one byte more than the budget allows, so an oversized body shows up without
            // reading further. For example, with a 10-byte budget already full, it asks for 1
            // byte: reading one fails with LIMIT, while end of stream finishes.
            if (contentLength == null) {
                while (true) {
                    control.check()
                    val read = input.read(
                        buffer,
                        0,
                        minOf(buffer.size, maximumBytes - output.size() + 1)
                    )
                    if (read < 0) break
                    if (read == 0) continue
                    if (read > maximumBytes - output.size()) {
                        throw failure(ServerConnectionException.Reason.LIMIT,
                            "服务器响应超过本机预算。")
                    }
                    output.write(buffer, 0, read)
                }
            } else copyBytes(maximumBytes, output, control, input, buffer,
                contentLength)
        }
        return Response(status, headers.toMap(), output.toByteArray())
    }

    /**
     * Reads exactly length bytes into output. The length is checked against the budget left before
     * any reading, and an early end of stream fails with RESPONSE.
     */
    private fun copyBytes(maximumBytes: Int, output: ByteArrayOutputStream,
        control: Control, input: InputStream, buffer: ByteArray, length: Long) {
        var remaining = length
        if (remaining < 0L || remaining > maximumBytes - output.size()) {
            throw failure(ServerConnectionException.Reason.LIMIT,
                "服务器响应超过本机预算。")
        }
        while (remaining > 0L) {
            control.check()
            val read = input.read(
                buffer,
                0,
                minOf(remaining, buffer.size.toLong()).toInt()
            )
            if (read < 0) throw failure(
                ServerConnectionException.Reason.RESPONSE,
                "服务器响应中断。"
            )
            if (read == 0) continue
            output.write(buffer, 0, read)
            remaining -= read.toLong()
        }
    }

    /**
     * Uses the same name and value rules as the main header loop, and returns the lowercased name
     * with the trimmed value.
     */
    private fun header(row: String): Pair<String, String> {
        val separator = row.indexOf(':')
        if (separator <= 0 || row.substring(0, separator).any {
                it.code >= 128 || !it.isLetterOrDigit() &&
                    it !in "!#\$%&'*+-.^_`|~"
            } || row.substring(separator + 1).any {
                it.code < 32 && it != '\t' || it == '\u007F'
            }) {
            throw failure(ServerConnectionException.Reason.RESPONSE,
                "服务器响应头格式无效。")
        }
        return row.substring(0, separator).lowercase(Locale.ROOT) to
            row.substring(separator + 1).trim()
    }

    /**
     * Reads single bytes up to LF, which is cheap behind the BufferedInputStream and never takes
     * body bytes past the line. Up to max bytes, including the CR, are kept. The line must end in
     * CR, so a bare LF is refused. The CR is removed and the bytes are decoded as ISO-8859-1, one
     * char per byte, so "\r\n" gives "".
     */
    private fun line(input: InputStream, max: Int, control: Control): String {
        val output = ByteArrayOutputStream()
        while (true) {
            control.check()
            val byte = input.read()
            if (byte < 0) throw failure(ServerConnectionException.Reason.RESPONSE,
                "服务器响应中断。")
            if (byte == '\n'.code) break
            if (output.size() >= max) {
                throw failure(ServerConnectionException.Reason.LIMIT,
                    "服务器响应头超过预算。")
            }
            output.write(byte)
        }
        val line = output.toByteArray()
        if (line.isEmpty() || line.last() != '\r'.code.toByte()) {
            throw failure(ServerConnectionException.Reason.RESPONSE,
                "服务器响应格式无效。")
        }
        return String(line, 0, line.size - 1, Charsets.ISO_8859_1)
    }
}
