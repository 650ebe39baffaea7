/*
 * Checks whether a candidate game-library server can be reached with the given credentials, and
 * returns a ServerConnectionVerified that carries a preview of the library. There are three
 * service kinds: a portable server is read through its library.json index, an SMB share is read
 * through SmbLibraryClient, and a RomM server is read through heartbeat, users/me, platforms and
 * the first page of roms. RomM pairing has two steps: exchangePairing turns a code into a
 * PairedDraft that holds a bearer token, and verifyPaired runs verify with a copy of that token.
 * GET requests go through a replaceable Transport. control.check() runs between the network steps.
 */
package com.lorbelio.fcemulator.android

import com.hierynomus.mssmb2.SMBApiException
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object ServerConnectionVerifier {
    /**
     * Abstraction over an HTTP GET, so verify, verifyPaired and pair can be given another
     * implementation; the pairing POST in exchangePairing always goes through ServerConnectionHttp
     * directly.
     */
    fun interface Transport {
        fun get(
            url: URL,
            authorization: String?,
            maximumBytes: Int,
            control: ServerConnectionHttp.Control,
        ): ServerConnectionHttp.Response
    }

    /**
     * Default transport, which passes every argument unchanged to ServerConnectionHttp.get.
     */
    private val network = Transport { url, authorization, maximumBytes, control ->
        ServerConnectionHttp.get(url, authorization, maximumBytes, control)
    }

    /**
     * Result of a successful code exchange; it owns its credentials until it is closed, and
     * verifyPaired compares userID with the account the server reports.
     */
    class PairedDraft(
        val candidate: ServerConnectionCandidate,
        val userID: String,
        val scopes: Set<String>,
        private val credentials: ServerConnectionCredentials,
    ) : AutoCloseable {
        // Hands out a separate copy of the bearer token so the draft keeps its own.
        internal fun attempt(): ServerConnectionCredentials =
            credentials.useSecret { token ->
                ServerConnectionCredentials("bearer", "", token.toCharArray())
            }

        /**
         * Closing the draft closes only its own credentials; copies already handed out by attempt
         * stay open.
         */
        override fun close() = credentials.close()

        /**
         * Fixed text, so formatting or logging a draft shows none of its fields.
         */
        override fun toString(): String = "Paired connection draft (redacted)"
    }

    /**
     * Accepts only a RomM candidate whose root is already normalized, then posts {"code":
     * normalized} to client-tokens/exchange with a 64 KiB response cap. The caller owns the
     * returned draft and must close it; pair does this with use.
     */
    fun exchangePairing(
        candidate: ServerConnectionCandidate,
        code: String,
        control: ServerConnectionHttp.Control,
    ): PairedDraft {
        // Any other service kind is reported through invalid(), so it surfaces as a RESPONSE
        // failure.
        if (candidate.service != ServerConnectionService.ROMM) invalid()
        requireRommRoot(candidate.root)
        control.check()
        val normalized = RommPairing.normalizedCode(code)
        // The body is built as a byte array so that the finally block can zero it.
        val body = JSONObject().put("code", normalized).toString().toByteArray(Charsets.UTF_8)
        val response = try {
            ServerConnectionHttp.postJSON(
                url = RommUrls.api(candidate.root, listOf("client-tokens", "exchange")),
                body = body,
                maximumBytes = 65536,
                control = control,
            )
        } finally {
            // Runs whether the post returned or threw, so the encoded code never stays in this
            // array after the request.
            body.fill(0)
        }
        // Only 200 and 201 continue. For example, 410 maps to EXPIRED_CODE, 429 maps to
        // RATE_LIMIT, and 403 or 500 map to REJECTED.
        when (response.status) {
            200, 201 -> Unit
            // Bad request, unauthorized, not found and gone are all reported to the user as an
            // expired code.
            400, 401, 404, 410 ->
                throw RommPairing.PairingException(
                    RommPairing.Failure.EXPIRED_CODE,
                )

            429 -> throw RommPairing.PairingException(RommPairing.Failure.RATE_LIMIT)
            else -> throw RommPairing.PairingException(RommPairing.Failure.REJECTED)
        }
        // use closes the parsed result once the draft exists; persist hands the raw token into new
        // bearer credentials that the draft owns.
        val grant =
            RommPairing.parse(response.bytes).use { parsed ->
                control.check()
                PairedDraft(
                    candidate = candidate,
                    userID = parsed.userID,
                    scopes = parsed.scopes,
                    credentials =
                        parsed.persist { rawToken ->
                            ServerConnectionCredentials("bearer", "", rawToken.toCharArray())
                        },
                )
            }
        return grant
    }

    /**
     * Passes the draft's scopes as knownScopes, so the scope check still applies when users/me has
     * no usable oauth_scopes. On success the copied credentials pass to the returned value. On any
     * failure they are closed here, while the draft stays open for the caller.
     */
    fun verifyPaired(
        draft: PairedDraft,
        generation: Long,
        original: ServerConfig?,
        name: String,
        control: ServerConnectionHttp.Control,
        transport: Transport = network,
    ): ServerConnectionVerified {
        // A separate copy is needed because pair closes the draft as soon as this returns, while
        // the verified result must keep working credentials.
        val transferredCredentials = draft.attempt()
        return try {
            verify(
                candidate = draft.candidate,
                credentials = transferredCredentials,
                generation = generation,
                original = original,
                name = name,
                control = control,
                transport = transport,
                knownScopes = draft.scopes,
            ).also { verified ->
                if (verified.preview.accountID != draft.userID) {
                    // This throw is inside the try, so the catch below also closes the copy when
                    // the account does not match.
                    throw ServerConnectionException(
                        ServerConnectionException.Reason.AUTH,
                        "配对响应与实际账户不一致，未保存连接。",
                    )
                }
            }
        } catch (error: Exception) {
            transferredCredentials.close()
            throw error
        }
    }

    /**
     * use closes the draft on both success and failure; the verified result holds the independent
     * copy made in verifyPaired.
     */
    fun pair(
        candidate: ServerConnectionCandidate,
        code: String,
        generation: Long,
        original: ServerConfig?,
        name: String,
        control: ServerConnectionHttp.Control,
        transport: Transport = network,
    ): ServerConnectionVerified =
        exchangePairing(candidate, code, control).use { draft ->
            verifyPaired(
                draft,
                generation,
                original,
                name,
                control,
                transport,
            )
        }

    /**
     * Builds a service-specific preview while the secret is exposed, checks control again, and
     * wraps the result with the same credentials and the trimmed name. On failure verify does not
     * close the credentials, so the caller keeps ownership of them.
     */
    fun verify(
        candidate: ServerConnectionCandidate,
        credentials: ServerConnectionCredentials,
        generation: Long,
        original: ServerConfig?,
        name: String,
        control: ServerConnectionHttp.Control,
        transport: Transport = network,
        knownScopes: Set<String> = emptySet(),
    ): ServerConnectionVerified {
        control.check()
        // The plain secret exists only inside this lambda; only the finished preview leaves it.
        val preview = credentials.useSecret { secret: String ->
            when (candidate.service) {
                ServerConnectionService.PORTABLE -> {
                    val authorization =
                        RemoteAuthorization.header(
                            credentials.authentication,
                            credentials.username,
                            secret,
                        )
                    val response = transport.get(
                        URL(URL(candidate.root), "library.json"),
                        authorization,
                        PORTABLE_INDEX_LIMIT,
                        control,
                    )
                    // A status other than 200 throws before parsing; the index body is capped at
                    // PORTABLE_INDEX_LIMIT.
                    checkResponse(response)
                    PortableConnectionIndex.parse(response.bytes, candidate.root)
                }

                ServerConnectionService.SMB -> {
                    // A short-lived config that exists only for this preview, built from the
                    // candidate root and the exposed secret.
                    val transientConfig = ServerConfig.transientConfig(
                        candidate.root,
                        credentials.authentication,
                        credentials.username,
                        secret,
                        "keepRemote",
                        "portableLibrary",
                    )
                    try {
                        SmbLibraryClient.preview(transientConfig, control)
                    } catch (error: ServerConnectionException) {
                        throw error
                    } catch (error: SMBApiException) {
                        // Each catch runs control.check() first, so an exception from the control
                        // takes precedence over the mapped error.
                        control.check()
                        // Only these listed SMB status codes count as a login failure (AUTH);
                        // every other SMB API status is reported as PERMISSION.
                        if (error.statusCode in setOf(
                                0xC000006DL,
                                0xC000006AL,
                                0xC0000072L,
                                0xC0000193L,
                            )
                        ) {
                            throw ServerConnectionException(
                                ServerConnectionException.Reason.AUTH,
                                "共享文件夹登录失败，请更换用户名和密码或选择访客。",
                            )
                        }
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.PERMISSION,
                            "当前账户没有读取这个共享目录的权限。",
                        )
                    } catch (_: SocketTimeoutException) {
                        control.check()
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.TIMEOUT,
                            "服务器暂时没有响应。",
                        )
                    } catch (_: Exception) {
                        // Every remaining exception from the SMB preview is reported as a NETWORK
                        // failure.
                        control.check()
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.NETWORK,
                            "无法连接共享目录，请检查地址、网络和共享权限。",
                        )
                    }
                }

                ServerConnectionService.ROMM -> {
                    requireRommRoot(candidate.root)
                    // The token must be bearer type, between 1 and 4096 characters, and contain
                    // only visible ASCII from 0x21 to 0x7E, so spaces and control characters are
                    // rejected before any request is made.
                    if (
                        credentials.authentication != "bearer" ||
                        secret.isEmpty() ||
                        secret.length > 4096 ||
                        secret.any { it <= 0x20.toChar() || it >= 0x7F.toChar() }
                    ) {
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.AUTH,
                            "请输入有效的RomM Token。",
                        )
                    }

                    val authorization = "Bearer $secret"

                    // Shared step for every RomM call: check control, GET with a 4 MiB cap, throw
                    // on a status other than 200, then parse strictly. Callers cast the result and
                    // treat a wrong JSON type as invalid.
                    fun request(
                        path: List<String>,
                        query: Map<String, String> = emptyMap(),
                    ): Any {
                        control.check()
                        val url = RommUrls.api(candidate.root, path, query)
                        val response = transport.get(url, authorization, 4 * 1024 * 1024, control)
                        checkResponse(response)
                        return PortableConnectionIndex.parseStrictValue(response.bytes)
                    }

                    val heartbeat =
                        request(listOf("heartbeat")) as? JSONObject
                            ?: invalid()
                    // Needs SYSTEM.VERSION to be a string that is non-blank and at most 128
                    // characters; a missing value or a wrong type fails here.
                    val version =
                        heartbeat
                            .optJSONObject("SYSTEM")
                            ?.opt("VERSION")
                            ?.let { it as? String }
                            ?.takeIf { it.isNotBlank() && it.length <= 128 }
                            ?: invalid()
                    // An IOException from the compatibility check becomes a RESPONSE failure that
                    // keeps its message when there is one.
                    try {
                        RommApiClient.requireSupportedVersion(version)
                    } catch (error: IOException) {
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.RESPONSE,
                            error.message ?: "RomM版本不兼容。",
                        )
                    }

                    val account = request(listOf("users", "me")) as? JSONObject ?: invalid()
                    // Any failure in RommIdentity.id, an empty id or "0" makes the response
                    // invalid.
                    val accountId =
                        try {
                            RommIdentity.id(account.get("id"))
                        } catch (_: Exception) {
                            invalid()
                        }
                    if (accountId.isEmpty() || accountId == "0") invalid()
                    // enabled must be exactly Boolean true; a missing value or the string "true"
                    // is rejected as AUTH.
                    if (account.opt("enabled") != true) {
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.AUTH,
                            "此账户未启用，无法连接游戏库。",
                        )
                    }
                    // Falls back to the id when username is missing, not a string, blank or longer
                    // than 256 characters.
                    val accountName =
                        account
                            .opt("username")
                            .let { it as? String }
                            ?.takeIf { it.isNotBlank() && it.length <= 256 }
                            ?: accountId

                    val platformsValue = request(listOf("platforms")) as? JSONArray ?: invalid()
                    // The count is checked before the items are looped over, so a catalog with
                    // more than 10000 platforms fails as LIMIT without being walked.
                    if (platformsValue.length() > 10000) {
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.LIMIT,
                            "平台目录超过本机预算。",
                        )
                    }
                    // Each platform needs a unique non-zero id, plus slug and name strings that
                    // are non-blank, at most 256 characters, and free of characters below 0x20.
                    val platformIds = hashSetOf<String>()
                    for (index in 0 until platformsValue.length()) {
                        val item = platformsValue.optJSONObject(index) ?: invalid()
                        val id =
                            try {
                                RommIdentity.id(item.get("id"))
                            } catch (_: Exception) {
                                invalid()
                            }
                        if (id.isEmpty() || id == "0" || !platformIds.add(id)) invalid()
                        for (field in listOf("slug", "name")) {
                            val text = item.opt(field) as? String ?: invalid()
                            if (text.isBlank() || text.length > 256 || text.any { it.code < 0x20 }) {
                                invalid()
                            }
                        }
                    }

                    // Requests only the first 50 roms, ordered by id ascending and with their
                    // files, to sample the catalog.
                    val page =
                        request(
                            listOf("roms"),
                            mapOf(
                                "limit" to "50",
                                "offset" to "0",
                                "order_by" to "id",
                                "order_dir" to "asc",
                                "with_files" to "true",
                            ),
                        ) as? JSONObject ?: invalid()
                    val items = page.optJSONArray("items") ?: invalid()
                    // The server returning more items than the requested limit of 50 is treated as
                    // a LIMIT failure.
                    if (items.length() > 50) {
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.LIMIT,
                            "服务器未遵守目录分页预算。",
                        )
                    }
                    // Detects a rom id that appears twice on the page.
                    val seen = hashSetOf<String>()
                    val names =
                        buildList {
                            for (index in 0 until items.length()) {
                                val entry =
                                    try {
                                        RommEntry(items.getJSONObject(index))
                                    } catch (_: Exception) {
                                        invalid()
                                    }
                                if (entry.id == "0" || !seen.add(entry.id)) invalid()
                                // Each entry must have a files array. Each file's reported
                                // file_size_bytes is compared as a double with the size RommFile
                                // derives, so 1024 and 1024.0 match.
                                val files = items.getJSONObject(index).optJSONArray("files") ?: invalid()
                                val fileIds = hashSetOf<String>()
                                for (fileIndex in 0 until files.length()) {
                                    val raw = files.getJSONObject(fileIndex)
                                    val reportedSize = raw.opt("file_size_bytes") as? Number ?: invalid()
                                    val file =
                                        try {
                                            RommFile.from(raw)
                                        } catch (_: Exception) {
                                            invalid()
                                        }
                                    val sameBytes = reportedSize.toDouble() == file.bytes.toDouble()
                                    if (!sameBytes) invalid()
                                    // File ids must be non-zero and unique within the entry, each
                                    // file must point back to this entry's id, and its name must
                                    // not be blank.
                                    if (file.id.isEmpty() || file.id == "0" || !fileIds.add(file.id) ||
                                        file.romID != entry.id || file.name.isBlank() || file.bytes < 0
                                    ) {
                                        invalid()
                                    }
                                }
                                // size is the length of the list being built, so every entry on
                                // the page is validated but only the first 12 titles are kept.
                                if (size < 12) add(entry.title)
                            }
                        }
                    val totalValue = page.opt("total")
                    // A missing total or a JSON null gives null. Otherwise the total must be a
                    // whole number that is not negative and not smaller than the page: 10.5 fails
                    // because 10.0 differs from 10.5, and a total of 2 with 3 items fails.
                    val total =
                        if (totalValue == null || totalValue == JSONObject.NULL) {
                            null
                        } else {
                            val number = totalValue as? Number ?: invalid()
                            val converted = number.toLong()
                            // The total must be a whole number that covers the returned page.
                            val sameTotal = number.toDouble() == converted.toDouble()
                            if (converted < items.length().toLong() || converted < 0 || !sameTotal) {
                                invalid()
                            }
                            converted
                        }

                    // oauth_scopes may be absent or null, but any other non-array value makes the
                    // response invalid.
                    if (account.has("oauth_scopes") &&
                        !account.isNull("oauth_scopes") &&
                        account.optJSONArray("oauth_scopes") == null
                    ) {
                        invalid()
                    }
                    val scopesValue = account.optJSONArray("oauth_scopes")
                    // More than 256 entries or any non-string entry is invalid; an empty array
                    // becomes null, so the draft's knownScopes are used instead.
                    val accountScopes =
                        scopesValue?.let { value ->
                            if (value.length() > 256) invalid()
                            (0 until value.length())
                                .map { index -> value.opt(index) as? String ?: invalid() }
                                .toSet()
                                .takeIf { it.isNotEmpty() }
                        }
                    // When neither source gives scopes, effectiveScopes is null and the
                    // required-scope check is skipped. For example, {me.read, roms.read} lacks
                    // platforms.read and fails.
                    val effectiveScopes = accountScopes ?: knownScopes.takeIf { it.isNotEmpty() }
                    val requiredScopes = setOf("me.read", "platforms.read", "roms.read")
                    if (effectiveScopes != null &&
                        !effectiveScopes.containsAll(requiredScopes)
                    ) {
                        throw ServerConnectionException(
                            ServerConnectionException.Reason.PERMISSION,
                            "Token缺少读取账户、平台或游戏目录的权限。",
                        )
                    }
                    // Read-only status is only known when every scope has the standard form.
                    val standardScopes =
                        effectiveScopes?.takeIf { scopes ->
                            scopes.all { it.matches(Regex("[a-z][a-z0-9_]*\\.(read|write)")) }
                        }

                    // readOnly is true when every scope is standard and none ends in .write, false
                    // when one does, and null when the scopes are unknown or not all standard.
                    ServerConnectionPreview(
                        titles = names,
                        total = total,
                        accountID = accountId,
                        accountName = accountName,
                        version = version,
                        readOnly = standardScopes?.none { it.endsWith(".write") },
                    )
                }
            }
        }
        // A second checkpoint after all requests, before the result takes over the credentials.
        control.check()
        return ServerConnectionVerified(
            candidate,
            preview,
            generation,
            credentials,
            original,
            name.trim(),
        )
    }

    /**
     * The root must already equal its normalized form. Failing to normalize and normalizing to
     * something different both raise ADDRESS, each with its own message.
     */
    private fun requireRommRoot(root: String) {
        val normalized =
            try {
                RommUrls.normalizeBase(root)
            } catch (_: Exception) {
                throw ServerConnectionException(
                    ServerConnectionException.Reason.ADDRESS,
                    "请填写RomM网页的实例首页，不要使用API、登录页或游戏详情链接。",
                )
            }
        if (normalized != root) {
            throw ServerConnectionException(
                ServerConnectionException.Reason.ADDRESS,
                "请填写RomM网页的实例首页地址，不要包含 /api/。",
            )
        }
    }

    /**
     * Only 200 passes. 401, 403 and 404 map to AUTH, PERMISSION and NOT_FOUND, any 3xx maps to
     * REDIRECT and carries the Location header, and everything else, including 201, maps to
     * RESPONSE.
     */
    private fun checkResponse(response: ServerConnectionHttp.Response) {
        if (response.status == 200) return
        val reason =
            when (response.status) {
                401 -> ServerConnectionException.Reason.AUTH
                403 -> ServerConnectionException.Reason.PERMISSION
                404 -> ServerConnectionException.Reason.NOT_FOUND
                in 300.until(400) -> ServerConnectionException.Reason.REDIRECT
                else -> ServerConnectionException.Reason.RESPONSE
            }
        val message =
            when (response.status) {
                401 -> "登录信息无效或已过期。"
                403 -> "当前账户没有读取游戏库的权限。"
                404 -> "未找到游戏服务，请检查端口和网址路径。"
                in 300.until(400) -> "登录请求遇到重定向，请先确认新的服务首页地址。"
                else -> "已登录，但游戏目录暂时不可读取。"
            }
        throw ServerConnectionException(reason, message, response.status, response.header("location"))
    }

    /**
     * Returns Nothing, so it can follow ?: or stand in for a value inside expressions.
     */
    private fun invalid(): Nothing =
        throw ServerConnectionException(
            ServerConnectionException.Reason.RESPONSE,
            "服务器账户或目录响应无效；未保存连接。",
        )

    /**
     * An 8 MiB cap for the portable index, twice the 4 MiB cap on each RomM request.
     */
    private const val PORTABLE_INDEX_LIMIT = 8 * 1024 * 1024
}
