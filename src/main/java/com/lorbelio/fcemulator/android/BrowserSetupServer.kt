/*
 * Runs a small HTTP server on the device's local network address, so that a browser on another
 * machine can send either a library configuration or one game or BIOS file to the television.
 * start opens a socket on a free port and makes a random token, which forms both the secret URL
 * path and the pairing code shown on screen. It then runs accept on a daemon thread, where each
 * connection is read, checked against the token and the expiry time, and sent either to the form
 * handler or to the multipart upload parser. Results reach the Listener only through the
 * main-thread Handler, and each accepted submission then calls stop, which clears the token so the
 * link works once. The token and expiry are shared between the main thread and the accept thread.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Collections
import java.util.Locale
import java.util.UUID

/**
 * Serves a one-use setup page on the local network for configuring a library or uploading a file.
 */
class BrowserSetupServer(context: Context, private val chinese: Boolean, private val listener: Listener) {
    /**
     * The application context is used for language lookups and the cache directory, so the server
     * keeps no reference to the caller's own context.
     */
    private val context: Context = context.applicationContext
    /**
     * Every Listener callback, and every stop that follows a submission or an expiry, runs through
     * this main-looper Handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * The socket and the thread belong to the current invitation: start sets both, and stop closes
     * or interrupts them and clears them.
     */
    private var socket: ServerSocket? = null
    private var thread: Thread? = null
    /**
     * Holds 32 hex characters while an invitation is open and is empty otherwise. It is volatile
     * because start and stop write it on the caller's thread while handle reads it on the accept
     * thread.
     */
    @Volatile private var token = ""
    /**
     * Wall-clock deadline in milliseconds, compared only when a connection is accepted.
     */
    @Volatile private var expiresAt = 0L

    /**
     * All callbacks arrive on the main thread. onInvitation(null, null) means no invitation is
     * open.
     */
    interface Listener {
        fun onInvitation(url: String?, pairingCode: String?)
        fun onStatus(status: String)
        fun onConfiguration(configuration: Configuration)
        fun onUpload(upload: Upload)
    }

    /**
     * handleConfiguration has already checked these values: importMode is keepRemote or
     * importLocally, authentication is none, basic or bearer, username is empty unless basic, and
     * secret is empty for none.
     */
    class Configuration(
        @JvmField val address: String,
        @JvmField val displayName: String,
        @JvmField val importMode: String,
        @JvmField val authentication: String,
        @JvmField val username: String,
        @JvmField val secret: String
    )

    /**
     * file is the staged copy in the cache directory under a random name; originalFileName is the
     * name the browser sent, which contains no slash or backslash.
     */
    class Upload(@JvmField val file: File, @JvmField val originalFileName: String, @JvmField val kind: UploadKind)

    enum class UploadKind { NES, FDS, SNES, GBA, PCE, CARTRIDGE, GAME_PACKAGE, PGM_GAME, NEOGEO_BIOS, PGM_BIOS, FDS_BIOS }

    /**
     * Passes both texts and the values for their {0} and {1} placeholders to AppLanguage.text.
     */
    private fun t(zh: String, en: String, vararg values: Any?): String {
        return AppLanguage.text(context, zh, en, *values)
    }

    fun start() {
        // Tearing down any earlier socket and thread first leaves at most one invitation live.
        stop()
        try {
            // Port 0 lets the system choose a free port, and the URL below carries the chosen
            // localPort.
            val server = ServerSocket(0).apply { reuseAddress = true }
            socket = server
            token = randomToken()
            // 600,000 ms is the 10 minutes announced in the status text.
            expiresAt = System.currentTimeMillis() + INVITATION_LIFETIME_MILLIS
            val address = localAddress()
            // Without a usable IPv4 address, the socket just opened is closed again and no accept
            // thread is started.
            if (address == null) {
                stop()
                post {
                    listener.onStatus(t("未连接到局域网", "Not connected to a local network"))
                }
                return
            }
            val url = "http://" + address + ":" + server.localPort + "/setup/" + token
            // The pairing code is the first 8 of the 32 hex characters in upper case; a token
            // beginning 0a1b2c3d gives 0A1B2C3D.
            val pairingCode = token.substring(0, 8).uppercase(Locale.ROOT)
            post {
                listener.onInvitation(url, pairingCode)
                listener.onStatus(t("等待浏览器连接（10 分钟内有效）", "Waiting for a browser (valid for 10 minutes)"))
            }
            // As a daemon, the thread does not keep the process alive.
            thread = Thread({ accept(server) }, "fc-browser-setup").apply {
                isDaemon = true
                start()
            }
        } catch (error: IOException) {
            stop()
            post {
                listener.onStatus(t("无法启动：", "Unable to start: ") + error.message)
            }
        }
    }

