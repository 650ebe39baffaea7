/*
 * Builds a RommFile from one RomM JSON record. Ids go through RommIdentity, text fields fall back
 * to empty strings, and both digests are checked, so one malformed hash rejects the whole record
 * with IOException.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

import org.json.JSONObject

data class RommFile(
    val id: String,
    val name: String,
    val bytes: Long,
    val sha1: String,
    val md5: String,
    val category: String,
    val romID: String = "",
    val updatedAt: String = "",
    val lastModified: String = "",
    val filePath: String = "",
    val fullPath: String = "",
) {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun from(json: JSONObject): RommFile {
            val id = RommIdentity.id(json.opt("id"))
            val name = json.optString("file_name", "")
            // A missing or non-numeric size becomes -1, which keeps it distinct from a real
            // zero-byte file.
            val bytes = json.optLong("file_size_bytes", -1L)
            val sha1 = hash(json, "sha1_hash", 40)
            val md5 = hash(json, "md5_hash", 32)
            val category = json.optString("category", "")
            val romID = RommIdentity.id(json.opt("rom_id"))
            val updatedAt = json.optString("updated_at", "")
            val lastModified = json.optString("last_modified", "")
            // isNull is checked first because optString would turn a JSON null into the text
            // "null".
            val filePath = if (json.isNull("file_path")) "" else json.optString("file_path")
            val fullPath = if (json.isNull("full_path")) "" else json.optString("full_path")
            return RommFile(id, name, bytes, sha1, md5, category, romID, updatedAt, lastModified, filePath, fullPath)
        }

        // Lowercase hex digest of exactly `length` characters, or empty when absent.
        @Throws(IOException::class)
        private fun hash(json: JSONObject, key: String, length: Int): String {
            val value = (if (json.isNull(key)) "" else json.optString(key)).lowercase()
            // The value is lowercased before matching, so an uppercase 40-character sha1 passes. A
            // 39-character value or one with non-hex characters throws. An empty value is allowed.
            if (value.isNotEmpty() && !value.matches(Regex("[a-f0-9]{$length}"))) {
                throw IOException("RomM 文件摘要无效")
            }
            return value
        }
    }
}
