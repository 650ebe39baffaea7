/*
 * Carries previous RomM collections of one kind into a new output array, keeping in each only the
 * rom_ids found in the visible set; when denied, nothing is carried over.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONArray
import org.json.JSONObject

object RommCollectionPolicy {
    fun appendPrevious(
        previous: JSONArray,
        output: JSONArray,
        kind: String,
        visible: Set<String>,
        denied: Boolean
    ) {
        if (denied) return
        for (index in 0 until previous.length()) {
            val collection = previous.getJSONObject(index)
            if (collection.optString("kind") != kind) continue
            val current = collection.optJSONArray("rom_ids") ?: JSONArray()
            val kept = JSONArray()
            for (itemIndex in 0 until current.length()) {
                val id = RommIdentity.id(current[itemIndex])
                if (id in visible) kept.put(id)
            }
            // The collection is copied through its JSON text, so replacing rom_ids leaves the
            // previous array untouched; a collection left with no IDs is still appended with an
            // empty list.
            output.put(JSONObject(collection.toString()).put("rom_ids", kept))
        }
    }
}