    fun stop() {
        // Clearing the token first makes every later path check in handle answer 404, even before
        // the accept loop notices the closed socket.
        token = ""
        val current = socket
        socket = null
        // Closing the socket makes a blocked accept() throw; the loop then sees isClosed and
        // exits.
        try { current?.close() } catch (ignored: IOException) {}
        thread?.interrupt()
        thread = null
        // Posted on every stop, including the one start makes at its beginning.
        post { listener.onInvitation(null, null) }
    }

    /**
     * Serves one client at a time on this thread, and use closes each client socket after
     * handling.
     */
    private fun accept(server: ServerSocket) {
        while (!server.isClosed) {
            try {
                server.accept().use { client ->
                    client.soTimeout = 30_000
                    // Expiry is noticed only when a connection arrives. Because use is inline,
                    // this return leaves accept entirely, and the client is closed without a
                    // reply.
                    if (System.currentTimeMillis() > expiresAt) {
                        expire()
                        return
                    }
                    handle(client)
                }
            } catch (ignored: IOException) {
                // Any other I/O error drops just that client; only a closed socket ends the loop.
                if (server.isClosed) return
            }
        }
    }

    private fun expire() {
        // stop runs on the main thread before the expiry status is reported.
        post {
            stop()
            listener.onStatus(t("配对码已过期", "The pairing code has expired"))
        }
    }

    private fun handle(client: Socket) {
        val input = client.getInputStream()
        val output = client.getOutputStream()
        val headerBytes = ByteArrayOutputStream()
        // crlfState counts how much of CR LF CR LF has been seen: even states expect \r and odd
        // states expect \n. A mismatch resets it to 1 on \r and to 0 otherwise, so "x\r\n\r\n"
        // goes 0,1,2,3,4 and stops, while "\r\n\n" goes 1,2 and back to 0.
        var crlfState = 0
        while (crlfState < 4) {
            val value = input.read()
            // End of stream stops the header read with whatever bytes arrived.
            if (value < 0) break
            headerBytes.write(value)
            if (value == if (crlfState % 2 == 0) '\r'.code else '\n'.code) crlfState++
            else crlfState = if (value == '\r'.code) 1 else 0
            // Headers longer than 65,536 bytes are refused before any body is read.
            if (headerBytes.size() > 64 * 1024) {
                respond(output, "431 Request Header Fields Too Large", page(t("请求无效", "Invalid request"), t("请回到电视重新开启配置链接。", "Reopen the setup link on the television.")))
                return
            }
        }
        val lines = String(headerBytes.toByteArray(), StandardCharsets.UTF_8).split("\r\n")
        if (lines.isEmpty()) return
        // "GET /setup/<token> HTTP/1.1" splits into method and path. A query string stays in the
        // path, so the path then fails the exact match below.
        val requestLine = lines[0].split(" ")
        if (requestLine.size < 2) {
            respond(output, "400 Bad Request", page(t("请求无效", "Invalid request"), ""))
            return
        }
        val method = requestLine[0]
        val path = requestLine[1]
        val headers = HashMap<String, String>()
        for (index in 1 until lines.size) {
            val colon = lines[index].indexOf(':')
            // Header names are trimmed and lower-cased, and a repeated header keeps its last
            // value.
            if (colon > 0) headers[lines[index].substring(0, colon).trim().lowercase(Locale.ROOT)] = lines[index].substring(colon + 1).trim()
        }
        // A missing or non-numeric Content-Length counts as 0, so no body is read.
        val length = try { (headers["content-length"] ?: "0").trim().toInt() } catch (ignored: NumberFormatException) { 0 }
        // The cap is 67,239,936 bytes, which is 128 KiB above the largest accepted file, and it
        // also bounds the buffer readFully allocates.
        if (length < 0 || length > MAXIMUM_REQUEST_BYTES) {
            respond(output, "413 Content Too Large", page(t("文件过大", "File too large"), t("上传文件最大为 64 MB。", "Uploads are limited to 64 MB.")))
            return
        }
        val currentToken = token
        val setupPath = "/setup/$currentToken"
        // Only the form path and its /upload child are served, both built from one snapshot of the
        // token so that a concurrent stop cannot mix values.
        if (currentToken.isEmpty() || (path != setupPath && path != "$setupPath/upload")) {
            respond(output, "404 Not Found", page(t("链接已失效", "This link is no longer valid"), t("请回到电视重新开启浏览器配置。", "Reopen browser setup on the television.")))
            return
        }
        // The body is read for every accepted path; if the stream ends early, readFully returns
        // fewer bytes than announced.
        val body = readFully(input, length)
        // GET is served only on the form path, so a GET to /upload gets 405.
        if ("GET" == method && path == setupPath) {
            respond(output, "200 OK", formPage(currentToken, null))
        } else if ("POST" == method) {
            if (path.endsWith("/upload")) handleUpload(output, body, headers["content-type"])
            else handleConfiguration(output, body, currentToken)
        } else {
            respond(output, "405 Method Not Allowed", page(t("不支持的操作", "Unsupported operation"), ""))
        }
    }

