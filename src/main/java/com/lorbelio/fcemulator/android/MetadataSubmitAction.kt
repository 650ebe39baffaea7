/*
 * Submits the page's text input as the new value of one metadata field against the before
 * snapshot. It then reloads the metadata page with a confirmation message.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject

internal class MetadataSubmitAction(
    private val field: String,
    private val operations: PortableLibraryGatewayOperations,
    private val before: JSONObject
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        val desired = JSONObject().put(field, input.text)
        operations.publish("metadata", before, desired, null)
        return operations.metadata(
            operations.t("已提交并读回确认。", "Submitted and read back for confirmation.")
        )
    }
}
