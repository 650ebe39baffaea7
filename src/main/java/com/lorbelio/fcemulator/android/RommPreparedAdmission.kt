/*
 * Decides whether a saved preparation record still matches what the server reports for an entry
 * and its dependencies. check compares the listed entry's revisions with the record and fetches
 * full details only on a mismatch. It then runs donors, parent records and material records
 * through checkRefresh, in that order. The first group that fails stops the walk and yields
 * unchanged false, carrying the groups already refreshed.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

object RommPreparedAdmission {
    /**
     * unchanged is true only when every group passes; details is null when the listed entry was
     * reused without a fetch.
     */
    data class Decision(
        val unchanged: Boolean,
        val details: RommEntry?,
        val donors: JSONArray,
        val parents: JSONArray = JSONArray(),
        val materials: JSONArray = JSONArray()
    )

    fun check(
        record: JSONObject,
        entry: RommEntry,
        fetch: (String) -> RommEntry
    ): Decision {
        RommParentChd.dependencyIDs(record)
        RommVolumeSelection.recordIDs(record).takeIf { it.isNotEmpty() && entry.filesProvided }?.let {
            RommVolumeSelection.members(entry, it)
        }
        /**
         * Falls back to metadataRevision when the record has no parentContentRevision.
         */
        val revision = record.optString("parentContentRevision", record.optString("metadataRevision"))
        // The listed entry is reused as-is only when every recorded revision still matches;
        // otherwise the full details are fetched and checked against the recorded identity.
        val current = if (record.optBoolean("contentReusable", false) &&
                RommContentIdentity.canReuse(entry) &&
                revision == RommContentIdentity.parentRevision(entry) &&
                record.optString("metadataRevision") == entry.revision &&
                record.optString("entryContentHint") == entry.contentHint
            ) null else fetch(entry.id).also { details ->
                val expected = record.optString("contentIdentity")
                // An empty recorded contentIdentity never matches, so fetched details are then
                // always reported as changed.
                val matchesSummary = RommContentIdentity.canReuse(details) &&
                    expected.isNotEmpty() &&
                    expected == RommContentIdentity.of(details)
                if (!matchesSummary) return Decision(false, details, JSONArray())
            }
        /**
         * Each refreshed array replaces the recorded one; a null from checkRefresh means that
         * group no longer matches.
         */
        val donors = checkRefresh(fetch, record.optJSONArray("arcadeDonors") ?: JSONArray())
            ?: return Decision(false, current, JSONArray())
        val parents = checkRefresh(fetch, RommParentChd.parentRecords(record))
            ?: return Decision(false, current, donors)
        val materials = checkRefresh(fetch, RommCps3Dependencies.records(record))
            ?: return Decision(false, current, donors, parents)
        RommParentChd.dependencyIDs(record)
        return Decision(true, current, donors, parents, materials)
    }

    /**
     * Returns the records, with fetched ones copied and stamped with the current metadataRevision
     * and contentHint, or null as soon as any record cannot be reused or its content differs.
     */
    private fun checkRefresh(
        fetch: (String) -> RommEntry,
        records: JSONArray
    ): JSONArray? {
        val matched = JSONArray()
        for (index in 0 until records.length()) {
            val dependency = records.getJSONObject(index)
            val currentDependency = try {
                fetch(dependency.getString("romID"))
            } catch (exception: IOException) {
                if (exception is RommHttpException ||
                    exception is RommInvalidAccountException) {
                    throw exception
                }
                if (dependency.optBoolean("contentReusable", false)) {
                    matched.put(dependency)
                    continue
                }
                return null
            }
            if (!RommContentIdentity.canReuse(currentDependency)) return null
            val expectedIdentity = dependency.optString("contentIdentity")
            // A recorded contentIdentity takes precedence; only records without one are compared
            // by contentRevision.
            if (expectedIdentity.isNotEmpty()) {
                if (dependency.getString("contentIdentity") !=
                    RommContentIdentity.of(currentDependency)) return null
            } else if (dependency.optString("contentRevision") !=
                currentDependency.contentRevision) return null
            // Copying through toString leaves the caller's record untouched.
            matched.put(JSONObject(dependency.toString())
                .put("metadataRevision", currentDependency.revision)
                .put("contentHint", currentDependency.contentHint))
        }
        return matched
    }
}
