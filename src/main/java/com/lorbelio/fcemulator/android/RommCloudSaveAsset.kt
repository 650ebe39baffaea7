/*
 * Parses one RomM save record from JSON into an immutable value. Numeric ids are converted through
 * RommCloudSaveClient.numeric, and null text fields become empty strings. The from method either
 * returns a record that passed the size and character checks or throws.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONException
import org.json.JSONObject

data class RommCloudSaveAsset (
    val id: String,
    val romID: String,
    val userID: String,
    val fileName: String,
    val bytes: Long,
    val emulator: String,
    val slot: String,
    val hash: String,
    val updatedAt: String,
    val missing: Boolean,
) {
    companion object {
        /**
         * A missing key or a JSON null both yield an empty string.
         */
        private fun fromText(json: JSONObject, key: String): String =
            if (json.isNull(key)) "" else json.optString(key)

        @Throws(RommCloudSaveException::class, JSONException::class)
        fun from(value: JSONObject): RommCloudSaveAsset {
            // value["id"] throws JSONException when the key is absent; numeric then converts the
            // raw value.
            val id = RommCloudSaveClient.numeric(value["id"])
            val romId = RommCloudSaveClient.numeric(value["rom_id"])
            val userId = RommCloudSaveClient.numeric(value["user_id"])
            val fileName = value.getString("file_name")
            val bytes = value.getLong("file_size_bytes")
            val emulator = fromText(value, "emulator")
            val slot = fromText(value, "slot")
            val hash = fromText(value, "content_hash")
            val updatedAt = value.getString("updated_at")
            // optBoolean gives false when missing_from_fs is absent.
            val missing = value.optBoolean("missing_from_fs")
            val asset = RommCloudSaveAsset(id, romId, userId, fileName, bytes, emulator, slot, hash, updatedAt, missing)
            val utf8 = Charsets.UTF_8
            // Rejects a negative size, a blank name, a name over 255 UTF-8 bytes or one containing
            // a slash, backslash or NUL, an emulator over 50 bytes, a slot over 255 bytes, or
            // updatedAt over 128 chars. A non-empty hash must also pass isWireHash, so an empty
            // hash is accepted. For example, a 300-byte name throws "invalid".
            if (asset.bytes < 0 || asset.fileName.isBlank()
                || asset.fileName.toByteArray(utf8).size > 255 || asset.fileName.any { it in "/\\\u0000" }
                || asset.emulator.toByteArray(utf8).size > 50 || asset.slot.toByteArray(utf8).size > 255
                || asset.updatedAt.length > 128 || asset.hash.length > 0 &&
                !RommCloudSaveClient.isWireHash(asset.hash)
            ) throw RommCloudSaveException("invalid")
            return asset
        }
    }
}
