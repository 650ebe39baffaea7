/*
 * Keeps two separate pieces of Neo Geo state: a user-imported BIOS archive at
 * filesDir/bios/neogeo.zip, and a boot preference (an option string plus MVS or AES) in a private
 * SharedPreferences file. Both reading and installing the archive run the native BIOS validator
 * while holding PrivateDependencyTransaction.lock, and a RuntimeException from the validator is
 * rethrown as IOException. Boot preferences are stored as text ("aes" or "mvs") and can also be
 * decoded from JSON through a usesAES flag. A stored value wins over the caller's fallback, and
 * with neither the result is MVS with no option.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Installs and validates the user-supplied Neo Geo BIOS ZIP and keeps the
 * preferred Neo Geo boot option and system type.
 */
object NeoGeoBiosStore {
    @JvmField val SYSTEM_MVS: Int = 1
    @JvmField val SYSTEM_AES: Int = 2
    private const val BOOT_PREFERENCES = "fc-neogeo-boot-v1"
    private const val KEY_OPTION = "option"
    private const val KEY_SYSTEM = "system"
    /**
     * Allows lowercase letters, digits and hyphens, up to 32 characters. The empty string also
     * matches, and BootPreference later turns it into a null option.
     */
    private val OPTION_FORMAT = Regex("[a-z0-9-]{0,32}")

    class BootPreference(option: String?, systemType: Int) {
        @JvmField val option: String? = if (option.isNullOrEmpty()) null else option
        // Any value other than SYSTEM_AES, for example 0 or 7, becomes SYSTEM_MVS, so systemType
        // always holds one of the two constants.
        @JvmField val systemType: Int = if (systemType == SYSTEM_AES) SYSTEM_AES else SYSTEM_MVS
    }

    @JvmStatic
    fun bootPreference(context: Context): BootPreference = bootPreference(context, null)

    @JvmStatic
    fun bootPreference(context: Context, fallback: BootPreference?): BootPreference {
        val preferences = context.getSharedPreferences(BOOT_PREFERENCES, Context.MODE_PRIVATE)
        // A stored preference counts as explicit if either key is present. If only the system was
        // saved, the option reads as "" and becomes null. Any system string other than exactly
        // "aes" maps to MVS.
        val explicit = if (preferences.contains(KEY_OPTION) || preferences.contains(KEY_SYSTEM)) {
            BootPreference(preferences.getString(KEY_OPTION, ""), if (preferences.getString(KEY_SYSTEM, "mvs") == "aes") SYSTEM_AES else SYSTEM_MVS)
        } else {
            null
        }
        return resolvedPreference(explicit, fallback)
    }

    /**
     * Order of precedence is the explicit value, then the fallback, then the default of MVS with a
     * null option.
     */
    internal fun resolvedPreference(explicit: BootPreference?, fallback: BootPreference?): BootPreference =
        explicit ?: (fallback ?: BootPreference(null, SYSTEM_MVS))

    internal fun copyExplicitPreference(source: Context, target: Context) {
        val preferences = source.getSharedPreferences(BOOT_PREFERENCES, Context.MODE_PRIVATE)
        // The raw strings go through storeBootPreference, so they are normalised again on the
        // target. Nothing is written when the source holds neither key.
        if (preferences.contains(KEY_OPTION) || preferences.contains(KEY_SYSTEM))
            storeBootPreference(target, preferences.getString(KEY_OPTION, ""), preferences.getString(KEY_SYSTEM, "mvs"))
    }

    /**
     * A missing or JSON-null "option" gives a null option. A non-string value such as 5, or a
     * string that fails OPTION_FORMAT, throws. "usesAES" must be a real JSON boolean: if it is
     * absent or is the string "true", an IOException is thrown.
     */
    internal fun decodePreference(value: JSONObject?): BootPreference? {
        if (value == null) return null
        val optionValue = if (value.isNull("option")) null else value.opt("option")
        val option = optionValue as? String ?: if (optionValue != null) throw IOException("NeoGeo启动选项类型无效") else null
        if (option != null && !OPTION_FORMAT.matches(option)) throw IOException("NeoGeo启动选项无效")
        return BootPreference(option, if (value.opt("usesAES") as? Boolean ?: throw IOException("NeoGeo启动系统类型无效")) SYSTEM_AES else SYSTEM_MVS)
    }

    @JvmStatic
    fun storeBootPreference(context: Context, option: String?, system: String?) {
        // The option is trimmed and then checked. An invalid one, such as "Foo" or a 33-character
        // string, is stored as "" rather than rejected, and it reads back as a null option. The
        // change is saved through apply(), so it is written asynchronously.
        val normalized = option?.trim().orEmpty()
        context.getSharedPreferences(BOOT_PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_OPTION, if (OPTION_FORMAT.matches(normalized)) normalized else "")
            .putString(KEY_SYSTEM, if (system == "aes") "aes" else "mvs")
            .apply()
    }

    @JvmStatic
    fun file(context: Context): File = File(File(context.filesDir, "bios"), "neogeo.zip")

    /**
     * Does a full read and native validation on every call. A missing file or a failed validation
     * both give false.
     */
    @JvmStatic
    fun isInstalled(context: Context): Boolean = try { read(context); true } catch (_: Exception) { false }

    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context): ByteArray = synchronized(PrivateDependencyTransaction.lock) {
    val data = AppStorage.readIfPresent(file(context)) ?: throw IOException("缺少 Neo Geo 系统 BIOS，请先导入用户自有的 neogeo.zip")
    try {
        // The validator is called only to see whether it throws; its return value is not used.
        NativeArcade.nativeValidateNeoGeoBios(data)
    } catch (exception: RuntimeException) {
        throw IOException("Neo Geo BIOS 组件或 CRC 无效", exception)
    }
    data
}

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?) {
    synchronized(PrivateDependencyTransaction.lock) {
    // A null buffer is treated as empty and rejected. The upper limit is 16,777,216 bytes, and a
    // buffer of exactly that size is allowed.
    val buffer = data ?: byteArrayOf()
    if (buffer.isEmpty() || buffer.size > 16 * 1024 * 1024) throw IOException("Neo Geo BIOS ZIP 大小无效")
    try {
        NativeArcade.nativeValidateNeoGeoBios(buffer)
    } catch (exception: RuntimeException) {
        throw IOException("Neo Geo BIOS 组件缺失或 CRC 不匹配", exception)
    }
    // Validation comes before the write, so a rejected buffer leaves any existing archive as it
    // was.
    AppStorage.writeAtomically(file(context), buffer)
}
}

    @JvmStatic
    fun remove(context: Context) {
    synchronized(PrivateDependencyTransaction.lock) {
    val archive = file(context)
    // A path that is missing, or that is a directory, is left alone.
    if (archive.isFile) archive.delete()
}
}
}