    private fun handleConfiguration(output: OutputStream, body: ByteArray, current: String) {
        val fields = formFields(body)
        val address = fields["address"].orEmpty().trim()
        val name = fields["name"].orEmpty().trim()
        // Any mode other than importLocally becomes keepRemote.
        val mode = if ("importLocally" == fields["mode"]) "importLocally" else "keepRemote"
        // An absent or unknown authentication value becomes none.
        val authentication = when (fields["authentication"] ?: "none") {
            "basic", "bearer" -> fields["authentication"]!!
            else -> "none"
        }
        val username = fields["username"].orEmpty().trim()
        val secret = fields["secret"].orEmpty()
        val normalized = try {
            RemoteAddressPolicy.normalizeAddress(address)
        } catch (error: Exception) {
            val message = error.message
            // The rejection message from normalizeAddress is shown in the re-rendered form, where
            // formPage escapes it.
            respond(output, "422 Unprocessable Content", formPage(current, if (message.isNullOrEmpty()) t("服务器地址无效。", "The server address is not valid.") else message))
            return
        }
        if ("basic" == authentication && (username.isEmpty() || secret.isEmpty())) {
            respond(output, "422 Unprocessable Content", formPage(current, t("用户名和密码必须同时填写。", "A user name and a password are both required.")))
            return
        }
        if ("bearer" == authentication && secret.isEmpty()) {
            respond(output, "422 Unprocessable Content", formPage(current, t("Bearer Token 不能为空。", "The bearer token cannot be empty.")))
            return
        }
        // The username is kept only for basic, and the secret is dropped for none; bearer with
        // username "x" yields an empty username.
        val configuration = Configuration(normalized, name, mode, authentication, if ("basic" == authentication) username else "", if ("none" == authentication) "" else secret)
        // The browser gets its answer first. The listener then receives the configuration on the
        // main thread, and stop makes the link unusable.
        respond(output, "200 OK", page(t("已发送到电视", "Sent to the television"), t("可以关闭此页面，电视正在验证并同步资料库。", "You can close this page; the television is verifying and syncing the library.")))
        post {
            listener.onConfiguration(configuration)
            listener.onStatus(t("已收到配置", "Configuration received"))
            stop()
        }
    }

    /**
     * Any IOException from parsing, classification, the size check or staging becomes a 422 page
     * carrying the escaped message.
     */
    private fun handleUpload(output: OutputStream, body: ByteArray, contentType: String?) {
        try {
            val upload = parseUpload(body, contentType)
            respond(output, "200 OK", page(t("已发送到电视", "Sent to the television"), t("电视正在验证文件；验证成功后才会写入资料库。", "The television is verifying the file; it is only added once verified.")))
            post {
                listener.onUpload(upload)
                listener.onStatus(t("正在验证文件", "Verifying the file"))
                stop()
            }
        } catch (error: IOException) {
            respond(output, "422 Unprocessable Content", page(t("无法接收文件", "Unable to accept the file"), escape(error.message)))
        }
    }

