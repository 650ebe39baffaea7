/*
 * Talks to a RomM server's save and state endpoints on behalf of one user, validating every
 * argument before sending and every reply before returning it. Every request goes through call,
 * which runs the checkpoint before and after the Transport and rejects replies over the request's
 * maximum; json wraps call for JSON objects. Network is the HTTP Transport: it opens connections
 * through RommApiClient, streams bodies in 64 KiB chunks, maps 409 and 403 statuses to exceptions
 * and checks content type and length while reading. negotiate returns a session ID that complete
 * later takes, and download results can be reported back with confirmDownload.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * userID is compared as a canonical decimal string against the ids in server replies. guard runs
 * at every checkpoint, and authenticationRejected is only invoked by confirmUser, just before it
 * throws.
 */
class RommCloudSaveClient(
    private val userID: String,
    private val transport: Transport,
    private val guard: () -> Unit,
    private val authenticationRejected: () -> Unit = {},
) {
    interface Transport {
        /**
         * Must return the whole response body; checkpoint may be called during long work, and
         * Network calls it between every chunk written or read.
         */
        fun request(request: Request, checkpoint: () -> Unit): ByteArray
    }

    // maximum caps the response size in bytes (default 4 MiB). binary selects an octet-stream
    // Accept header, and in Network it also forbids JSON or HTML response types.
    data class Request(
        val method: String,
        val path: List<String>,
        val query: Map<String, String> = emptyMap(),
        val body: ByteArray? = null,
        val contentType: String = "application/json",
        val maximum: Long = 4 * 1024 * 1024,
        val binary: Boolean = false,
    )

    // modified is epoch milliseconds. slot must be unique among the saves passed to one negotiate
    // call.
    data class LocalSave(
        val slot: String,
        val fileName: String,
        val emulator: String,
        val bytes: ByteArray,
        val modified: Long,
    )

    // slot, emulator and serverHash are empty strings when the server sends null or omits them;
    // serverHash is either empty or 32 lowercase hex digits.
    data class Operation(
        val action: String,
        val romID: String,
        val saveID: String?,
        val slot: String,
        val emulator: String,
        val serverHash: String,
    )

    data class Negotiation(
        val sessionID: String,
        val operations: List<Operation>,
    )

    // Runs the cancellation check and then the guard; either one may throw to abort the request in
    // progress.
    private fun checkpoint() {
        RommApiClient.checkCancelled()
        guard()
    }

    // The size check applies to any Transport implementation, so a reply over maximum fails even
    // if the transport itself did not enforce the limit.
    private fun call(request: Request): ByteArray {
        checkpoint()
        val response = transport.request(request, ::checkpoint)
        checkpoint()
        if (response.size > request.maximum) {
            throw RommCloudSaveException("invalid")
        }
        return response
    }

    private fun json(
        method: String,
        path: List<String>,
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
    ): JSONObject {
        val data = body?.toString()?.toByteArray(Charsets.UTF_8)
        val response = call(Request(method, path, query, data))
        // JSONObject throws on a top-level array, so list parses its array reply separately.
        return JSONObject(String(response, Charsets.UTF_8))
    }

    fun confirmUser() {
        val user = json("GET", listOf("users", "me"))
        val matches = try {
            // A missing id, or one that is not a canonical positive integer such as 0 or "007",
            // throws here and is handled like a mismatched account.
            numeric(user["id"]) == userID
        } catch (_: Exception) {
            authenticationRejected()
            throw RommInvalidAccountException("RomM云存档账户身份无效")
        }
        // enabled must be the JSON boolean true; a string "true" or an absent key also counts as
        // rejection.
        if (!matches || user.opt("enabled") != true) {
            authenticationRejected()
            throw RommInvalidAccountException("RomM云存档账户身份无效")
        }
    }

    // Returns only assets that are not marked missing, after checking the whole reply: at most
    // 4096 entries, no duplicate ids, and every entry for this rom and user.
    fun list(kind: String, romID: String): List<RommCloudSaveAsset> {
        requireKind(kind)
        val response = call(
            Request(
                "GET",
                listOf(kind),
                mapOf("rom_id" to numeric(romID)),
            ),
        )
        val array = JSONArray(String(response, Charsets.UTF_8))
        if (array.length() > 4096) {
            throw RommCloudSaveException("invalid")
        }
        val assets = (0 until array.length()).map {
            RommCloudSaveAsset.from(array.getJSONObject(it))
        }
        // All or nothing: one foreign or duplicated entry fails the whole listing instead of being
        // filtered out.
        if (assets.map { it.id }.toSet().size != assets.size ||
            assets.any { it.romID != romID || it.userID != userID }
        ) {
            throw RommCloudSaveException("invalid")
        }
        return assets.filter { !it.missing }
    }

    // A malformed id fails with "invalid" before any request; a device record whose id or owner
    // differs fails with "changed".
    fun requireDevice(id: String) {
        uuid(id)
        val device = json("GET", listOf("devices", id))
        if (device.optString("id") != id || numeric(device["user_id"]) != userID) {
            throw RommCloudSaveException("changed")
        }
    }

    // Sends fixed client metadata with a hostname built from the installation ID, then reads the
    // returned device_id back through requireDevice. Registration therefore costs two requests and
    // only returns an id the server confirms for this user.
    fun registerDevice(installationID: String): String {
        uuid(installationID)
        val device = json(
            "POST",
            listOf("devices"),
            body = JSONObject()
                .put("name", "FC Emulator Android")
                .put("client", "fc-emulator")
                .put("client_version", "romm-cloud-v1")
                .put("platform", "fc-emulator")
                .put("hostname", "fc-$installationID")
                .put("sync_mode", "api")
                .put("allow_existing", true)
                .put("allow_duplicate", false)
                .put("reset_syncs", false),
        )
        val id = device.getString("device_id")
        requireDevice(id)
        return id
    }

    // Sends up to 64 local saves with distinct slots, each described by its MD5 hash, size and
    // modification time, and checks every operation the server returns before handing them back.
    fun negotiate(
        romID: String,
        deviceID: String,
        saves: List<LocalSave>,
        emulators: List<String>,
    ): Negotiation {
        numeric(romID)
        uuid(deviceID)
        if (saves.size > 64 || saves.map { it.slot }.toSet().size != saves.size) {
            throw RommCloudSaveException("invalid")
        }
        // Instant.toString renders the millisecond timestamp in ISO-8601 UTC form.
        val payload = saves.map {
            JSONObject()
                .put("rom_id", romID.toLong())
                .put("file_name", it.fileName)
                .put("slot", it.slot)
                .put("emulator", it.emulator)
                .put("content_hash", wireHash(it.bytes))
                .put("updated_at", Instant.ofEpochMilli(it.modified).toString())
                .put("file_size_bytes", it.bytes.size)
        }
        val body = JSONObject()
            .put("device_id", deviceID)
            .put("saves", JSONArray(payload))
            .put("rom_ids", JSONArray().put(romID.toLong()))
            .put("restore_unlisted", true)
            .put("emulators", JSONArray(emulators))
        val response = json("POST", listOf("sync", "negotiate"), body = body)
        // The session id must be a canonical positive integer; it is kept as a string for
        // complete.
        val sessionID = numeric(response["session_id"])
        val operations = response.getJSONArray("operations")
        if (operations.length() > 4096) {
            throw RommCloudSaveException("invalid")
        }
        val result = (0 until operations.length()).map {
            val operation = operations.getJSONObject(it)
            Operation(
                operation.getString("action"),
                numeric(operation["rom_id"]),
                if (operation.isNull("save_id")) {
                    null
                } else {
                    numeric(operation["save_id"])
                },
                nullable(operation, "slot"),
                nullable(operation, "emulator"),
                nullable(operation, "server_content_hash"),
            )
        }
        // Each operation must name the requested rom, use one of five known actions and carry an
        // empty or 32-hex server hash; a single bad operation fails the whole negotiation.
        for (operation in result) {
            if (operation.romID != romID ||
                operation.action !in setOf("upload", "download", "conflict", "delete", "no_op") ||
                (operation.serverHash.isNotEmpty() && !isWireHash(operation.serverHash))
            ) {
                throw RommCloudSaveException("invalid")
            }
        }
        return Negotiation(sessionID, result)
    }

    // Counts must be non-negative and the session id is validated again; the JSON reply is parsed
    // but its contents are not checked.
    fun complete(sessionID: String, completed: Int, failed: Int) {
        if (completed < 0 || failed < 0) {
            throw RommCloudSaveException("invalid")
        }
        json(
            "POST",
            listOf("sync", "sessions", numeric(sessionID), "complete"),
            body = JSONObject()
                .put("operations_completed", completed)
                .put("operations_failed", failed),
        )
    }

    // States need only rom, emulator and file name. Saves also need a non-blank slot of at most
    // 255 UTF-8 bytes and a device UUID, and send the MD5 hash with overwrite and autocleanup
    // turned off.
    fun upload(
        bytes: ByteArray,
        kind: String,
        romID: String,
        fileName: String,
        emulator: String,
        slot: String = "",
        deviceID: String? = null,
    ): RommCloudSaveAsset {
        requireKind(kind)
        numeric(romID)
        // MAX_PAYLOAD is 32 MiB, so payloads from 1 to 33,554,432 bytes are accepted.
        if (bytes.isEmpty() || bytes.size > MAX_PAYLOAD) {
            throw RommCloudSaveException("invalid")
        }
        // The file name goes into the multipart header, so only a safe ASCII range is accepted.
        if (fileName.isBlank() ||
            fileName.length > 200 ||
            fileName.any { it < '-' || it.code >= 0x7f || it in "/\\\"" }
        ) {
            throw RommCloudSaveException("invalid")
        }
        // The limit counts UTF-8 bytes, not characters: 50 ASCII characters pass, but 17
        // three-byte characters (51 bytes) fail.
        if (emulator.isBlank() || emulator.toByteArray(Charsets.UTF_8).size > 50) {
            throw RommCloudSaveException("invalid")
        }
        // A linked map keeps insertion order, so rom_id and emulator come first and the save-only
        // fields follow.
        val query = linkedMapOf(
            "rom_id" to romID,
            "emulator" to emulator,
        )
        if (kind == "saves") {
            if (slot.isBlank() ||
                slot.toByteArray(Charsets.UTF_8).size > 255 ||
                deviceID == null
            ) {
                throw RommCloudSaveException("invalid")
            }
            uuid(deviceID)
            query += mapOf(
                "slot" to slot,
                "device_id" to deviceID,
                "content_hash" to wireHash(bytes),
                "autocleanup" to "false",
                "overwrite" to "false",
            )
        }
        // The boundary is "FC" followed by the 32 hex digits of a random UUID, 34 characters in
        // all.
        val boundary = "FC${UUID.randomUUID().toString().replace("-", "")}"
        val field = if (kind == "saves") "saveFile" else "stateFile"
        val body = ByteArrayOutputStream()
        // The body is a single multipart part: an opening boundary line, the disposition and type
        // headers, a blank line, the raw bytes, and a closing boundary ending in "--".
        body.write(
            (
                "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"$field\"; filename=\"$fileName\"\r\n" +
                    "Content-Type: application/octet-stream\r\n\r\n"
                ).toByteArray(Charsets.UTF_8),
        )
        body.write(bytes)
        body.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
        // The default 4 MiB maximum here limits the JSON reply, not the uploaded payload.
        val response = call(
            Request(
                "POST",
                listOf(kind),
                query,
                body.toByteArray(),
                "multipart/form-data; boundary=$boundary",
            ),
        )
        val asset = RommCloudSaveAsset.from(JSONObject(String(response, Charsets.UTF_8)))
        // The stored asset must echo the rom, user, emulator and exact byte count, and must not be
        // missing; saves must also match slot and MD5. The file name is not compared.
        if (asset.romID != romID ||
            asset.userID != userID ||
            asset.emulator != emulator ||
            asset.bytes != bytes.size.toLong() ||
            asset.missing ||
            (kind == "saves" && (asset.slot != slot || asset.hash != wireHash(bytes)))
        ) {
            throw RommCloudSaveException("invalid")
        }
        return asset
    }

    // The asset must belong to this user, must not be missing and must declare a size between 1
    // and MAX_PAYLOAD.
    fun download(
        asset: RommCloudSaveAsset,
        kind: String,
        deviceID: String? = null,
    ): ByteArray {
        requireKind(kind)
        if (asset.userID != userID || asset.missing || asset.bytes !in 1..MAX_PAYLOAD) {
            throw RommCloudSaveException("invalid")
        }
        // For saves a null deviceID becomes an empty string, which uuid rejects, so saves cannot
        // be downloaded without a device.
        val query = if (kind == "saves") {
            mapOf(
                "device_id" to uuid(deviceID.orEmpty()),
                "optimistic" to "false",
            )
        } else {
            emptyMap()
        }
        // maximum is set to the declared size, so the transport refuses any longer body before it
        // is fully read.
        val response = call(
            Request(
                "GET",
                listOf(kind, numeric(asset.id), "content"),
                query,
                maximum = asset.bytes,
                binary = true,
            ),
        )
        // The length must match exactly; the MD5 is only compared when the asset carries a hash.
        if (response.size.toLong() != asset.bytes ||
            (asset.hash.isNotEmpty() && wireHash(response) != asset.hash)
        ) {
            throw RommCloudSaveException("invalid")
        }
        return response
    }

    // Tells the server that a save was downloaded. An asset with an empty hash fails the first
    // check, and the updated record must match the original on every identity field, the new hash
    // and the byte count.
    fun confirmDownload(
        asset: RommCloudSaveAsset,
        deviceID: String,
        bytes: ByteArray,
    ) {
        if (asset.userID != userID || asset.hash != wireHash(bytes)) {
            throw RommCloudSaveException("invalid")
        }
        val updated = RommCloudSaveAsset.from(
            json(
                "POST",
                listOf("saves", numeric(asset.id), "downloaded"),
                body = JSONObject()
                    .put("device_id", uuid(deviceID))
                    .put("content_hash", wireHash(bytes)),
            ),
        )
        if (updated.id != asset.id ||
            updated.romID != asset.romID ||
            updated.userID != userID ||
            updated.hash != wireHash(bytes) ||
            updated.slot != asset.slot ||
            updated.emulator != asset.emulator ||
            updated.fileName != asset.fileName ||
            updated.bytes != bytes.size.toLong() ||
            updated.missing
        ) {
            throw RommCloudSaveException("invalid")
        }
    }

    companion object {
        /**
         * 32 MiB, the largest payload upload and download accept.
         */
        const val MAX_PAYLOAD = 32L * 1024L * 1024L

        /**
         * SHA-256 as 64 lowercase hex digits, the form isSHA accepts.
         */
        fun sha(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Only the "saves" and "states" endpoints are allowed; the kind is used directly as the
         * path segment.
         */
        private fun requireKind(kind: String) {
            if (kind !in setOf("saves", "states")) {
                throw RommCloudSaveException("invalid")
            }
        }

        // Accepts only positive integers in canonical decimal form.
        fun numeric(value: Any): String {
            val text = value.toString()
            val number = text.toLongOrNull()
            if (number == null || number <= 0 || number.toString() != text) {
                throw RommCloudSaveException("invalid")
            }
            return text
        }

        // Accepts only lowercase canonical UUID strings.
        fun uuid(value: String): String {
            val parsed = try {
                // fromString also accepts abbreviated groups such as "1-1-1-1-1" but prints them
                // zero-padded to 36 characters, so such input differs from the formatted result
                // and is rejected.
                java.util.UUID.fromString(value).toString() != value.lowercase(Locale.ROOT)
            } catch (_: Exception) {
                true
            }
            if (parsed) {
                throw RommCloudSaveException("invalid")
            }
            return value
        }

        // Content hash as exchanged with the server: lowercase hex MD5.
        fun wireHash(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5")
                .digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }

        /**
         * Matches exactly 32 lowercase hex digits, the length of wireHash output.
         */
        fun isWireHash(value: String): Boolean =
            value.matches(Regex("[0-9a-f]{32}"))

        fun isSHA(value: String): Boolean =
            value.matches(Regex("[0-9a-f]{64}"))

        /**
         * Maps JSON null or a missing key to an empty string, so Operation fields are never null.
         */
        private fun nullable(value: JSONObject, key: String): String =
            if (value.isNull(key)) "" else value.optString(key)
    }

    // Builds the URL from the server address plus the request path and query, and returns the
    // fully read body.
    class Network(
        private val source: ServerConfig,
        private val api: RommApiClient,
    ) : Transport {
        override fun request(request: Request, checkpoint: () -> Unit): ByteArray {
            checkpoint()
            val connection = api.open(
                RommUrls.api(source.address, request.path, request.query),
            )
            try {
                connection.requestMethod = request.method
                connection.setRequestProperty(
                    "Accept",
                    if (request.binary) "application/octet-stream" else "application/json",
                )
                request.body?.let { body ->
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", request.contentType)
                    // A fixed length sets Content-Length up front and avoids buffering the whole
                    // body inside the connection.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { stream ->
                        var offset = 0
                        // The checkpoint runs before each chunk of up to 65,536 bytes: a
                        // 150,000-byte body is written as 65,536, 65,536 and 18,928 bytes.
                        while (offset < body.size) {
                            checkpoint()
                            val size = minOf(65536, body.size - offset)
                            stream.write(body, offset, size)
                            offset += size
                        }
                    }
                }
                checkpoint()
                // 409 becomes "conflict". A 403 on users/me goes to httpFailure with true, while
                // any other 403 becomes "permission". Other non-2xx statuses go to httpFailure
                // with false, and 2xx replies continue.
                when (val status = connection.responseCode) {
                    409 -> throw RommCloudSaveException("conflict")
                    403 -> if (request.path == listOf("users", "me")) {
                        throw api.httpFailure(status, true)
                    } else {
                        throw RommCloudSaveException("permission")
                    }
                    !in 200..299 -> throw api.httpFailure(status, false)
                }
                // contentLengthLong is -1 when the length is unknown, which passes the bounded
                // check; the read loop then enforces the limit.
                val type = connection.contentType.orEmpty().lowercase(Locale.ROOT)
                val bounded = connection.contentLengthLong <= request.maximum
                // Binary replies may not be HTML or any JSON type, and non-binary replies must be
                // application/json or a +json type.
                val safe = !request.binary ||
                    (!type.contains("text/html") && !type.contains("json"))
                val json = !request.binary &&
                    (type.contains("application/json") || type.contains("+json"))
                if (!bounded || !safe || (!request.binary && !json)) {
                    throw RommCloudSaveException("invalid")
                }
                val output = ByteArrayOutputStream()
                connection.inputStream.use { stream ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        checkpoint()
                        val read = stream.read(buffer)
                        checkpoint()
                        if (read < 0) break
                        // A zero-byte read is rejected, as is any read past the remaining budget:
                        // with maximum 100 and 90 bytes already read, a 20-byte read fails.
                        if (read == 0 || read > request.maximum - output.size()) {
                            throw RommCloudSaveException("invalid")
                        }
                        output.write(buffer, 0, read)
                    }
                }
                checkpoint()
                return output.toByteArray()
            } finally {
                // Runs on every path, including the exceptions thrown for bad status, type or
                // size.
                connection.disconnect()
            }
        }
    }
}
