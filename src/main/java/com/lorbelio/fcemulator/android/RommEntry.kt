/*
 * Wraps one RomM entry's JSON and reads its identity, display and change-detection values from it.
 * Plain fields are read once, at construction. contentRevision and contentHint compute a new
 * digest on every access. init rejects an empty id or a blank title, so every constructed entry
 * has both.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

data class RommEntry(val json: JSONObject) {
    val id = RommIdentity.id(json.opt("id"))
    val title = json.optString("name", "").ifBlank { json.optString("fs_name", id) }
    val fileName = json.optString("fs_name", "")
    val slug = json.optString("platform_slug", "").ifBlank { json.optString("platform_fs_slug", "") }
    val revision = json.optString("updated_at", "")
    /**
     * Counts as missing when flagged missing or physical, or when has_file_on_disk is present and
     * false.
     */
    val missing = json.optBoolean("missing_from_fs", false) || json.optBoolean("is_physical", false) ||
        json.has("has_file_on_disk") && !json.optBoolean("has_file_on_disk", true)
    val filesProvided = json.optBoolean("_fc_files_provided", false)
    val files = json.optJSONArray("files")?.let { array ->
        (0 until array.length()).map { RommFile.from(array.getJSONObject(it)) }
    }.orEmpty()

    /**
     * Hashes the file fields in list order, so reordering the files changes the revision.
     */
    val contentRevision get() = RommIdentity.digest(JSONArray(files.map {
        JSONArray(listOf(it.id, it.romID, it.name, it.bytes, it.sha1, it.md5, it.updatedAt, it.lastModified, it.filePath, it.fullPath))
    }).toString())

    val contentHint get() = run {
        // A literal "null" string counts as no hash.
        val sha1 = json.optString("sha1_hash", "").takeIf { it != "null" }.orEmpty()
        val md5 = json.optString("md5_hash", "").takeIf { it != "null" }.orEmpty()
        RommIdentity.digest(JSONArray(listOf(
            sha1, md5, json.optLong("fs_size_bytes", -1),
            if (sha1.isEmpty() && md5.isEmpty()) revision else ""
        )).toString())
    }

    init {
        if (id.isEmpty() || title.isBlank()) throw IOException("")
    }
}