    private fun parseUpload(body: ByteArray, contentType: String?): Upload {
        if (contentType == null) throw IOException(t("上传表单无效。", "The upload form is invalid."))
        var boundary: String? = null
        for (part in contentType.split(";")) {
            val value = part.trim()
            // Takes the boundary parameter and strips quotes, so boundary="XyZ" gives XyZ.
            if (value.startsWith("boundary=")) boundary = value.substring(9).replace("\"", "")
        }
        if (boundary.isNullOrEmpty()) throw IOException(t("上传表单无效。", "The upload form is invalid."))
        val boundaryBytes = ("--$boundary").toByteArray(StandardCharsets.UTF_8)
        // boundaryBytes must sit where a part starts. boundaryInsideBytes includes the preceding
        // CR LF and marks where part data ends, so that CR LF is not written into the file.
        val boundaryInsideBytes = ("\r\n--$boundary").toByteArray(StandardCharsets.UTF_8)
        val headerEnd = "\r\n\r\n".toByteArray(StandardCharsets.UTF_8)
        var parsedUpload: Upload? = null
        var position = 0
        // For "--B\r\n<headers>\r\n\r\nDATA\r\n--B--", the first pass stages DATA, position lands
        // on "--B", and the trailing "--" ends the loop.
        while (position < body.size) {
            // Each part must begin exactly at position, so a body with any preamble is rejected at
            // position 0.
            if (indexOf(body, boundaryBytes, position) != position) throw IOException(t("上传表单无效。", "The upload form is invalid."))
            position += boundaryBytes.size
            // Two dashes right after a boundary form the closing delimiter.
            if (body.size >= position + 2 && body[position] == '-'.code.toByte() && body[position + 1] == '-'.code.toByte()) break
            if (body.size < position + 2 || body[position] != '\r'.code.toByte() || body[position + 1] != '\n'.code.toByte()) throw IOException(t("上传表单无效。", "The upload form is invalid."))
            position += 2
            val headersEnd = indexOf(body, headerEnd, position)
            if (headersEnd < 0) throw IOException(t("上传表单无效。", "The upload form is invalid."))
            val headers = String(body, position, headersEnd - position, StandardCharsets.UTF_8)
            val bodyStart = headersEnd + headerEnd.size
            val bodyEnd = indexOf(body, boundaryInsideBytes, bodyStart)
            if (bodyEnd < 0) throw IOException(t("上传表单无效。", "The upload form is invalid."))
            var disposition: String? = null
            // The last Content-Disposition line wins, and its header name is matched
            // case-insensitively.
            for (line in headers.split("\r\n")) if (line.lowercase(Locale.ROOT).startsWith("content-disposition:")) disposition = line
            // Only the part named rom is staged; other parts are skipped.
            if ("rom" == parameter("name", disposition)) {
                // A second rom part is rejected even if the first is already staged.
                if (parsedUpload != null) throw IOException(t("一次只能上传一个文件。", "Upload one file at a time."))
                val fileName = parameter("filename", disposition)
                if (fileName.isNullOrEmpty() || fileName.contains("/") || fileName.contains("\\")) throw IOException(t("文件名无效。", "The file name is invalid."))
                val selectedKind = kindFor(fileName)
                // The limit depends on the detected kind; for example, a 20 MiB .nes exceeds
                // 16,777,216 bytes and gets the 16 MB message.
                if (bodyEnd - bodyStart > maximumBytes(selectedKind)) throw IOException(limitMessage(selectedKind))
                parsedUpload = Upload(stage(body, bodyStart, bodyEnd - bodyStart, selectedKind, fileName), fileName, selectedKind)
            }
            // Adding 2 skips the CR LF before the next boundary, so the next pass finds
            // "--boundary" at position.
            position = bodyEnd + 2
        }
        // A body without a rom part is invalid.
        return parsedUpload ?: throw IOException(t("上传表单无效。", "The upload form is invalid."))
    }

    /** Rejects unsupported systems and classifies an uploaded file name. */
    private fun kindFor(fileName: String): UploadKind {
        // A refusal from UnsupportedLocalSystems is thrown as the message before any extension is
        // looked at.
        UnsupportedLocalSystems.refusal(fileName)?.let { throw IOException(it) }
        // An unclassified name gets a message listing every accepted form, with the cartridge and
        // PGM name lists filled in.
        return kindForName(fileName) ?: throw IOException(
            t(
                "仅支持 .nes/.fds/.qd、{0} 卡带（或仅含一个卡带的 .zip）、.pce ROM（含 PC Engine CD 的 System Card）、.fcgame.zip 游戏包、实验 {1}、neogeo.zip、pgm.zip 或 disksys.rom BIOS。",
                "Only .nes/.fds/.qd, {0} cartridges (or a ZIP holding one cartridge), .pce ROMs (a PC Engine CD System Card included), .fcgame.zip packages, experimental {1}, neogeo.zip, pgm.zip or disksys.rom are accepted.",
                cartridgeSuffixList(), PGMDrivers.archiveNameList()
            )
        )
    }

    /**
     * Pairs with maximumBytes: PCE, NES and FDS fall to the final branch and its 16 MB text.
     */
    private fun limitMessage(kind: UploadKind): String = when (kind) {
        UploadKind.GAME_PACKAGE -> t("游戏包最大为 64 MB。", "Game packages are limited to 64 MB.")
        UploadKind.PGM_GAME -> t("PGM 游戏最大为 64 MB。", "PGM games are limited to 64 MB.")
        UploadKind.NEOGEO_BIOS -> t("Neo Geo BIOS 最大为 16 MB。", "The Neo Geo BIOS is limited to 16 MB.")
        UploadKind.PGM_BIOS -> t("PGM BIOS 最大为 32 MB。", "The PGM BIOS is limited to 32 MB.")
        UploadKind.FDS_BIOS -> t("FDS BIOS 必须正好是 8 KiB。", "The FDS BIOS must be exactly 8 KiB.")
        UploadKind.GBA, UploadKind.SNES, UploadKind.CARTRIDGE -> t("单个卡带或其 ZIP 最大为 32 MB。", "A cartridge or its ZIP is limited to 32 MB.")
        else -> t("NES/FDS/Super NES ROM 最大为 16 MB。", "NES/FDS/Super NES ROMs are limited to 16 MB.")
    }

