package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.IOException
import java.security.KeyStore
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Stores per-driver CPS3 key pairs (two 32-bit keys, 8 bytes) encrypted with an Android Keystore
 * key, like Cps2KeyStore does for CPS2.
 */
object Cps3KeyStore {
    private const val PREFERENCES = "fc-cps3-keys-v1"
    private const val KEY_ALIAS = "com.lorbelio.fcemulator.android.cps3-keys.v1"
    private val HEX_16 = Regex("[0-9a-f]{16}")
    private val SAFE_DRIVER = Regex("[A-Za-z0-9._-]{1,80}")

    /**
     * Whitespace is removed and case ignored, so "0123 4567 89AB CDEF" gives the same 8 bytes as
     * "0123456789abcdef".
     */
    @JvmStatic
    @Throws(IOException::class)
    fun parse(hex: String?): ByteArray {
        val text = hex?.replace("\\s".toRegex(), "")?.lowercase(Locale.ROOT).orEmpty()
        if (!HEX_16.matches(text)) throw IOException("CPS3 key 必须为 16 位十六进制")
        return ByteArray(8) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun installFromHex(context: Context, driverID: String?, hex: String?) {
        if (!safeDriver(driverID)) throw IOException("游戏缺少有效的 CPS3 driver ID")
        persist(context, driverID!!, parse(hex))
    }

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, driverID: String?): ByteArray? {
        if (!safeDriver(driverID)) return null
        val preferences = preferences(context)
        // Lowercased the same way as in persist, so lookups ignore the case of the driver ID.
        val name = driverID!!.lowercase(Locale.ROOT)
        val encoded = preferences.getString("$name.ciphertext", "").orEmpty()
        val iv = preferences.getString("$name.iv", "").orEmpty()
        // A missing entry yields null, not an error.
        if (encoded.isEmpty() || iv.isEmpty()) return null
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                secretKey(false),
                GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP))
            )
            cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)).also {
                if (it.size != 8) throw IOException("CPS3 key 大小无效")
            }
        } catch (exception: IOException) {
            throw exception
        } catch (exception: Exception) {
            throw IOException("无法解密 CPS3 key", exception)
        }
    }

    /**
     * The security bytes an arcade core gets for a driver: the CPS3 key pair when one is stored,
     * else the CPS2 key held in the same context, else null.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun arcadeSecurity(context: Context, driverID: String?): ByteArray? =
        read(context, driverID) ?: Cps2KeyStore.read(context, driverID)

    @Synchronized
    @JvmStatic
    fun clear(context: Context) {
        preferences(context).edit().clear().apply()
        try {
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Deletes the wrapping key as well. Keystore errors are ignored because the
            // preferences are already gone.
            if (keyStore.containsAlias(KEY_ALIAS)) keyStore.deleteEntry(KEY_ALIAS)
        } catch (_: Exception) {
        }
    }

    @Throws(IOException::class)
    private fun persist(context: Context, driverID: String, key: ByteArray) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The Keystore picks the IV; it is stored beside the ciphertext for read.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(true))
            val encrypted = cipher.doFinal(key)
            val name = driverID.lowercase(Locale.ROOT)
            val written = preferences(context).edit()
                .putString("$name.ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                .putString("$name.iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
                .commit()
            if (!written) throw IOException("无法保存 CPS3 key")
        } catch (exception: IOException) {
            throw exception
        } catch (exception: Exception) {
            throw IOException("无法加密 CPS3 key", exception)
        }
    }

    private fun safeDriver(value: String?): Boolean =
        value != null && SAFE_DRIVER.matches(value)

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Throws(Exception::class)
    private fun secretKey(create: Boolean): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
            return it.secretKey
        }
        // read passes false, so reading never creates a key.
        if (!create) throw IllegalStateException("CPS3 key 密钥不存在")
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        return generator.apply { init(spec) }.generateKey()
    }
}
