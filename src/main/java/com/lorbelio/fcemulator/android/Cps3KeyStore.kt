package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.IOException
import java.util.Locale

/**
 * Stores per-driver CPS3 key pairs (two 32-bit keys, 8 bytes) encrypted with an Android Keystore
 * key, like Cps2KeyStore does for CPS2.
 */
object Cps3KeyStore {
    private const val PREFERENCES = "fc-cps3-keys-v1"
    private const val KEY_ALIAS = "com.lorbelio.fcemulator.android.cps3-keys.v1"
    private val HEX_16 = Regex("[0-9a-f]{16}")
    private val SLOT = Cps2KeyStore.Slot(PREFERENCES, KEY_ALIAS, "CPS3", 8)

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
        if (!Cps2KeyStore.safeDriver(driverID)) throw IOException("游戏缺少有效的 CPS3 driver ID")
        Cps2KeyStore.persist(context, driverID!!, parse(hex), SLOT)
    }

    @Synchronized
    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, driverID: String?): ByteArray? = Cps2KeyStore.read(context, driverID, SLOT)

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
    fun clear(context: Context) = Cps2KeyStore.clear(context, SLOT)
}
