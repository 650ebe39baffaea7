/*
 * Reads a RomM server's catalog over HTTP with a bearer token. objectAt and arrayAt build instance
 * URLs, and both go through request and open, which keep each call inside the configured instance
 * and parse the body as JSON. probe checks the server version, the account and the main endpoints.
 * readCatalog pages through roms in id order within entry and byte budgets, and checks the result
 * against the identifier set taken before and after paging. Cancellation is checked around each
 * request, and account rejections call the optional authenticationRejected callback.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * authenticationRejected is called by rejectAccount and by httpFailure, just before the matching
 * exception is raised.
 */
class RommApiClient(
    private val source: ServerConfig,
    private val authenticationRejected: (() -> Unit)? = null
) {
    data class Account(val id: String, val username: String, val version: String)

    /**
     * The version is checked first, so an unsupported server fails before any account lookup. The
     * platforms and roms responses are fetched only to prove those endpoints answer, and are then
     * discarded.
     */
    fun probe(): Account {
        val version = objectAt(listOf("heartbeat")).optJSONObject("SYSTEM")?.optString("VERSION", "").orEmpty()
            .also { requireSupportedVersion(it) }
        val profile = objectAt(listOf("users", "me"))
        val id = try {
            RommIdentity.id(profile.opt("id"))
        } catch (_: IOException) {
            rejectAccount("RomM 没有返回有效账户身份")
        }
        /**
         * enabled must be exactly the Boolean true, so a missing or non-Boolean flag also rejects
         * the account and fires the callback.
         */
        if (id.isEmpty() || id == "0" || profile.opt("enabled") != true) {
            rejectAccount("RomM 账户身份无效或账户已停用")
        }
        arrayAt(listOf("platforms"))
        objectAt(listOf("roms"), pageQuery(limit = 1, offset = 0))
        return Account(id, profile.optString("username", id), version)
    }

    fun identifiers(): Set<String> {
        val array = arrayAt(listOf("roms", "identifiers"))
        // The length is checked before any element is parsed, so an oversized set fails without
        // being walked.
        if (array.length() > MAX_ENTRIES) throw IOException("RomM 目录超过本机条目预算")
        val ids = mutableSetOf<String>()
        for (index in 0 until array.length()) {
            val id = RommIdentity.id(array.get(index))
            // A repeated id fails the whole call instead of being silently merged by the set.
            if (id.isEmpty() || !ids.add(id)) throw IOException("RomM 游戏标识集合无效或重复")
        }
        return ids
    }

    fun readCatalog(checkCurrent: () -> Unit = {}): List<RommEntry> {
        val expectedIdentifiers = identifiers()
        val byID = linkedMapOf<String, RommEntry>()
        var transferredBytes = 0L
        var offset = 0
        // This allows 100000 / 100 + 2 = 1002 pages: enough for a full budget of 100000 entries,
        // the closing short or empty page, and one spare. Running out of pages ends at the final
        // throw.
        repeat(MAX_ENTRIES / PAGE_SIZE + 2) {
            checkCurrent(); checkCancelled()
            val page = objectAt(
                listOf("roms"),
                pageQuery(limit = PAGE_SIZE, offset = offset)
            )
            // The size counted is the re-serialized page text, not the raw bytes received.
            transferredBytes += page.toString().toByteArray().size
            if (transferredBytes > MAX_CATALOG_BYTES) throw IOException("RomM 目录超过累计字节预算")
            val items = page.optJSONArray("items") ?: throw IOException("RomM 分页缺少 items")
            val pageOffset = page.optInt("offset", -1)
            val limit = page.optInt("limit", -1)
            // The server must echo the requested offset and a limit in 1..10000, and it may return
            // no more items than that limit.
            if (
                pageOffset != offset || limit !in 1..10_000 || items.length() > limit
            ) throw IOException("RomM 分页位置或数量无效")
            for (index in 0 until items.length()) {
                val entry = RommEntry(items.getJSONObject(index))
                // An id seen on an earlier page means the order shifted between requests, so
                // paging restarts from the caller.
                if (byID.put(entry.id, entry) != null) {
                    throw IOException("RomM 分页发生重复或排序变化，请重新同步")
                }
                if (byID.size > MAX_ENTRIES) throw IOException("RomM 目录超过本机条目预算")
            }
            // A page shorter than the server's echoed limit ends the catalog. For 250 entries,
            // pages of 100, 100 and 50 end on the third page. For exactly 200 entries, a third
            // page with 0 items ends it.
            if (items.length() < limit) {
                checkCurrent()
                // Both identifier snapshots and the collected keys must be equal, so a change
                // during paging discards this pass.
                val stableIdentifiers = identifiers()
                if (
                    expectedIdentifiers != stableIdentifiers ||
                    byID.keys != stableIdentifiers
                ) {
                    throw IOException("RomM 目录在同步期间变化，保留上次完整目录，请重试")
                }
                return byID.values.toList()
            }
            offset += items.length()
        }
        throw IOException("RomM 分页没有完成")
    }

    fun details(id: String): RommEntry {
        val entry = RommEntry(objectAt(listOf("roms", id)).apply {
            put("_fc_files_provided", true)
        })
        if (entry.id != id) throw IOException("RomM 返回了其他游戏的详情")
        entry.files.forEach { file ->
            if (file.romID != id) throw IOException("RomM 文件不属于此游戏")
        }
        return entry
    }

    fun file(fileID: String): RommFile {
        val file = RommFile.from(objectAt(listOf("roms", fileID, "files")))
        if (file.id != fileID) throw IOException("RomM 返回了其他文件的信息")
        return file
    }

    /**
     * Only the text after the last '/' or '\' of the name is used, so a name such as "a/b.nes"
     * becomes the single segment "b.nes".
     */
    fun fileURL(file: RommFile): URL =
        RommUrls.api(
            source.address,
            listOf("roms", file.id, "files", "content", file.name.substringAfterLast('/').substringAfterLast('\\'))
        )

    fun arrayAt(path: List<String>): JSONArray =
        request(
            RommUrls.api(source.address, path),
            RommAccountAuthorization.required(path)
        ) as? JSONArray ?: throw IOException("RomM 响应不是数组")

    fun objectAt(path: List<String>, query: Map<String, String> = emptyMap()): JSONObject =
        request(
            RommUrls.api(source.address, path, query),
            RommAccountAuthorization.required(path)
        ) as? JSONObject ?: throw IOException("RomM 响应不是对象")

    /**
     * The order is cancel check, connect, status, size cap, bounded read, then JSON parse. The
     * finally block detaches the cancellation and disconnects on success and on every failure.
     */
    private fun request(url: URL, requiredAccess: Boolean): Any {
        checkCancelled()
        val connection = open(url)
        val cancellation = RemoteCatalogCancellation.current()
        cancellation?.attach(connection)
        try {
            val status = connection.responseCode
            checkCancelled()
            if (status != 200) throw httpFailure(status, requiredAccess)
            // The declared length is rejected early, and readBounded is still given the same cap
            // for bodies that omit or misstate it.
            if (connection.contentLengthLong > MAX_PAGE_BYTES.toLong()) {
                throw IOException("RomM 响应超过单页预算")
            }
            val bytes = connection.inputStream.use { raw ->
                RemoteStore.readBounded(
                    cancellation?.input(raw) ?: raw,
                    MAX_PAGE_BYTES
                )
            }
            val text = bytes.toString(Charsets.UTF_8).trim()
            // Reject login pages and other non-JSON bodies before parsing.
            if (!text.startsWith("{") && !text.startsWith("[")) {
                throw IOException("RomM 返回登录页或非 JSON 内容")
            }
            val payload = try {
                JSONTokener(text).nextValue()
            } catch (error: Exception) {
                throw IOException("RomM JSON 无效", error)
            }
            return payload
        } finally {
            cancellation?.detach(connection)
            connection.disconnect()
        }
    }

    private fun rejectAccount(message: String): Nothing {
        authenticationRejected?.invoke()
        throw RommInvalidAccountException(message)
    }

    /**
     * The exception is only returned; callers throw it. The callback runs only when
     * RommAccountAuthorization.rejects accepts the status.
     */
    fun httpFailure(
        status: Int,
        requiredAccess: Boolean = false
    ): RommHttpException =
        RommHttpException(status, requiredAccess).also { exception ->
            if (RommAccountAuthorization.rejects(exception)) {
                authenticationRejected?.invoke()
            }
        }

    fun open(url: URL): HttpURLConnection {
        val source = URI(source.address)
        val target = url.toURI().normalize()
        if (!source.scheme.equals(target.scheme, ignoreCase = true) ||
            !source.host.equals(target.host, ignoreCase = true) ||
            RemoteUrls.effectivePort(source) != RemoteUrls.effectivePort(target) ||
            target.userInfo != null || target.fragment != null ||
            !target.path.startsWith(source.path)
        ) throw IOException("RomM 请求越出实例范围")
        val config = this.source
        return (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 30000
            // Redirects are not followed, so a 3xx reply reaches request as a non-200 status.
            instanceFollowRedirects = false
            useCaches = false
            setRequestProperty(
                "Accept",
                "application/json, application/octet-stream, image/*"
            )
            // Any configuration other than bearer with a non-empty password throws here, before
            // the request is sent.
            if (config.authentication == "bearer" && config.password.isNotEmpty()) {
                setRequestProperty("Authorization", "Bearer ${config.password}")
            } else throw IOException("RomM 需要 Bearer Token")
        }
    }

    companion object {
        const val PAGE_SIZE = 100
        const val MAX_ENTRIES = 100_000
        const val MAX_PAGE_BYTES = 4 * 1024 * 1024
        const val MAX_CATALOG_BYTES = 64L * 1024 * 1024
        internal fun requireSupportedVersion(version: String) {
            // An optional "v", three numbers and an optional "-" or "+" suffix are accepted. Only
            // 5.x at or above 5.4.1 passes: "5.10.0-beta" passes, while "v5.4.0" and "6.0.0" fail.
            val match = Regex("""^(?:v)?(\d+)\.(\d+)\.(\d+)(?:[-+].*)?$""")
                .matchEntire(version)
                ?: throw IOException("无法确认 RomM 服务器版本")
            val (major, minor, patch) = match.groupValues.drop(1).map(String::toInt)
            if (major != 5 || minor < 4 || (minor == 4 && patch < 1)) {
                throw IOException("此客户端的 RomM 接口基线为 5.4.1；请使用兼容版本")
            }
        }

        /**
         * Ascending id order is what lets readCatalog treat a repeated id as an ordering change.
         * The other flags turn off extra payloads, keeping pages inside the byte budgets.
         */
        @JvmStatic
        fun pageQuery(limit: Int, offset: Int): Map<String, String> = linkedMapOf(
            "limit" to limit.toString(),
            "offset" to offset.toString(),
            "order_by" to "id",
            "order_dir" to "asc",
            "with_files" to "false",
            "with_char_index" to "false",
            "with_filter_values" to "false",
            "with_rom_id_index" to "false"
        )

        // Stops when the catalog operation was cancelled or the thread interrupted.
        fun checkCancelled() {
            RemoteCatalogCancellation.checkpoint()
            // This runs after the cancellation checkpoint, so a thread interrupt also stops the
            // operation as an IOException.
            if (Thread.currentThread().isInterrupted) {
                throw IOException("RomM 操作已取消")
            }
        }
    }
}
