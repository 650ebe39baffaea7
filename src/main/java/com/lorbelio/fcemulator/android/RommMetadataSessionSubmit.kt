/*
 * Parses comma-separated session text into trimmed start, end and duration values and submits a
 * session writeback operation tagged with this device id.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal class RommMetadataSessionSubmit(
    private val operations: RommLibraryGatewayOperations, private val id: String
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        val values = input.text.split(',').map(String::trim)
        // Example: "a, b, c" gives three values, while "a,b" or empty text gives fewer and throws
        // a localized IOException before anything is submitted.
        if (values.size != 3) {
            throw IOException(operations.t(
                "请填写开始、结束和实际毫秒数", "Enter the start, end and actual duration in milliseconds"
            ))
        }
        return operations.submit(operations.operation(
            "session", RommWritebackOperation.session(values[0], values[1], values[2]) + ("device_id" to id)
        ))
    }
}
