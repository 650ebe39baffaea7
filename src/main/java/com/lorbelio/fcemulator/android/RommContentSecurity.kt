/*
 * Stores CPS2 and CPS3 key material per ROM content hash. It gives the key stores a ContextWrapper
 * whose SharedPreferences names are prefixed with that hash. An index of hashes lets clear find
 * and delete each scoped file. The methods are synchronized on the object, so the index
 * read-modify-write in the install methods and clear cannot interleave.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences

internal object RommContentSecurity {
    private const val INDEX = "fc-romm-content-key-index"
    // Wraps the context so key stores use preferences scoped to one content hash.
    private fun context(context: Context, sha256: String): Context {
        // Only 64 lowercase hex characters pass; uppercase digests are rejected.
        if (!sha256.matches(Regex("[a-f0-9]{64}"))) throw java.io.IOException("RomM 安全资料缺少规范内容标识")
        return object : ContextWrapper(context) {
            override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
                context.getSharedPreferences("fc-romm-content.$sha256.$name", mode)
            // Returning the wrapper keeps callers that switch to applicationContext on the
            // hash-scoped preferences.
            override fun getApplicationContext(): Context = this
        }
    }
    fun read(context: Context, sha256: String, driver: String): ByteArray? = Cps3KeyStore.arcadeSecurity(context(context, sha256), driver)

    @Synchronized
    fun installCps2(context: Context, sha256: String, driver: String, key: ByteArray) {
        val indexPreferences = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE)
        // The set from getStringSet is copied before it is changed, as SharedPreferences requires.
        val indexed = indexPreferences.getStringSet("contents", emptySet()).orEmpty().toMutableSet()
        indexed += sha256
        // The hash is indexed before the key is written, so a key stored after a later failure is
        // still reachable by clear.
        if (!indexPreferences.edit().putStringSet("contents", indexed).commit()) throw java.io.IOException("无法记录 RomM 内容安全资料")
        // Each byte becomes two lowercase hex digits: byte -1 masks to 255 and gives "ff".
        Cps2KeyStore.installFromHex(context(context, sha256), driver, key.joinToString("") { "%02x".format(it.toInt() and 255) })
    }

    @Synchronized
    fun installCps3(context: Context, sha256: String, driver: String, key: ByteArray) {
        val indexPreferences = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE)
        val indexed = indexPreferences.getStringSet("contents", emptySet()).orEmpty().toMutableSet()
        indexed += sha256
        if (!indexPreferences.edit().putStringSet("contents", indexed).commit()) {
            throw java.io.IOException("无法记录RomM安全资料")
        }
        Cps3KeyStore.installFromHex(
            context(context, sha256),
            driver,
            key.joinToString("") { "%02x".format(it.toInt() and 255) }
        )
    }

    @Synchronized
    fun clear(context: Context) {
        val indexPreferences = context.getSharedPreferences(INDEX, Context.MODE_PRIVATE)
        indexPreferences.getStringSet("contents", emptySet()).orEmpty().forEach { sha ->
            if (sha.matches(Regex("[a-f0-9]{64}"))) {
                // Only these two preference names are deleted for each indexed hash.
                context.deleteSharedPreferences("fc-romm-content.$sha.fc-cps2-keys-v1")
                context.deleteSharedPreferences("fc-romm-content.$sha.fc-cps3-keys-v1")
            }
        }
        // The index is emptied after the deletions, so clear removes nothing more until new
        // content is installed.
        indexPreferences.edit().clear().commit()
    }
}
