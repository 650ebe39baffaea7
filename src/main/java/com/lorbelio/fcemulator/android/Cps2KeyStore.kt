/*
 * Accepts a CPS2 key as 20 raw bytes or 40 hex digits, checks it either natively or against a
 * driver descriptor's CRC32, and stores it AES-GCM encrypted under an Android Keystore key in
 * private preferences. Each driver gets a ciphertext entry and an IV entry under its lowercased
 * ID, so IDs differing only in case share one key. The internal read, persist and clear take a
 * Slot, which gives each store its own preferences, alias and key size along the same path.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.util.Locale
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/** Stores per-driver CPS2 decryption keys encrypted with an Android Keystore key. */
object Cps2KeyStore {
    private const val PREFERENCES = "fc-cps2-keys-v1"
    private const val KEY_ALIAS = "com.lorbelio.fcemulator.android.cps2-keys.v1"
    /**
     * Lowercase only because normalize lowercases before matching, while CRC32_HEX accepts either
     * case since descriptor text is matched as given.
     */
    private val HEX_40 = Regex("[0-9a-f]{40}")
    private val CRC32_HEX = Regex("[0-9a-fA-F]{8}")
    /**
     * Allows 1 to 80 letters, digits, dots, underscores or hyphens, which keeps the ID usable as a
     * preference-name prefix.
     */
    private val SAFE_DRIVER = Regex("[A-Za-z0-9._-]{1,80}")