    private fun stage(body: ByteArray, offset: Int, length: Int, kind: UploadKind, fileName: String): File {
        val directory = File(context.cacheDir, "browser-setup")
        // The staging directory is created on demand.
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException(t("无法创建临时目录。", "Unable to create the staging directory."))
        val lowercaseName = fileName.lowercase(Locale.ROOT)
        // The suffix comes from the detected kind, and the client name matters only for SNES .sfc
        // or .smc and for CARTRIDGE. .qd files are staged as .fds, and SNES ZIPs, packages, PGM
        // games and BIOS archives all become .zip.
        val suffix = when {
            kind == UploadKind.NES -> ".nes"
            kind == UploadKind.FDS -> ".fds"
            kind == UploadKind.FDS_BIOS -> ".rom"
            kind == UploadKind.GBA -> ".gba"
            kind == UploadKind.PCE -> ".pce"
            kind == UploadKind.SNES && lowercaseName.endsWith(".sfc") -> ".sfc"
            kind == UploadKind.SNES && lowercaseName.endsWith(".smc") -> ".smc"
            kind == UploadKind.CARTRIDGE -> "." + ROMIdentification.extension(lowercaseName)
            else -> ".zip"
        }
        // A random UUID name keeps the client's file name out of the path.
        val file = File(directory, UUID.randomUUID().toString() + suffix)
        FileOutputStream(file).use { output ->
            output.write(body, offset, length)
            // Syncing forces the bytes to storage before the listener is handed the file.
            output.fd.sync()
        }
        return file
    }

    private fun post(action: Runnable) {
        main.post(action)
    }

    /**
     * Content-Length counts UTF-8 bytes, not characters; "é" counts as 2.
     */
    private fun respond(output: OutputStream, status: String, body: String) {
        val bytes = body.toByteArray(StandardCharsets.UTF_8)
        val headers = "HTTP/1.1 " + status + "\r\n" +
            "Content-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: " + bytes.size + "\r\n" +
            "Cache-Control: no-store\r\n" +
            "X-Content-Type-Options: nosniff\r\n" +
            "Connection: close\r\n\r\n"
        output.write(headers.toByteArray(StandardCharsets.UTF_8))
        output.write(bytes)
        output.flush()
    }

    /**
     * The title is escaped but the message is inserted raw, so callers pass fixed text or text
     * already escaped.
     */
    private fun page(title: String, message: String): String {
        val language = AppLanguage.resolved(context).tag
        return "<!doctype html><html lang=\"" + language + "\"><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>" + escape(title) + "</title>" + style() + "<main><h1>" + escape(title) + "</h1><p>" + message + "</p></main></html>"
    }

