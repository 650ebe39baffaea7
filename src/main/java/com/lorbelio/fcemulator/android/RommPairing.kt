/*
 * Trades a user-typed pairing code for a RomM client token over HTTP and checks the JSON reply
 * before returning a Grant. exchange normalizes the code, POSTs it, and reads a size-capped body
 * while polling a Control for cancellation. It then hands the bytes to parse, which checks
 * structure, ids, token characters, required scopes and expiry. Errors inside the request and
 * parsing become a PairingException whose Failure kind selects a user-facing message.
 * requireUnchangedSource lets callers confirm the server settings did not change while pairing
 * ran.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.time.Instant
import java.util.Locale

import org.json.JSONObject
import org.json.JSONTokener

object RommPairing {
    enum class Failure {
        CODE, EXPIRED_CODE, RATE_LIMIT, REJECTED, RESPONSE, EXPIRED_TOKEN, SCOPES, CANCELLED, STALE, ACCOUNT
    }

    /**
     * The Failure stays on the exception so callers can branch on the kind, while the message is
     * fixed per kind.
     */
    class PairingException(val failure: Failure) : IOException(
        when (failure) {
            Failure.CODE -> "请输入RomM网页生成的8位配对码"
            Failure.EXPIRED_CODE -> "配对码无效、已使用或已过期，请在RomM网页重新生成"
            Failure.RATE_LIMIT -> "配对尝试过多，请等待一分钟后重新生成配对码"
            Failure.REJECTED -> "RomM拒绝短码配对，请检查实例地址与网页账户"
            Failure.RESPONSE -> "RomM配对响应无效，未保存凭据"
            Failure.EXPIRED_TOKEN -> "网页Token已过期，请新建有效Token后生成配对码"
            Failure.SCOPES -> "Token缺少账户、平台或游戏读取权限，请在网页重新授权"
            Failure.CANCELLED -> "已取消短码配对"
            Failure.STALE -> "来源已变化，请重新打开设置后配对"
            Failure.ACCOUNT -> "Token账户与配对响应不一致，请重新配对；未保存这个连接草稿"
        },
    )

    /**
     * The secret lives in a mutable field so close can drop it. persist and close share the
     * Grant's lock, so a write that has started finishes before close clears the value. Any
     * persist after close throws CANCELLED.
     */
    class Grant(val userID: String, secret: String, val scopes: Set<String> = emptySet()) : AutoCloseable {
        private var value: String? = secret
        @Synchronized fun <T> persist(write: (String) -> T): T =
            write(value ?: throw PairingException(Failure.CANCELLED))
        @Synchronized override fun close() { value = null }
        override fun toString(): String = "RomM pairing grant (redacted)"
    }

    /**
     * Shared between the pairing thread and whoever cancels. persistIfActive holds the same lock
     * that cancel takes to set the flag, so once a write has begun, cancel waits for it to finish.
     */
    class Control {
        @Volatile private var cancelled = false
        @Volatile private var connection: HttpURLConnection? = null
        fun cancel() {
            synchronized(this) { cancelled = true }
            // Disconnecting an attached connection makes a blocked read or write on the pairing
            // thread fail, which exchange then reports as CANCELLED.
            connection?.disconnect()
        }
        fun check() {
            if (cancelled || Thread.currentThread().isInterrupted) throw PairingException(Failure.CANCELLED)
        }
        fun <T> persistIfActive(write: () -> T): T = synchronized(this) { check(); write() }
        /**
         * The connection is published before the flag is re-read. If cancel ran while no
         * connection was attached, this call disconnects it instead, so either order ends
         * disconnected.
         */
        internal fun attach(value: HttpURLConnection) { connection = value
            if (cancelled) { value.disconnect(); check() } }
        internal fun detach() { connection = null }
    }

    fun exchange(address: String, rawCode: String, control: Control = Control()): Grant {
        val code = normalizedCode(rawCode)
        val url = RommUrls.api(address, listOf("client-tokens", "exchange"))
        control.check()
        val connection = (url.openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false; useCaches = false
            connectTimeout = 15_000; readTimeout = 15_000; requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Accept", "application/json")
        }
        val body = JSONObject().put("code", code).toString().toByteArray(Charsets.UTF_8)
        connection.setFixedLengthStreamingMode(body.size)
        control.attach(connection)
        try {
            control.check()
            connection.outputStream.use { it.write(body) }
            control.check()
            val status = connection.responseCode
            // 404 means an unknown or used code, and 429 means rate limited. Any other status
            // except 200 is REJECTED.
            if (status == 404) throw PairingException(Failure.EXPIRED_CODE)
            if (status == 429) throw PairingException(Failure.RATE_LIMIT)
            if (status != 200) throw PairingException(Failure.REJECTED)
            // The response must come from the exact endpoint that was requested.
            if (connection.url.toExternalForm() != url.toExternalForm()) throw PairingException(Failure.RESPONSE)
            // The media type is compared without parameters or case, so "Application/JSON;
            // charset=utf-8" passes. A missing header becomes empty and fails. An unknown length
            // (-1) passes, and the read loop then enforces the cap.
            val contentType = connection.contentType.orEmpty().substringBefore(';').trim().lowercase(Locale.ROOT)
            if (contentType != "application/json" || connection.contentLengthLong > MAX_RESPONSE) {
                throw PairingException(Failure.RESPONSE)
            }
            val buffer = ByteArrayOutputStream()
            connection.inputStream.use { stream ->
                val chunk = ByteArray(4096)
                while (true) {
                    control.check()
                    // Each read asks for at most the remaining budget plus one byte. With 65536
                    // bytes buffered it requests 1 byte, so a body of exactly MAX_RESPONSE ends on
                    // -1, while one more byte trips the size check below.
                    val read = stream.read(chunk, 0, minOf(chunk.size, MAX_RESPONSE + 1 - buffer.size()))
                    if (read < 0) break
                    if (read == 0) throw PairingException(Failure.RESPONSE)
                    buffer.write(chunk, 0, read)
                    if (buffer.size() > MAX_RESPONSE) throw PairingException(Failure.RESPONSE)
                }
            }
            control.check()
            return parse(buffer.toByteArray())
        } catch (err: PairingException) {
            throw err
        } catch (e: Exception) {
            control.check()
            throw PairingException(Failure.REJECTED)
        } finally {
            control.detach(); connection.disconnect()
        }
    }

    fun normalizedCode(raw: String): String {
        val trimmed = raw.trim()
        // Only ASCII input passes, so uppercasing cannot change the length before the dash and
        // alphabet checks.
        if (!(trimmed.length in 8..9 && trimmed.all { it.code <= 127 })) throw PairingException(Failure.CODE)
        // A dash is removed only at index 4, so " abcd-efgh " becomes "ABCDEFGH". A 9-character
        // code without that dash stays 9 long and fails below.
        val code = trimmed.uppercase(Locale.ROOT).let { if (it.length == 9 && it[4] == '-') it.substring(0, 4) + it.substring(5) else it }
        // The allowed alphabet has no I, L, O, 0 or 1.
        if (!(code.length == 8 && code.all { it in "ABCDEFGHJKMNPQRSTUVWXYZ23456789" })) throw PairingException(Failure.CODE)
        return code
    }

    /**
     * now can be passed in to fix the moment the expiry is compared against.
     */
    fun parse(bytes: ByteArray, now: Instant = Instant.now()): Grant {
        if (bytes.size > MAX_RESPONSE) throw PairingException(Failure.RESPONSE)
        val object_ = try {
            // REPORT makes invalid UTF-8 fail instead of being replaced with substitute
            // characters.
            val decoded = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString()
            requireBoundedJsonStructure(decoded)
            JSONTokener(decoded).run {
                val value = nextValue() as? JSONObject ?: throw PairingException(Failure.RESPONSE)
                // Nothing but whitespace may follow the top-level object.
                if (nextClean() != 0.toChar()) throw PairingException(Failure.RESPONSE)
                value
            }
        } catch (e: PairingException) { throw PairingException(Failure.RESPONSE) }
          catch (e: Exception) { throw PairingException(Failure.RESPONSE) }
        val rawToken = object_.opt("raw_token") as? String ?: throw PairingException(Failure.RESPONSE)
        val tokenID = object_.opt("id"); val userID = object_.opt("user_id")
        // Both ids must be JSON numbers whose text is a positive integer: 7 passes, while 0, -3
        // and 7.0 fail. The token must be 1 to 4096 printable ASCII characters with no spaces.
        // expires_at must be present even when it is null.
        if (tokenID !is Number || userID !is Number || !Regex("[1-9][0-9]*").matches(tokenID.toString()) ||
            !Regex("[1-9][0-9]*").matches(userID.toString()) ||
            rawToken.length !in 1..4096 || !rawToken.all { it.code in 33..126 } || !object_.has("expires_at")) {
            throw PairingException(Failure.RESPONSE)
        }
        val array = object_.optJSONArray("scopes") ?: throw PairingException(Failure.RESPONSE)
        if (array.length() > 256) throw PairingException(Failure.RESPONSE)
        val scopes = List(array.length()) { index -> array.opt(index) as? String ?: throw PairingException(Failure.RESPONSE) }
        if (scopes.any { it.length > 128 }) throw PairingException(Failure.RESPONSE)
        // A missing required scope is reported as SCOPES, not RESPONSE. Extra scopes are accepted,
        // and duplicates collapse in toSet.
        if (!scopes.containsAll(listOf("me.read", "platforms.read", "roms.read"))) throw PairingException(Failure.SCOPES)
        // A null expires_at means no expiry. Otherwise the instant must be strictly after now, so
        // a value equal to now counts as expired.
        if (!object_.isNull("expires_at")) {
            val expires = object_.opt("expires_at") as? String ?: throw PairingException(Failure.RESPONSE)
            if (expires.length > 64) throw PairingException(Failure.RESPONSE)
            val parsed = try { Instant.parse(expires) } catch (e: Exception) { throw PairingException(Failure.RESPONSE) }
            if (!parsed.isAfter(now)) throw PairingException(Failure.EXPIRED_TOKEN)
        }
        return Grant(userID.toString(), rawToken, scopes.toSet())
    }

    /**
     * A null current, meaning the source is gone, counts as changed, as does any difference in the
     * compared fields or in RommAccountAuthorization.work.
     */
    fun requireUnchangedSource(expected: ServerConfig, current: ServerConfig?) {
        if (current == null || current.address != expected.address || current.providerKind != expected.providerKind ||
            current.name != expected.name || current.importMode != expected.importMode ||
            RommAccountAuthorization.work(current) != RommAccountAuthorization.work(expected)) {
            throw PairingException(Failure.STALE)
        }
    }

    // Rejects unbalanced brackets, unterminated strings and nesting deeper than 32 levels before parsing.
    private fun requireBoundedJsonStructure(text: String) {
        var depth = 0
        var inString = false
        var escaped = false
        for (c in text) {
            when {
                inString -> when {
                    // Inside a string, brackets are ignored and the character after a backslash is
                    // skipped, so "a\"[" opens no level.
                    escaped -> escaped = false
                    c == '\\' -> escaped = true
                    c == '"' -> inString = false
                }
                c == '"' -> inString = true
                c == '[' || c == '{' -> if (++depth > 32) throw PairingException(Failure.RESPONSE)
                c == ']' || c == '}' -> if (--depth < 0) throw PairingException(Failure.RESPONSE)
            }
        }
        if (depth != 0 || inString) throw PairingException(Failure.RESPONSE)
    }

    /**
     * 65536 bytes, the cap applied both to the network read and to parse.
     */
    const val MAX_RESPONSE = 64 * 1024
}