    /** Where a store keeps its keys and how big they are; Cps3KeyStore keeps its key pairs the same way. */
    internal class Slot(val preferences: String, val alias: String, val label: String, val size: Int)
    private val CPS2 = Slot(PREFERENCES, KEY_ALIAS, "CPS2", 20)

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, driverID: String, input: ByteArray?) {
        installNormalized(context, driverID, normalize(input))
    }

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun installFromHex(context: Context, driverID: String, hex: String?) {
        installNormalized(context, driverID, normalize(hex?.toByteArray(StandardCharsets.US_ASCII)))
    }

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun installFromManifest(
        context: Context,
        declaredDriver: String,
        archiveSHA256: String?,
        descriptor: JSONObject?,
        hex: String?
    ): String {
        // The key is normalized first, so a malformed key fails before any driver lookup.
        val key = normalize(hex?.toByteArray(StandardCharsets.US_ASCII))
        val resolved = NativeArcade.nativeResolveDriverID(declaredDriver, archiveSHA256)
        // A driver the native side resolves from the declared name and archive hash goes through
        // native validation and is stored under the resolved ID.
        if (!resolved.isNullOrEmpty()) {
            installNormalized(context, resolved, key)
            return resolved
        }
        // The fallback needs a descriptor for CPS2 hardware whose driver matches the declared one,
        // ignoring case.
        if (!safeDriver(declaredDriver) ||
            descriptor == null ||
            "cps2" != descriptor.optString("hardware", "") ||
            !declaredDriver.equals(descriptor.optString("driver", ""), true)
        ) throw IOException("CPS2 key 缺少可验证的驱动描述")

        var keyDescriptor: JSONObject? = null
        val roms = descriptor.optJSONArray("roms")
        if (roms != null) for (index in 0 until roms.length()) {
            val item = roms.optJSONObject(index)
            if (item != null && "key" == item.optString("region", "")) {
                // Only one ROM entry with region key is allowed; a second one rejects the
                // descriptor.
                if (keyDescriptor != null) {
                    throw IOException("CPS2 驱动包含多个 key 定义")
                }
                keyDescriptor = item
            }
        }
        val crc32 = keyDescriptor?.optString("crc32", "").orEmpty()
        // The key entry must declare 20 bytes, be marked optional and carry an 8-digit hex CRC.
        if (keyDescriptor == null ||
            keyDescriptor.optLong("bytes", -1L) != 20L ||
            !keyDescriptor.optBoolean("optional", false) ||
            !CRC32_HEX.matches(crc32)
        ) throw IOException("CPS2 驱动 key 定义无效")

        val crc = CRC32().apply { update(key) }
        // CRC32.value is the unsigned 32-bit sum held in a Long, and 8 hex digits parse to the
        // same range, so "1A2B3C4D" becomes 0x1a2b3c4d for a direct compare.
        if (crc.value != crc32.lowercase(Locale.ROOT).toLong(16)) {
            throw IOException("CPS2 key 与驱动 CRC 不匹配")
        }
        persist(context, declaredDriver, key)
        return declaredDriver
    }

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, driverID: String?): ByteArray? = read(context, driverID, CPS2)

    @Throws(IOException::class)
    internal fun read(context: Context, driverID: String?, slot: Slot): ByteArray? {
        // Null or unsafe IDs read as absent, so the !! below cannot throw.
        if (!safeDriver(driverID)) return null
        val preferences = preferences(context, slot)
        val name = driverID!!.lowercase(Locale.ROOT)
        val encoded = preferences.getString("$name.ciphertext", "").orEmpty()
        val iv = preferences.getString("$name.iv", "").orEmpty()
        // Missing entries come back as empty strings and mean no key is installed.
        if (encoded.isEmpty() || iv.isEmpty()) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Uses a 128-bit GCM tag; a wrong tag or a missing Keystore key throws and is wrapped
            // as an IOException.
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(false, slot),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            )
            cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).also {
                // A decrypted blob of the wrong length is rejected, and this IOException passes
                // through the catch below unwrapped.
                if (it.size != slot.size) throw IOException("${slot.label} key 大小无效")
            }
        } catch (exception: IOException) {
            throw exception
        } catch (exception: Exception) {
            throw IOException("无法解密 ${slot.label} key", exception)
        }
    }

    @Synchronized
    @JvmStatic
    fun clear(context: Context) = clear(context, CPS2)

    internal fun clear(context: Context, slot: Slot) {
        // Preferences are cleared with apply, which writes asynchronously, and the Keystore key is
        // deleted so the next persist generates a new one; deletion failures are ignored.
        preferences(context, slot).edit().clear().apply()
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            if (keyStore.containsAlias(slot.alias)) keyStore.deleteEntry(slot.alias)
        } catch (_: Exception) {
        }
    }

    @Throws(IOException::class)
    private fun installNormalized(context: Context, driverID: String, key: ByteArray) {
        if (!safeDriver(driverID)) throw IOException("游戏缺少有效的 CPS2 driver ID")
        try {
            // The native check runs before anything is written, so a rejected key leaves stored
            // data untouched.
            NativeArcade.nativeValidateCps2Key(driverID, key)
            persist(context, driverID, key)
        } catch (exception: IOException) {
            throw exception
        } catch (exception: Exception) {
            throw IOException("无法加密 CPS2 key", exception)
        }
    }

    @Throws(IOException::class)
    internal fun persist(context: Context, driverID: String, key: ByteArray, slot: Slot = CPS2) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is passed because the key requires randomized encryption, so the cipher picks
            // one, which is read back through cipher.iv after encrypting.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(true, slot))
            val encrypted = cipher.doFinal(key)
            val name = driverID.lowercase(Locale.ROOT)
            val written = preferences(context, slot).edit()
                .putString("$name.ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("$name.iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .commit()
            if (!written) throw IOException("无法保存 ${slot.label} key")
        } catch (exception: IOException) {
            throw exception
        } catch (exception: Exception) {
            throw IOException("无法加密 ${slot.label} key", exception)
        }
    }

    @Throws(IOException::class)
    private fun normalize(input: ByteArray?): ByteArray {
        // Exactly 20 bytes are taken as a raw key as they are, even if they happen to be ASCII
        // text.
        if (input != null && input.size == 20) return input
        val text = input?.toString(StandardCharsets.US_ASCII)?.replace("\\s".toRegex(), "")
            ?.lowercase(Locale.ROOT).orEmpty()
        if (!HEX_40.matches(text)) {
            throw IOException("CPS2 key 必须为 20 字节或 40 位十六进制")
        }
        // Each digit pair becomes one byte, so "a0" gives 160, stored as -96.
        return ByteArray(20) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    internal fun safeDriver(value: String?): Boolean =
        value != null && SAFE_DRIVER.matches(value)

    private fun preferences(context: Context, slot: Slot): SharedPreferences =
        context.getSharedPreferences(slot.preferences, Context.MODE_PRIVATE)

    @Throws(Exception::class)
    private fun secretKey(create: Boolean, slot: Slot): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(slot.alias, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        if (!create) throw IllegalStateException("${slot.label} key 密钥不存在")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            slot.alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        return generator.apply { init(spec) }.generateKey()
    }
}