    private fun formPage(currentToken: String, error: String?): String {
        // The action carries the token, so the form posts back to the same one-use path.
        val action = "/setup/$currentToken"
        val builder = StringBuilder()
        builder.append("<!doctype html><html lang=\"").append(AppLanguage.resolved(context).tag).append("\"><meta charset=\"utf-8\">")
        builder.append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>").append(t("配置资料库", "Set up the library")).append("</title>")
        builder.append(style()).append("<main><h1>").append(t("配置资料库", "Set up the library")).append("</h1>")
        if (error != null) builder.append("<p class=\"error\">").append(escape(error)).append("</p>")
        builder.append("<form method=\"post\" action=\"").append(action).append("\">")
        builder.append("<label>").append(t("资料库名称（可选）", "Library name (optional)")).append("<input name=\"name\" autocomplete=\"off\" autocapitalize=\"off\"></label>")
        builder.append("<label>").append(t("服务器地址", "Server address"))
            .append("<input type=\"url\" name=\"address\" required placeholder=\"http://192.168.1.10:8080/ · smb://nas/ROMLibrary/\" inputmode=\"url\" autocapitalize=\"off\" autocorrect=\"off\" spellcheck=\"false\"></label>")
        builder.append("<label>").append(t("导入方式", "Import mode")).append("<select name=\"mode\">")
            .append("<option value=\"keepRemote\">").append(t("保留在远程（推荐）", "Keep remote (recommended)")).append("</option>")
            .append("<option value=\"importLocally\">").append(t("导入到本地", "Import locally")).append("</option>")
            .append("</select></label>")
        builder.append("<label>").append(t("认证方式", "Authentication"))
            .append("<select id=\"authentication\" name=\"authentication\" onchange=\"updateAuthentication()\">")
            .append("<option value=\"none\">").append(t("无认证", "None")).append("</option>")
            .append("<option value=\"basic\">").append(t("用户名和密码", "User name and password")).append("</option>")
            .append("<option value=\"bearer\">").append(t("Bearer 权杖", "Bearer Token")).append("</option>")
            .append("</select></label>")
        // Both credential blocks contain an input named secret; the bearer one starts disabled.
        builder.append("<div id=\"basicCredentials\" class=\"auth-fields\" hidden>")
            .append("<label>").append(t("账号", "User name")).append("<input id=\"username\" name=\"username\" autocomplete=\"username\" autocapitalize=\"off\"></label>")
            .append("<label>").append(t("密码", "Password")).append("<input id=\"basicSecret\" name=\"secret\" type=\"password\" autocomplete=\"current-password\"></label>")
            .append("</div>")
        // The script enables only the input that matches the chosen method, and browsers do not
        // submit disabled fields, so at most one secret is posted.
        builder.append("<div id=\"bearerCredentials\" class=\"auth-fields\" hidden>")
            .append("<label>").append(t("Bearer 权杖", "Bearer Token"))
            .append("<input id=\"bearerSecret\" name=\"secret\" type=\"password\" autocomplete=\"off\" disabled></label>")
            .append("</div>")
        builder.append("<p class=\"notice\">")
            .append(t("选择认证后，凭据会通过此一次性链接发送到电视，并仅保存在电视的加密存储中。请只在可信的家庭或局域网中使用。", "Credentials are sent to the television over this one-time link and stored only in its encrypted storage. Use this on a trusted home network only."))
            .append("</p>")
        builder.append("<button type=\"submit\">").append(t("发送到电视", "Send to the television")).append("</button></form>")
        builder.append("<hr><h2>").append(t("导入游戏或 BIOS", "Import a game or BIOS")).append("</h2>")
        builder.append("<p>").append(t("接受一个 .nes/.fds/.qd、.sfc/.smc（或仅含一个卡带的 .zip，最大 16 MB）、{0} 卡带（最大 32 MB）、.fcgame.zip（最大 64 MB）、你自有的 neogeo.zip（最大 16 MB）、pgm.zip（最大 32 MB）或 8 KiB disksys.rom。Super NES 使用内置的 SPC700 IPL；带增强芯片（DSP、SA-1、Cx4、SPC7110 等）的卡带还需要各自的固件，请通过资料库服务器导入。文件先暂存在电视的缓存目录，校验通过后才写入应用私有存储。PGM 当前为实验功能。", "Accepts one .nes/.fds/.qd or .sfc/.smc (or a ZIP holding one cartridge, up to 16 MB), {0} cartridge (up to 32 MB), .fcgame.zip (up to 64 MB), your own neogeo.zip (up to 16 MB), pgm.zip (up to 32 MB) or an 8 KiB disksys.rom. Super NES uses the built-in SPC700 IPL; SA-1, Super FX, S-DD1, Cx4, SPC7110 and OBC1 cartridges import directly (Cx4 runs on a synthesized built-in data ROM, so it needs no firmware), while DSP-1 series and ST010/011/018 cartridges hold their own ROM and must come through the library server. Files are staged in cache and verified before entering private app storage. PGM is experimental.", cartridgeSuffixList())).append("</p>")
        // The upload form posts multipart data to the /upload child path.
        builder.append("<form method=\"post\" enctype=\"multipart/form-data\" action=\"").append(action).append("/upload\">")
        builder.append(t("<p>PGM 实验测试：先上传 pgm.zip，再上传 {0}（最大 64 MB）。目前不能保存进度。</p>", "<p>Experimental PGM: upload pgm.zip, then {0} (up to 64 MB). Save states are unavailable.</p>", PGMDrivers.archiveNameList()))
            .append("<input type=\"file\" name=\"rom\" required><button type=\"submit\">").append(t("上传并验证文件", "Upload and verify")).append("</button></form>")
            .append("<p class=\"notice\"><a href=\"")
            .append(FILE_FORMAT_GUIDE_URL).append("\">")
            .append(t("文件格式说明", "File format guide")).append("</a></p></main>")
        // updateAuthentication runs once at load to set the initial hidden, disabled and required
        // states.
        builder.append("<script>function updateAuthentication(){var method=document.getElementById('authentication').value;var basic=document.getElementById('basicCredentials');var bearer=document.getElementById('bearerCredentials');var basicSecret=document.getElementById('basicSecret');var bearerSecret=document.getElementById('bearerSecret');basic.hidden=method!=='basic';bearer.hidden=method!=='bearer';basicSecret.disabled=method!=='basic';bearerSecret.disabled=method!=='bearer';basicSecret.required=method==='basic';bearerSecret.required=method==='bearer';document.getElementById('username').required=method==='basic';}updateAuthentication();</script></html>")
        return builder.toString()
    }

