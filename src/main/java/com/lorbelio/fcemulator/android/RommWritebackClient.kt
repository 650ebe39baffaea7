/*
 * Sends RomM write-back operations through a pluggable transport and confirms each one by reading
 * the server state back. Every transport call goes through call(), which runs the guard and the
 * cancellation check before and after the request. This lets a scope or generation change stop
 * work between steps. execute() dispatches on the operation kind. It verifies identity and granted
 * scopes, compares live records with the operation's baseline so that remote changes fail closed,
 * returns early when the change is already applied, and otherwise writes and then re-reads to
 * verify. The nested Network class implements both transports over HttpURLConnection with size
 * caps, and it tracks the active connection so that cancel() can disconnect it.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/** RomM写回的守护传输及远端识别与读回契约。*/
class RommWritebackClient @JvmOverloads constructor(
    private val scope: String,
    private val generation: Long,
    private val userID: String,
    private val transport: Transport,
    private val artworkDecoder: ((ByteArray) -> RommWritebackArtwork.Info)? = null,
    private val guard: () -> Unit,
    private val contentRejected: (romID: String, status: Int) -> Unit = { _, _ -> },
) {
    // When an operation is given, this checks that it still belongs to this client's scope,
    // generation and user, then runs the guard and the cancellation check. With null it runs only
    // the guard and the cancellation check.
    internal fun requireCurrent(operation: RommWritebackOperation? = null) {
        operation?.requireIdentity(scope, generation, userID)
        guard()
        RommApiClient.checkCancelled()
    }

    // A ROM id mismatch throws a plain IOException, which the catch below does not intercept. Only
    // HTTP failures with status 403 or 404 trigger contentRejected, and every HTTP failure is
    // rethrown.
    fun details(romID: String): JSONObject = try {
        (call("GET", listOf("roms", romID)) as JSONObject).also {
            if (RommIdentity.id(it["id"]) != romID) throw IOException("写回详情身份不符")
        }
    } catch (error: RommHttpException) {
        // 服务器拒绝或找不到该内容时通知调用方。
        if (error.status in setOf(403, 404)) contentRejected(romID, error.status)
        throw error
    }

    // The 10,000-entry budget is checked before any objects are mapped. The filter keeps only
    // collections that this user owns and that are neither smart nor virtual, so membership and
    // creation logic sees only collections it can edit.
    fun collections(): List<JSONObject> {
        val source = call("GET", listOf("collections")) as JSONArray
        if (source.length() > 10_000) throw IOException("合集超过本机预算")
        return (0 until source.length()).map { source.getJSONObject(it) }
            .filter {
                it.optString("user_id") == userID && !it.optBoolean("is_smart") && !it.optBoolean("is_virtual")
            }
    }

    // enabled must be the JSON boolean true. A string "true", null or a missing field all fail.
    fun user(): JSONObject {
        val value = call("GET", listOf("users", "me")) as JSONObject
        if (value.optString("id") != userID || value.opt("enabled") != true) {
            throw RommInvalidAccountException("写回账户身份无效")
        }
        return value
    }

    // Devices with an empty id are dropped along with devices owned by other users.
    fun devices(): List<JSONObject> {
        requireScopes("devices.read")
        return (call("GET", listOf("devices")) as JSONArray).let { source ->
            if (source.length() > 10_000) throw IOException("设备列表超过预算")
            (0 until source.length()).map { source.getJSONObject(it) }
                .filter { it.optString("user_id") == userID && it.optString("id").isNotEmpty() }
        }
    }

    // details() runs first, so an unknown or mismatched ROM fails before sessions are listed. An
    // array longer than the requested limit of 100 throws instead of being trimmed.
    fun sessions(romID: String): List<JSONObject> {
        requireScopes("roms.read", "roms.user.read")
        details(romID)
        val source = call(
            "GET", listOf("play-sessions"),
            mapOf("rom_id" to romID, "limit" to "100"),
        ) as JSONArray
        if (source.length() > 100) throw IOException("会话列表超过预算")
        return (0 until source.length()).map { source.getJSONObject(it) }
            .filter { it.optString("user_id") == userID && it.optString("rom_id") == romID }
    }

    // Each call re-reads the user through user(), so it also re-validates account identity and
    // enabled state. A missing oauth_scopes array counts as no scopes. For example, requiring
    // roms.read and roms.write with only [roms.read] granted throws.
    private fun requireScopes(vararg required: String) {
        val granted = user().optJSONArray("oauth_scopes")
        val scopes = (0 until (granted?.length() ?: 0)).map { granted!!.getString(it) }.toSet()
        if (!scopes.containsAll(required.toList())) {
            throw IOException("此操作需要权限：${required.joinToString(", ")}")
        }
    }

    // The guard at the end runs only on paths that do not return early.
    internal fun execute(operation: RommWritebackOperation) {
        operation.requireIdentity(scope, generation, userID)
        guard()
        when (operation.kind) {
            "metadata" -> {
                requireScopes("roms.read", "roms.write")
                val values = operation.values
                // Keys are limited to name, summary and url_cover. Each value is measured in UTF-8
                // bytes, so 65,536 bytes can be far fewer characters for CJK text.
                if (!(values.isNotEmpty() && values.keys.all { it in setOf("name", "summary", "url_cover") } &&
                        values.values.all { it.toByteArray().size <= 65_536 })
                ) {
                    throw IOException("写回字段无效或过大")
                }
                // The baseline must cover every written field plus a non-empty updated_at. For
                // example, writing only name needs at least {name, updated_at}. This lets the
                // check below detect any edit made since the record was read.
                if (!(operation.baseline.keys.containsAll(values.keys + "updated_at") &&
                        operation.baseline["updated_at"]?.isNotEmpty() == true)
                ) {
                    throw IOException("缺少共享资料的服务器版本基线")
                }
                values["name"]?.let { if (it.isBlank()) throw IOException("服务器标题不能为空") }
                // An empty url_cover clears the cover and skips the URL rules. A malformed string
                // makes the URI constructor throw URISyntaxException.
                values["url_cover"]?.takeIf { it.isNotEmpty() }?.let {
                    val uri = URI(it)
                    if (!(uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null && uri.fragment == null)) {
                        throw IOException("封面需要不带凭据的公开HTTPS图片网址")
                    }
                }
                val current = details(operation.romID)
                // When every value already matches, the write counts as applied (a retry after an
                // earlier success) and no PUT is sent. A non-empty cover still needs a resolved
                // cover path.
                if (values.all { (field, value) -> text(current, field) == value }) {
                    values["url_cover"]?.takeIf { it.isNotEmpty() }?.let {
                        if (text(current, "path_cover_small").isEmpty() && text(current, "path_cover_large").isEmpty()) {
                            throw IOException("封面资源尚未读回确认")
                        }
                    }
                    return
                }
                // 共享环境中任何已改变字段都必须失败闭合，避免用户提交过时基线时的静默覆盖。
                if (operation.baseline.any { (field, baseline) -> text(current, field) != baseline }) {
                    throw RommWritebackConflict()
                }
                // The values go as multipart form fields, which multipart() validates again.
                call("PUT", listOf("roms", operation.romID), fields = values)
                details(operation.romID).let { saved ->
                    if (values.any { (field, value) -> text(saved, field) != value }) {
                        throw RommWritebackConflict("服务器未读回所提交资料；请刷新核对")
                    }
                    values["url_cover"]?.takeIf { it.isNotEmpty() }?.let {
                        if (text(saved, "path_cover_small").isEmpty() && text(saved, "path_cover_large").isEmpty()) {
                            throw IOException("封面地址已保存但尚未读回封面资源，请刷新核对")
                        }
                    }
                }
            }
            "artwork" -> {
                // With no decoder configured, the single-argument overload is used. The same
                // choice repeats when the downloaded bytes are validated.
                val image = artworkDecoder?.let {
                    RommWritebackArtwork.fromValues(operation.values, it)
                } ?: RommWritebackArtwork.fromValues(operation.values)
                // The key set must equal baselineKeys exactly; a superset or a subset is rejected.
                val exactBaseline = operation.baseline.keys == RommWritebackArtwork.baselineKeys
                if (!(exactBaseline && operation.baseline["updated_at"]?.isNotBlank() == true)) {
                    throw IOException("封面任务缺少完整服务器版本，请重新读取")
                }
                requireScopes("roms.read", "roms.write")
                val current = details(operation.romID)
                if (operation.baseline.any { (field, baseline) -> text(current, field) != baseline }) {
                    throw RommWritebackConflict()
                }
                val artworkTransport = transport as? ArtworkTransport
                    ?: throw IOException("此连接不支持图片文件上传")
                // The checkpoint is handed to the transport so that chunked upload and download
                // can stop between chunks.
                val checkpoint = {
                    guard()
                    RommApiClient.checkCancelled()
                }
                checkpoint()
                val response = artworkTransport.uploadArtwork(operation.romID, image, checkpoint)
                checkpoint()
                if (response.optString("id") != operation.romID) {
                    throw IOException("封面提交响应身份不符，结果尚未确认，请重新读取")
                }
                // 只信任读回的新版本。
                val after = details(operation.romID)
                // The small cover path is preferred and the large one is the fallback.
                // Confirmation also requires url_cover to be empty and updated_at to differ from
                // the baseline.
                val remoteCover = text(after, "path_cover_small").ifEmpty { text(after, "path_cover_large") }
                if (!(remoteCover.isNotEmpty() && text(after, "url_cover").isEmpty() &&
                        text(after, "updated_at").isNotEmpty() && text(after, "updated_at") != operation.baseline["updated_at"])
                ) {
                    throw IOException("封面版本尚未读回确认，请重新读取；不会自动重试")
                }
                val bytes = artworkTransport.artworkResource(remoteCover, checkpoint)
                checkpoint()
                if (artworkDecoder == null) RommWritebackArtwork.validate(bytes) else
                    RommWritebackArtwork.validate(bytes, artworkDecoder)
                // 资源下载期间若期望版本身份消失，应以重新读取代替把外部变更折合为成功。
                val changedAfterRead = details(operation.romID).let { latest ->
                    RommWritebackArtwork.baselineKeys.any { text(latest, it) != text(after, it) }
                }
                if (changedAfterRead) throw RommWritebackConflict("封面在读回期间已变化，请重新读取")
            }
            "membership", "favorite" -> {
                val values = operation.values
                // flag() accepts only the exact texts "true" and "false". A missing key throws.
                val member = values["member"].flag()
                val baseline = operation.baseline["member"].flag()
                requireScopes("roms.read", "collections.read", "collections.write")
                details(operation.romID)
                val sourceCollections = collections()
                // singleOrNull fails on both zero and duplicate matches, so an ambiguous favorite
                // collection is never chosen.
                val matching = if (operation.kind == "favorite") sourceCollections.filter {
                    it.optBoolean("is_favorite") && it.optString("id") == values["collectionID"]
                } else sourceCollections.filter { it.optString("id") == values["collectionID"] }
                val collection = matching.singleOrNull() ?: throw IOException(
                    if (operation.kind == "favorite") "当前账户没有唯一收藏合集，请先在RomM建立收藏合集再读取" else
                        "合集已删除或不属于当前账户",
                )
                val collectionID = RommIdentity.id(collection["id"])
                // Already in the desired state: returns without a write.
                if ((operation.romID in members(collection)) == member) return
                val current = operation.romID in members(collection)
                // Reaching this line means the current state is the opposite of the target.
                // Example: baseline true, target true, server now false; the member was removed
                // remotely, so this is a conflict rather than a silent re-add.
                if (current != baseline) throw RommWritebackConflict()
                // toLong() throws NumberFormatException for a non-numeric ROM id before anything
                // is sent.
                call(
                    if (member) "POST" else "DELETE",
                    listOf("collections", collectionID, "roms"),
                    json = JSONObject().put("rom_ids", JSONArray().put(operation.romID.toLong())),
                )
                val saved = call("GET", listOf("collections", collectionID)) as JSONObject
                if (saved.optString("user_id") != userID || (operation.romID in members(saved)) != member) {
                    throw RommWritebackConflict("服务器未读回合集成员变更")
                }
            }
            "createCollection" -> {
                requireScopes("collections.read", "collections.write")
                val name = operation.values["name"].orEmpty()
                // The length counts UTF-16 chars. A blank name is rejected even when its length is
                // valid.
                if (name.isBlank() || name.length > 400) throw IOException("合集名称需要1至400字符")
                val favorite = operation.values["favorite"].flag()
                val existing = collections()
                // Exactly one private collection with the same name and favorite flag counts as
                // already created. Duplicates, a public match or a flag mismatch raise a conflict
                // instead.
                val matching = existing.filter { text(it, "name") == name }
                if (matching.isNotEmpty()) {
                    val collection = matching.singleOrNull()
                    if (collection == null || collection.optBoolean("is_public") ||
                        collection.optBoolean("is_favorite") != favorite
                    ) {
                        throw RommWritebackConflict("同名合集已经存在且属性不同，请重新读取")
                    }
                    return
                }
                // At most one favorite collection is created per account.
                if (favorite && existing.any { it.optBoolean("is_favorite") }) {
                    throw RommWritebackConflict("当前账户已有收藏合集，请读取后使用它")
                }
                // The flags travel as query parameters and the name as a multipart field.
                call("POST", listOf("collections"),
                    mapOf("is_public" to "false", "is_favorite" to favorite.toString()),
                    mapOf("name" to name))
                val matches = collections().filter {
                    text(it, "name") == name && !it.optBoolean("is_public") && it.optBoolean("is_favorite") == favorite
                }
                // Zero matches, or more than one, fails confirmation.
                if (matches.size != 1) throw IOException("新合集没有读回确认")
            }
            "session" -> {
                requireScopes("roms.read", "roms.user.write", "roms.user.read", "devices.read")
                val deviceID = operation.values["device_id"]
                    ?: throw IOException("请明确选择当前账户中的设备后补记会话")
                if (deviceID.isBlank() || deviceID.length > 255) throw IOException("会话设备身份无效")
                // The device must exist and belong to this user.
                val device = call("GET", listOf("devices", deviceID)) as JSONObject
                if (device.optString("id") != deviceID || device.optString("user_id") != userID) {
                    throw RommWritebackConflict("原会话设备已移除或不属于此账户")
                }
                details(operation.romID)
                // getValue throws NoSuchElementException when any of the three keys is missing.
                val session = operation.values.let {
                    RommWritebackOperation.session(
                        it.getValue("start_time"), it.getValue("end_time"), it.getValue("duration_ms"),
                    )
                }
                // A session that is already recorded returns early, so a retried task is never
                // posted twice.
                if (readback(operation, deviceID, session)) return
                // rom_id and duration_ms are sent as JSON numbers.
                val payload = JSONObject(session).put("rom_id", operation.romID.toLong())
                    .put("duration_ms", session.getValue("duration_ms").toLong())
                val response = call("POST", listOf("play-sessions"), json = JSONObject()
                    .put("device_id", deviceID).put("sessions", JSONArray().put(payload))) as JSONObject
                // Success needs exactly one result, with index 0 and status created or duplicate,
                // and a readback that finds it.
                if (!(
                        response.getJSONArray("results").let { results ->
                            results.length() == 1 && results.getJSONObject(0).optInt("index", -1) == 0 &&
                                results.getJSONObject(0).optString("status") in setOf("created", "duplicate")
                        } && readback(operation, deviceID, session)
                        )
                ) {
                    throw IOException("会话未通过服务器读回确认；保留同身份任务供重试")
                }
            }
            else -> throw IOException("未知写回操作")
        }
        guard()
    }

    // The start and end times are compared as instants rather than strings, so ...00Z and
    // ...00.000Z match.
    private fun readback(
        operation: RommWritebackOperation,
        deviceID: String,
        session: Map<String, String>,
    ): Boolean {
        val matches = (call(
            "GET", listOf("play-sessions"),
            mapOf("rom_id" to operation.romID, "device_id" to deviceID,
                "start_after" to session.getValue("start_time"),
                "end_before" to session.getValue("start_time")),
        ) as JSONArray).also {
            if (it.length() > 100) throw IOException("会话读回超过预算")
        }.let { array ->
            (0 until array.length()).map { array.getJSONObject(it) }.filter {
                it.optString("user_id") == userID
                    && it.optString("device_id") == deviceID && it.optString("rom_id") == operation.romID &&
                    Instant.parse(it.getString("start_time")) ==
                    Instant.parse(session.getValue("start_time"))
            }
        }
        // No match returns false. Exactly one consistent match returns true. Two or more matches,
        // or one with a different end or duration, throws. duration_ms is compared as the text of
        // the parsed long, so "1500" matches and "01500" does not.
        if (matches.size > 1 || !matches.all {
                Instant.parse(it.getString("end_time")) ==
                    Instant.parse(session.getValue("end_time")) &&
                    it.getLong("duration_ms").toString() == session["duration_ms"]
            }
        ) {
            throw RommWritebackConflict("同起始时间已存在不同会话；未重复补记")
        }
        return matches.size == 1
    }

    // The result is parsed JSON, either an object or an array, and callers cast it.
    interface Transport {
        fun request(
            method: String,
            path: List<String>,
            query: Map<String, String> = emptyMap(),
            fields: Map<String, String>? = null,
            json: JSONObject? = null,
        ): Any
    }

    /** 可选的远端图片传输：上传与下载均接受检查点回调。*/
    interface ArtworkTransport {
        fun uploadArtwork(romID: String, image: RommWritebackArtwork, checkpoint: () -> Unit): JSONObject
        fun artworkResource(path: String, checkpoint: () -> Unit): ByteArray
    }

    // Checking before the request avoids starting I/O after invalidation. Checking after it
    // discards a result that arrived after invalidation.
    private fun call(
        method: String,
        path: List<String>,
        query: Map<String, String> = emptyMap(),
        fields: Map<String, String>? = null,
        json: JSONObject? = null,
    ): Any {
        guard()
        RommApiClient.checkCancelled()
        return transport.request(method, path, query, fields, json).also {
            guard()
            RommApiClient.checkCancelled()
        }
    }

    companion object {
        fun multipart(fields: Map<String, String>, boundary: String): ByteArray {
            // The boundary must be 1 to 80 ASCII letters or digits.
            if (!boundary.matches(Regex("[A-Za-z0-9]{1,80}"))) throw IOException("multipart boundary无效")
            return ByteArrayOutputStream().apply {
                // Field names must be 1 to 64 lowercase letters or underscores. A value containing
                // CRLF followed by -- and the boundary would end its part early, so such a value
                // is rejected.
                fields.forEach { (key, value) ->
                    if (!(key.matches(Regex("[a-z_]{1,64}")) &&
                            value.toByteArray().size <= 65_536 && !value.contains("\r\n--$boundary"))
                    ) {
                        throw IOException("multipart字段无效")
                    }
                    write(("--$boundary\r\nContent-Disposition: form-data; name=\"$key\"\r\n\r\n$value\r\n")
                        .toByteArray())
                }
                write("--$boundary--\r\n".toByteArray())
            }.toByteArray()
        }

        /** 构造仅含一个图片字段的multipart请求体；头部与结尾以US-ASCII编码。*/
        fun artworkMultipart(image: RommWritebackArtwork, boundary: String): ByteArray {
            // The header and the closing delimiter are ASCII-encoded. The image payload is
            // inserted unchanged between them.
            if (!boundary.matches(Regex("[A-Za-z0-9]{1,80}"))) throw IOException("图片multipart边界无效")
            val head = "--$boundary\r\nContent-Disposition: form-data; name=\"artwork\"; " +
                "filename=\"${image.fileName}\"\r\nContent-Type: ${image.info.mime}\r\n\r\n"
            val tail = "\r\n--$boundary--\r\n"
            return head.toByteArray(Charsets.US_ASCII) +
                image.payload() + tail.toByteArray(Charsets.US_ASCII)
        }

        /** JSON空值读作空字符串。*/
        fun text(value: JSONObject, key: String): String =
            if (value.isNull(key)) "" else value.optString(key)

        /**
         * A missing rom_ids array yields an empty set. Ids are normalized through RommIdentity.id,
         * so they compare with ROM id strings.
         */
        fun members(value: JSONObject): Set<String> {
            val array = value.optJSONArray("rom_ids") ?: JSONArray()
            return (0 until array.length()).map { RommIdentity.id(array[it]) }.toSet()
        }

        /** 只信任已由契约校验固定为布尔文本的值；禁止宽松解释可影响共享状态的字段。*/
        private fun String?.flag(): Boolean = when (this) {
            "true" -> true
            "false" -> false
            else -> throw IOException("写回任务布尔字段无效，请移除并重新创建")
        }
    }

    /** 基于HttpURLConnection的传输；cancel()断开当前连接。*/
    class Network(private val source: ServerConfig, private val api: RommApiClient) : Transport, ArtworkTransport {
        @Volatile private var active: HttpURLConnection? = null
        @Volatile private var closed: Boolean = false

        /**
         * closed stays true, so every later open() fails. The connection in flight, if any, is
         * disconnected.
         */
        fun cancel() {
            closed = true
            active?.disconnect()
        }

        override fun request(
            method: String,
            path: List<String>,
            query: Map<String, String>,
            fields: Map<String, String>?,
            json: JSONObject?,
        ): Any {
            val connection = open(RommUrls.api(source.address, path, query))
            try {
                connection.requestMethod = method
                var body: ByteArray? = null
                // The let lambdas end in an assignment and therefore return Unit. So when fields
                // is non-null, the json branch never runs.
                fields?.let {
                    // The dashless UUID adds 32 hex chars to an 11-char prefix, giving 43 chars,
                    // within the 80-char limit.
                    val boundary = "FCWriteback${UUID.randomUUID().toString().replace("-", "")}"
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                    body = multipart(it, boundary)
                } ?: json?.let {
                    connection.setRequestProperty("Content-Type", "application/json")
                    body = it.toString().toByteArray()
                }
                body?.let {
                    connection.doOutput = true
                    connection.setFixedLengthStreamingMode(it.size)
                    connection.outputStream.use { output -> output.write(it) }
                }
                val status = connection.responseCode
                // The second argument is true only for GET requests on paths that
                // RommAccountAuthorization.required accepts.
                if (status !in listOf(200, 201)) throw api.httpFailure(
                    status, method == "GET" && RommAccountAuthorization.required(path),
                )
                // The declared length is rejected early when it exceeds 4 MiB. An unknown length
                // (-1) passes, and the bounded read still caps the body.
                if (connection.contentLengthLong > 4_194_304L) throw IOException("写回响应超过4 MiB")
                val bytes = connection.inputStream.use {
                    RemoteStore.readBounded(it, 4_194_304)
                }
                // String(bytes) decodes with the platform default charset.
                return JSONTokener(String(bytes)).nextValue()
            } finally {
                // active is cleared only if it still refers to this connection, so a newer
                // connection stays cancellable.
                connection.disconnect()
                if (active === connection) active = null
            }
        }

        override fun uploadArtwork(
            romID: String,
            image: RommWritebackArtwork,
            checkpoint: () -> Unit,
        ): JSONObject {
            // The 9-char prefix plus 32 hex chars gives a 41-char boundary.
            val boundary = "FCArtwork${UUID.randomUUID().toString().replace("-", "")}"
            val body = RommWritebackClient.artworkMultipart(image, boundary)
            val connection = open(RommUrls.api(source.address, listOf("roms", romID)))
            try {
                checkpoint()
                connection.requestMethod = "PUT"
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                connection.doOutput = true
                // 请求体长度已知，使用固定长度流式模式分块写出。
                connection.setFixedLengthStreamingMode(body.size)
                connection.outputStream.use { stream ->
                    var offset = 0
                    // The body is written in chunks of at most 64 KiB. For example, 150,000 bytes
                    // go out as 65,536, 65,536 and 18,928.
                    while (offset < body.size) {
                        checkpoint()
                        RommApiClient.checkCancelled()
                        val count = minOf(65_536, body.size - offset)
                        stream.write(body, offset, count)
                        offset += count
                        checkpoint()
                    }
                }
                val status = connection.responseCode
                // Uploads accept only status 200, unlike request(), which also accepts 201.
                if (status != 200) throw api.httpFailure(status, false)
                // 成功响应按上限读取。
                val response = connection.inputStream.use { input ->
                    input.boundedRead(4_194_304, checkpoint)
                }
                return JSONObject(String(response, Charsets.UTF_8))
            } finally {
                connection.disconnect()
                if (active === connection) active = null
            }
        }

        override fun artworkResource(path: String, checkpoint: () -> Unit): ByteArray {
            val connection = open(RommUrls.image(source.address, path))
            try {
                checkpoint()
                connection.setRequestProperty("Accept", "image/png,image/jpeg")
                val status = connection.responseCode
                if (status != HttpURLConnection.HTTP_OK) throw api.httpFailure(status, false)
                // 8 MiB is 8,388,608 bytes.
                if (connection.contentLengthLong > 8L * 1_024 * 1_024) throw IOException("封面读回超过8 MiB")
                // Parameters such as charset are stripped first. A null content type is not in the
                // set and fails.
                val type = connection.contentType?.substringBefore(';')
                if (type !in setOf("image/png", "image/jpeg")) throw IOException("服务器封面未返回PNG/JPEG图片")
                return connection.inputStream.use { it.boundedRead(8 * 1_024 * 1_024, checkpoint) }
            } finally {
                connection.disconnect()
                if (active === connection) active = null
            }
        }

        /**
         * A read that would exceed the budget throws, while reaching the budget exactly is
         * allowed. Example: with 4,194,300 bytes held and a maximum of 4,194,304, a 10-byte read
         * throws.
         */
        private fun InputStream.boundedRead(maximum: Int, checkpoint: () -> Unit): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(65_536)
            while (true) {
                checkpoint()
                RommApiClient.checkCancelled()
                val count = read(buffer)
                checkpoint()
                if (count < 0) break
                if (count > maximum - output.size()) throw IOException("写回响应超过预算")
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }

        /**
         * closed is checked again after active is set. A cancel() that lands between the first
         * check and the assignment still disconnects the new connection.
         */
        private fun open(url: URL): HttpURLConnection {
            if (closed) throw IOException("写回已取消")
            val opened = api.open(url)
            active = opened
            if (closed) {
                opened.disconnect()
                throw IOException("写回已取消")
            }
            return opened
        }
    }
}
