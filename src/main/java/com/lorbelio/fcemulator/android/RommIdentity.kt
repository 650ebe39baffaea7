/*
 * Derives identifiers from RomM values as lowercase SHA-256 hex. `scope` and the package form of
 * `runtimeID` hash JSON arrays, and `entryID` hashes a colon-joined string. `id` validates and
 * normalizes the numeric ids that callers pass into these methods.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object RommIdentity {
    @JvmStatic
    fun digest(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Produces 64 hex characters, high nibble first; for example, byte 0xAB appends "a" then
        // "b".
        return buildString(bytes.size * 2) {
            bytes.forEach {
                append("0123456789abcdef"[(it.toInt() and 0xff) ushr 4])
                append("0123456789abcdef"[it.toInt() and 0x0f])
            }
        }
    }

    /** The local parent scope is a domain-separated one-way value. */
    @JvmStatic
    fun scope(source: String, instance: String, user: String, epoch: Long): String =
        digest(JSONArray(listOf(source, instance, user, epoch)).toString())

    @JvmStatic
    fun entryID(scope: String, id: String): String = "romm-${digest("$scope:rom:$id")}"

    /** The JSON array has a fixed shape and prevents delimiter-based collisions. */
    @JvmStatic
    fun runtimeID(scope: String, id: String, packageGameID: String = ""): String {
        // With no package id the result equals `entryID`, so both methods give the same identifier
        // for a plain ROM.
        if (packageGameID.isEmpty()) return entryID(scope, id)
        return "romm-${digest(JSONArray(listOf(scope, "rom", id, "package", packageGameID)).toString())}"
    }

    @JvmStatic
    @Throws(IOException::class)
    fun id(value: Any?): String {
        if (value == null || value == JSONObject.NULL) return ""
        val text = value.toString()
        // Accepts 1 to 30 decimal digits and strips leading zeros, so "007" becomes "7" and "000"
        // becomes "0". Null or JSON null returns an empty string.
        if (!text.matches(Regex("[0-9]{1,30}"))) throw IOException("RomM 对象标识无效")
        return text.trimStart('0').ifEmpty { "0" }
    }
}
