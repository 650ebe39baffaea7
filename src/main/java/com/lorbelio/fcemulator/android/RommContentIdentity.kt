/*
 * Derives a content identity digest for a RomM entry and decides whether that identity is stable
 * enough to reuse. For entries that list files, the digest covers each file's metadata sorted by
 * file id. For entries without a file list, it covers the entry id, size and hashes. Timestamps or
 * the parent revision are used only where no hash exists.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONArray

object RommContentIdentity {
    /**
     * Null, blank and the literal text "null" all become empty, since optString renders a JSON
     * null as "null".
     */
    private fun stamp(value: String?): String = value
        .takeIf { !it.isNullOrBlank() && it != "null" }
        .orEmpty()

    /**
     * updated_at is preferred over revision; the result is empty when neither is set.
     */
    fun parentRevision(entry: RommEntry): String {
        val ownUpdatedAt = stamp(entry.json.optString("updated_at", ""))
        if (ownUpdatedAt.isNotEmpty()) return ownUpdatedAt
        return stamp(entry.json.optString("revision", ""))
    }

    private fun hasFileProof(file: RommFile): Boolean {
        return file.sha1.isNotEmpty() ||
            file.md5.isNotEmpty() ||
            stamp(file.updatedAt).isNotEmpty() ||
            stamp(file.lastModified).isNotEmpty()
    }

    fun canReuse(entry: RommEntry): Boolean {
        if (entry.filesProvided && entry.files.isNotEmpty()) {
            // A file-listing entry is reusable if the parent has a revision or if every file
            // carries its own hash or timestamp.
            return parentRevision(entry).isNotEmpty() || entry.files.all(::hasFileProof)
        }
        return parentRevision(entry).isNotEmpty() ||
            listOf("sha1_hash", "md5_hash").any { stamp(entry.json.optString(it, "")).isNotEmpty() }
    }

    fun of(entry: RommEntry): String {
        if (entry.filesProvided && entry.files.isNotEmpty()) {
            // Sorting by file id keeps the digest the same whatever order the server returns files
            // in.
            val rows = RommFilePlan(entry).members.sortedBy { it.file.id }.map { member ->
                val file = member.file
                val hasContentHash = file.sha1.isNotEmpty() || file.md5.isNotEmpty()
                JSONArray(
                    arrayListOf<Any?>(
                        file.id,
                        file.romID,
                        member.name,
                        file.bytes,
                        file.sha1,
                        file.md5,
                        stamp(file.updatedAt).takeUnless { hasContentHash }.orEmpty(),
                        stamp(file.lastModified).takeUnless { hasContentHash }.orEmpty()
                    ).also { fields ->
                        // Files without any proof of their own fall back to the parent revision.
                        if (!hasFileProof(file)) fields.add(parentRevision(entry))
                    }
                )
            }
            return RommIdentity.digest(JSONArray(rows).toString())
        }
        val sha1 = entry.json.optString("sha1_hash", "").takeUnless { it == "null" }.orEmpty()
        val md5 = entry.json.optString("md5_hash", "").takeUnless { it == "null" }.orEmpty()
        return RommIdentity.digest(
            JSONArray(
                listOf(
                    entry.id,
                    entry.json.optLong("fs_size_bytes", -1L),
                    sha1,
                    md5,
                    parentRevision(entry).takeIf { sha1.isEmpty() && md5.isEmpty() }.orEmpty()
                )
            ).toString()
        )
    }
}