    /**
     * Decodes an application/x-www-form-urlencoded body. Pairs without '=' are skipped and the
     * first occurrence of a key wins, so "a=1&a=2&b" gives {a=1}.
     */
    private fun formFields(body: ByteArray): Map<String, String> {
        val result = HashMap<String, String>()
        for (pair in String(body, StandardCharsets.UTF_8).split("&")) {
            val equals = pair.indexOf('=')
            if (equals < 0) continue
            try {
                val key = URLDecoder.decode(pair.substring(0, equals), "UTF-8")
                val value = URLDecoder.decode(pair.substring(equals + 1), "UTF-8")
                if (!result.containsKey(key)) result[key] = value
            } catch (ignored: IOException) {}
        }
        return result
    }

    companion object {
        /**
         * 8192 bytes is 8 KiB.
         */
        const val FDS_BIOS_BYTES = 8192
        const val FILE_FORMAT_GUIDE_URL = "https://docs.example/emulator/open-source-roms/format.html"
        private const val INVITATION_LIFETIME_MILLIS = 600_000L
        /**
         * 16,777,216 bytes, used for the Neo Geo BIOS.
         */
        const val MAXIMUM_BIOS_BYTES = 16 * 1024 * 1024
        @JvmField val MAXIMUM_ROM_BYTES = 16 * 1024 * 1024
        @JvmField val MAXIMUM_PACKAGE_BYTES = 64 * 1024 * 1024
        /**
         * 67,108,864 + 131,072 = 67,239,936 bytes.
         */
        private val MAXIMUM_REQUEST_BYTES = MAXIMUM_PACKAGE_BYTES + 128 * 1024

        /**
         * These are upper bounds only; the upload is rejected when its size exceeds them.
         */
        private fun maximumBytes(kind: UploadKind): Int = when (kind) {
            UploadKind.GAME_PACKAGE -> MAXIMUM_PACKAGE_BYTES
            UploadKind.PGM_GAME -> MAXIMUM_PACKAGE_BYTES
            UploadKind.NEOGEO_BIOS -> MAXIMUM_BIOS_BYTES
            UploadKind.PGM_BIOS, UploadKind.GBA, UploadKind.SNES, UploadKind.CARTRIDGE -> 32 * 1024 * 1024
            UploadKind.FDS_BIOS -> FDS_BIOS_BYTES
            else -> MAXIMUM_ROM_BYTES
        }

        @JvmStatic
        fun kindForName(fileName: String): UploadKind? {
            val name = fileName.lowercase(Locale.ROOT)
            return when {
                name.endsWith(".fcgame.zip") -> UploadKind.GAME_PACKAGE
                name == "neogeo.zip" -> UploadKind.NEOGEO_BIOS
                name == "pgm.zip" -> UploadKind.PGM_BIOS
                PGMDrivers.supportedArchiveName(name) -> UploadKind.PGM_GAME
                name == "disksys.rom" -> UploadKind.FDS_BIOS
                name.endsWith(".nes") -> UploadKind.NES
                name.endsWith(".fds") || name.endsWith(".qd") -> UploadKind.FDS
                name.endsWith(".gba") -> UploadKind.GBA
                name.endsWith(".pce") -> UploadKind.PCE
                name.endsWith(".sfc") || name.endsWith(".smc") || name.endsWith(".zip") -> UploadKind.SNES
                ROMIdentification.isCartridgeName(name) -> UploadKind.CARTRIDGE
                AtariBuildGate.systemForFileName(name) != null -> UploadKind.CARTRIDGE
                else -> null
            }
        }

        @JvmStatic
        fun cartridgeSuffixList(): String {
            // Drops sfc, smc and gba, adds the three Atari suffixes, then sorts and joins; if the
            // set held {gb, sfc}, the result would be ".a26/.a52/.a78/.gb".
            return (ROMIdentification.CARTRIDGE_EXTENSIONS - setOf("sfc", "smc", "gba") + setOf("a26", "a52", "a78"))
                .sorted()
                .joinToString("/") { ".$it" }
        }

        private fun readFully(input: InputStream, length: Int): ByteArray {
            val bytes = ByteArray(length)
            var offset = 0
            // A single read may return fewer bytes than asked, so reading loops until length bytes
            // arrive or the stream ends.
            while (offset < length) {
                val read = input.read(bytes, offset, length - offset)
                if (read < 0) break
                offset += read
            }
            // On an early end, only the bytes that arrived are returned.
            return if (offset == length) bytes else bytes.copyOf(offset)
        }

        /**
         * A plain scan that returns the first match at or after from, or -1; a negative from is
         * treated as 0.
         */
        private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
            var start = maxOf(0, from)
            outer@ while (start + needle.size <= haystack.size) {
                for (index in needle.indices) {
                    if (haystack[start + index] != needle[index]) {
                        start++
                        continue@outer
                    }
                }
                return start
            }
            return -1
        }

