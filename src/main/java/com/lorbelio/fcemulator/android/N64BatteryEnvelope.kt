/*
 * Packs Nintendo 64 save memories into a JSON envelope tied to a game content hash and a hardware
 * fingerprint, and unpacks it with strict checks. Both encode and decode build the same canonical
 * text with an empty checksum field. The SHA-256 of that text is the checksum stored in the
 * envelope. decode rebuilds the text from the decoded media to verify it. validate applies the
 * same content rules on both paths, and decode also compares the media with sizes declared by the
 * caller.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object N64BatteryEnvelope {
    const val KIND = "nintendo64-battery"
    /**
     * This is a 1 MiB (1,048,576-byte) cap on the encoded envelope. It is checked after encoding
     * and before parsing.
     */
    const val MAXIMUM_ENCODED_BYTES = 1 shl 20
    private val KEYS = setOf(
        "version", "kind", "contentSHA256", "hardwareFingerprint", "media", "checksum",
    )

    class IncompatibleException :
        IOException("Nintendo 64 服务器存档与当前游戏或硬件声明不符")

    @JvmStatic
    fun mediaName(medium: N64Hardware.Medium): String = when (medium.kind) {
        // Only ports 0 to 3 produce a name that acceptsSize will accept.
        1 -> "eeprom.bin"; 2 -> "sram.bin"; 3 -> "flashram.bin"; else -> "controller-pak-${medium.port}.bin"
    }

    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun encode(
        contentSHA256: String,
        fingerprint: String,
        media: Map<String, ByteArray>,
    ): ByteArray {
        validate(contentSHA256, fingerprint, media)
        // The checksum covers the canonical text with an empty checksum field, so decode can
        // reproduce it without already knowing the checksum.
        val unsigned = canonical(contentSHA256, fingerprint, media, "")
            .toByteArray(Charsets.UTF_8)
        val signed = canonical(
            contentSHA256,
            fingerprint,
            media,
            sha256Hex(unsigned),
        ).toByteArray(Charsets.UTF_8)
        if (signed.size > MAXIMUM_ENCODED_BYTES) {
            throw IOException("Nintendo 64 服务器存档过大")
        }
        return signed
    }

    @JvmStatic
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun decode(
        data: ByteArray,
        contentSHA256: String,
        fingerprint: String,
        sizes: Map<String, Int>,
    ): Map<String, ByteArray> {
        if (data.isEmpty() || data.size > MAXIMUM_ENCODED_BYTES) {
            throw IOException("Nintendo 64 服务器存档长度无效")
        }
        val root = try {
            JSONObject(String(data, Charsets.UTF_8))
        } catch (error: JSONException) {
            throw IOException("Nintendo 64 服务器存档格式无效", error)
        }
        val names = root.keys()
        val keys = buildSet { while (names.hasNext()) add(names.next()) }
        // The set of field names must match exactly, so a missing or extra field is rejected.
        if (keys != KEYS) throw IOException("Nintendo 64 服务器存档字段无效")
        // A wrong version, kind, content hash or fingerprint raises IncompatibleException rather
        // than a plain IOException, which callers can catch separately from other damage.
        if (root.optInt("version", -1) != 1 || root.optString("kind") != KIND ||
            root.optString("contentSHA256") != contentSHA256 ||
            root.optString("hardwareFingerprint") != fingerprint
        ) throw IncompatibleException()
        val mediaObject = root.optJSONObject("media")
            ?: throw IOException("Nintendo 64 服务器存档 media 无效")
        val media = LinkedHashMap<String, ByteArray>()
        val mediaNames = mediaObject.keys()
        while (mediaNames.hasNext()) {
            val name = mediaNames.next()
            // Any media value that is not a string, or is not valid standard Base64, fails the
            // whole decode.
            val encoded = mediaObject.opt(name) as? String
                ?: throw IOException("Nintendo 64 服务器存档 media 无效")
            media[name] = try {
                Base64.getDecoder().decode(encoded)
            } catch (error: IllegalArgumentException) {
                throw IOException("Nintendo 64 服务器存档 base64 无效", error)
            }
        }
        val checksum = root.optString("checksum")
        // The hash is taken over a re-encoded canonical form, so field order or spacing in the
        // stored JSON does not affect it; only the values do.
        if (!checksum.matches(Regex("\\A[0-9a-f]{64}\\z")) ||
            checksum != sha256Hex(
                canonical(contentSHA256, fingerprint, media, "")
                    .toByteArray(Charsets.UTF_8),
            )
        ) throw IOException("Nintendo 64 服务器存档校验失败")
        validate(contentSHA256, fingerprint, media)
        // The decoded media must name exactly the caller's declared devices and match each
        // declared size. For example, a 512-byte eeprom.bin fails if 2048 was declared.
        if (media.keys != sizes.keys ||
            media.any { (name, bytes) -> sizes[name] != bytes.size }
        ) throw IOException("Nintendo 64 服务器存档与声明的器件、端口或容量不一致")
        return media
    }

    @Throws(IOException::class)
    private fun validate(
        contentSHA256: String,
        hardwareFingerprint: String,
        media: Map<String, ByteArray>,
    ) {
        val hex = Regex("\\A[0-9a-f]{64}\\z")
        // The limits are 64-character lowercase hex hashes, at most five media, at most one
        // cartridge save type, and 262,144 bytes in total. A 131,072-byte flashram plus four
        // 32,768-byte controller paks reaches both the count limit and the byte limit exactly.
        if (!contentSHA256.matches(hex) || !hardwareFingerprint.matches(hex) ||
            media.size > 5 ||
            media.keys.count { it == "eeprom.bin" || it == "sram.bin" || it == "flashram.bin" } > 1 ||
            media.values.sumOf { it.size } > 262144 ||
            media.any { (name, bytes) -> !acceptsSize(name, bytes.size) }
        ) throw IOException("Nintendo 64 服务器存档内容无效")
    }

    private fun acceptsSize(name: String, size: Int): Boolean = when (name) {
        "eeprom.bin" -> size == 512 || size == 2048
        "sram.bin" -> size == 32768
        "flashram.bin" -> size == 131072
        else -> size == 32768 && (0..3).any { name == "controller-pak-$it.bin" }
    }

    // Fields and media names are written in sorted order so the checksum is reproducible.
    private fun canonical(
        contentSHA256: String,
        hardwareFingerprint: String,
        media: Map<String, ByteArray>,
        checksum: String,
    ): String {
        val output = StringBuilder()
        output.append("{\"checksum\":\"").append(checksum).append("\",")
        output.append("\"contentSHA256\":\"").append(contentSHA256).append("\",")
        output.append("\"hardwareFingerprint\":\"").append(hardwareFingerprint).append("\",")
        output.append("\"kind\":\"").append(KIND).append("\",")
        output.append("\"media\":{")
        media.keys.sorted().forEachIndexed { index, name ->
            if (index > 0) output.append(',')
            output.append('"').append(name).append("\":\"")
            // Slashes are written as the JSON escape \/, so the hashed text contains that form.
            // Changing this escaping changes every checksum.
            output.append(
                Base64.getEncoder().encodeToString(media.getValue(name)).replace("/", "\\/"),
            )
            output.append('"')
        }
        return output.append("},\"version\":1}").toString()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }
}
