/*
 * Publishes the game's new collection list and returns the metadata page with a read-back
 * confirmation message.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONArray
import org.json.JSONObject

internal class MetadataMembershipAction(
    private val old: Boolean,
    private val currentCollections: List<String>,
    private val name: String,
    private val operations: PortableLibraryGatewayOperations,
    private val before: JSONObject
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        // With currentCollections [A, B] and name B, old is true and desired is [A]; with name C
        // and old false it is [A, B, C]. List minus removes only the first matching entry.
        val desired = if (old) {
            currentCollections - name
        } else {
            currentCollections + name
        }
        val desiredBody = JSONObject().put("collections", JSONArray(desired))
        // The body holds only the collections field, so publish sees no other metadata field as
        // part of the desired change.
        operations.publish("metadata", before, desiredBody, null)
        return operations.metadata(
            operations.t("合集成员已读回确认。", "Collection membership confirmed by reading back.")
        )
    }
}
