/*
 * Recognises, stores and reloads 128 KiB Mega CD BIOS images by SHA-1. identify hashes the image
 * first as given, and then with every 16-bit word byte-swapped; it returns the region and the
 * image in the word order that gets stored. install writes that image to the region's file and
 * reads it back. read re-runs identify, so a cached file must still match its region and already
 * be in stored order. read and install both hold PrivateDependencyTransaction.lock; JVM monitors
 * are reentrant, so install can call read while holding it.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

internal object MegaCDBiosStore {
    /**
     * 0x20000 = 131072 bytes; identify rejects any other length outright.
     */
    const val BIOS_BYTES = 0x20000
    @JvmField
    val REGIONS = arrayOf("usa", "japan", "europe")

    // SHA-1 of a BIOS image to its region. Entries tagged "|swapped" hash the image
    // in the opposite 16-bit word order from the console image that gets stored.
    @JvmField
    val IDENTITIES = mapOf(
        "f4f315adcef9b8feb0364c21ab7f0eaf5457f3ed" to "usa",
        "f891e0ea651e2232af0c5c4cb46a0cae2ee8f356" to "europe",
        "bbf729a1aaa1667b783749299e1ad932aaf5f253" to "japan|swapped",
        "27d11c3836506f01ee81cd142c0cd8b51abebbd2" to "japan|swapped",
        "d60cb5a53f26d6b13e354bc149217587f2301718" to "japan|swapped",
        "e13666c76fa0a2e94e2f651b26b0fd625bf55f07" to "japan|swapped",
        "4846f448160059a7da0215a5df12ca160f26dd69" to "japan",
        "f30d109d1c2f7c9feaf38600c65834261db73d1f" to "japan",
        "204758d5a64c24e96e1a9fe6bd82e1878fef7ade" to "japan",
        "e4193c6ae44c3cea002707d2a88f1fbcced664de" to "japan",
        "328a3228c29fba244b9db2055adc1ec4f7a87e6b" to "usa",
        "5a8c4b91d3034c1448aac4b5dc9a6484fce51636" to "usa",
        "5adb6c3af218c60868e6b723ec47e36bbdf5e6f0" to "usa",
        "aa4bb1803b06714fbc04d8a209161876796dd511" to "europe|swapped",
        "67bf3970ca5a05fd5ce3d6c446789c5d971b98a4" to "europe|swapped",
        "939f173cadc41e996a3c34498da1bf55e7e18ff8" to "europe|swapped",
        "4d1251a6973d932e734ae5e8c6b9b55eb40e4143" to "japan|swapped",
        "219d284dcf63ce366a4dc6d1ff767a0d2eea283d" to "japan",
        "651f14d5a5e0ecb974a60c0f43b1d2006323fb09" to "usa",
        "3fc9358072f74bd24e3e297ea11b2bf15a7af891" to "japan",
        "b3f32e409bd5508c89ed8be33d41a58d791d0e5d" to "japan",
        "2b125c0545afa089b617f2558e686ea723bdc06e" to "usa",
        "75548ac9aaa6e81224499f9a1403b2b42433f5b7" to "europe"
    )

    /**
     * region is the table value with any "|swapped" suffix removed; console is the image in the
     * word order that is written to disk.
     */
    class Identified(@JvmField val region: String, @JvmField val console: ByteArray)

    /**
     * Yields filesDir/bios/mcd-bios-<region>.bin, for example mcd-bios-japan.bin; the region is
     * not checked here.
     */
    @JvmStatic
    fun file(context: Context, region: String): File =
        File(File(context.filesDir, "bios"), "mcd-bios-$region.bin")

    @JvmStatic
    fun identify(data: ByteArray?): Identified? {
        if (data == null || data.size != BIOS_BYTES) return null
        // First pass hashes data as given. A plain tag means data is already in stored order; a
        // swapped tag means the stored form is its byte-swapped copy.
        IDENTITIES[sha1(data)]?.let { encoded ->
            val swapped = encoded.endsWith("|swapped")
            return Identified(
                encoded.substringBefore("|"),
                if (swapped) swapWords(data) else data
            )
        }
        // Second pass hashes the swapped copy, and the tags invert: a plain tag keeps the swapped
        // copy, while a swapped tag means the original data is already the stored form.
        val swapped = swapWords(data)
        IDENTITIES[sha1(swapped)]?.let { encoded ->
            val alreadySwapped = encoded.endsWith("|swapped")
            return Identified(
                encoded.substringBefore("|"),
                if (alreadySwapped) data else swapped
            )
        }
        return null
    }

    @JvmStatic
    fun isInstalled(context: Context, region: String?): Boolean {
        return try {
            // A null region, a missing file, or a file that fails validation (read throws) all
            // give false.
            region != null && read(context, region) != null
        } catch (_: Exception) {
            false
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun read(context: Context, region: String): ByteArray? {
        synchronized(PrivateDependencyTransaction.lock) {
            // A missing file is not an error; read then returns null without identifying anything.
            val data = AppStorage.readIfPresent(file(context, region)) ?: return null
            val identified = identify(data)
            // Rejects a file whose bytes identify as another region or sit in the other word
            // order, since a stored file must equal identified.console exactly.
            if (identified == null || region != identified.region || !data.contentEquals(identified.console)) {
                throw IOException("Mega CD BIOS 缓存校验失败")
            }
            return data
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun install(context: Context, data: ByteArray?): String {
        synchronized(PrivateDependencyTransaction.lock) {
            val identified = identify(data)
                ?: throw IOException("Mega CD BIOS 与 MAME 固定的零售机 BIOS 身份都不匹配")
            // Always stores the console-order image, whichever word order the input arrived in.
            AppStorage.writeAtomically(file(context, identified.region), identified.console)
            // The read-back re-validates the written file through read's checks, so a mismatch
            // surfaces as read's IOException before this null check.
            if (read(context, identified.region) == null) throw IOException("Mega CD BIOS 写入后读不回")
            return identified.region
        }
    }

    @JvmStatic
    fun swapWords(data: ByteArray): ByteArray {
        // Works on a copy so the caller's array is untouched; an odd trailing byte stays in place,
        // so [1,2,3,4,5] becomes [2,1,4,3,5].
        val result = data.copyOf()
        var index = 0
        while (index + 1 < result.size) {
            val first = result[index]
            result[index] = result[index + 1]
            result[index + 1] = first
            index += 2
        }
        return result
    }

    private fun sha1(data: ByteArray): String {
        return try {
            // Formats each byte as two lowercase hex digits, giving 40 characters. Masking with
            // 0xFF turns a signed byte such as -1 into "ff" rather than "ffffffff".
            MessageDigest.getInstance("SHA-1").digest(data).joinToString("") {
                String.format(Locale.ROOT, "%02x", it.toInt() and 0xFF)
            }
        } catch (_: NoSuchAlgorithmException) {
            ""
        }
    }
}
