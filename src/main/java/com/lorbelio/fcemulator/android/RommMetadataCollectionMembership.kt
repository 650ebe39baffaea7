/*
 * Action callback that ignores its input and returns operations.collectionMembership for the
 * captured row, passing false and the stored collectionsWritable flag.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject

private class RommMetadataCollectionMembership(
    private val operations: RommLibraryGatewayOperations, private val row: JSONObject, private val collectionsWritable: Boolean
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue) = operations.collectionMembership(row, false, collectionsWritable)
}