        /**
         * Matches the parameter name case-insensitively and strips quotes, so filename="Game.nes"
         * gives Game.nes.
         */
        private fun parameter(name: String, disposition: String?): String? {
            if (disposition == null) return null
            for (part in disposition.split(";")) {
                val value = part.trim()
                if (value.lowercase(Locale.ROOT).startsWith(name.lowercase(Locale.ROOT) + "=")) {
                    return value.substring(name.length + 1).replace("\"", "")
                }
            }
            return null
        }

        /**
         * Tries the UDP probe first and falls back to scanning network interfaces; any exception
         * in either path just moves on or yields null.
         */
        private fun localAddress(): String? {
            try {
                // Connecting a UDP socket sends nothing; it only picks the outgoing interface. The
                // probe address is a setting so that a run on a test host points it at this machine.
                DatagramSocket().use { probe ->
                    probe.connect(InetAddress.getByName(System.getProperty("fc.setup.probe-address", "203.0.113.1")), 9)
                    // The probe's local address may be null or a wildcard, which isUsable filters
                    // out.
                    val address = probe.localAddress?.hostAddress
                    if (isUsable(address)) return address
                }
            } catch (ignored: Exception) {}
            return try {
                var fallback: String? = null
                for (networkInterface in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    // Interfaces that are down, and loopback interfaces, are skipped.
                    if (!networkInterface.isUp || networkInterface.isLoopback) continue
                    val name = networkInterface.name?.lowercase(Locale.ROOT) ?: ""
                    // Names with these prefixes, or interfaces flagged virtual, supply an address
                    // only when no other interface has a usable one.
                    val virtual = name.startsWith("p2p") || name.startsWith("rmnet") || name.startsWith("tun") ||
                        name.startsWith("dummy") || name.startsWith("ap") || networkInterface.isVirtual
                    for (address in Collections.list(networkInterface.inetAddresses)) {
                        val hostAddress = address.hostAddress
                        if (isUsable(hostAddress)) {
                            if (!virtual) return hostAddress
                            if (fallback == null) fallback = hostAddress
                        }
                    }
                }
                fallback
            } catch (ignored: Exception) {
                null
            }
        }

        /** Accepts only non-loopback IPv4 addresses. */
        private fun isUsable(address: String?): Boolean {
            // A ':' marks an IPv6 address, which is rejected.
            return address != null && address.isNotEmpty() && address.indexOf(':') < 0 &&
                !address.startsWith("127.") && "0.0.0.0" != address
        }

        /**
         * Turns 16 SecureRandom bytes into 32 lower-case hex characters. For a Byte, %02x prints
         * negative values as two unsigned digits, so -1 prints as ff.
         */
        private fun randomToken(): String {
            val bytes = ByteArray(16)
            SecureRandom().nextBytes(bytes)
            val builder = StringBuilder()
            for (index in 0 until 16) {
                builder.append(String.format(Locale.ROOT, "%02x", bytes[index]))
            }
            return builder.toString()
        }

        private fun escape(text: String?): String {
            if (text == null) return ""
            // & is replaced first so the entities added afterwards are not escaped again; "<a&b>"
            // becomes "&lt;a&amp;b&gt;".
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        }

        private fun style(): String {
            // Shared inline stylesheet for both pages, with darker colours under the
            // prefers-color-scheme: dark media query.
            return "<style>:root{color-scheme:light dark}body{margin:0;font:16px/1.6 -apple-system,BlinkMacSystemFont,'Segoe UI',Roboto,sans-serif;background:#f5f3ee;color:#1c1b19}@media(prefers-color-scheme:dark){body{background:#16150f;color:#f2efe6}}main{margin:0 auto;max-width:520px;padding:28px 20px 56px}h1{font-size:26px;margin:0 0 18px}h2{font-size:19px;margin:26px 0 10px}label{display:block;margin:0 0 14px;font-size:13px;font-weight:600}input,select{display:block;width:100%;box-sizing:border-box;margin-top:6px;padding:12px;font-size:16px;border:1px solid rgba(128,128,128,.45);border-radius:10px;background:rgba(255,255,255,.72);color:inherit}@media(prefers-color-scheme:dark){input,select{background:rgba(255,255,255,.08)}}button{width:100%;padding:14px;font-size:16px;font-weight:700;border:0;border-radius:10px;background:#c4432a;color:#fff}.notice{font-size:12px;opacity:.72}.error{color:#c4432a;font-weight:600}hr{border:0;border-top:1px solid rgba(128,128,128,.3);margin:28px 0}</style>"
        }
    }
}
