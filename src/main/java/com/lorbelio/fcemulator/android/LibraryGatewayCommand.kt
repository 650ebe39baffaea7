/*
 * Wraps an action that turns input into a LibraryGatewayPage, so it runs only while the command is
 * enabled.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class LibraryGatewayCommand(
    val id: String,
    val title: String,
    val detail: String = "",
    val enabled: Boolean = true,
    val prompt: String? = null,
    val initial: String = "",
    val artwork: Boolean = false,
    val confirmation: String? = null,
    execute: (LibraryGatewayInputValue) -> LibraryGatewayPage,
) {
    val perform: (LibraryGatewayInputValue) -> LibraryGatewayPage = { input ->
        if (!enabled) {
            // A disabled command throws an IOException carrying detail, or a fixed fallback
            // message when detail is blank.
            throw IOException(detail.ifBlank { "此操作的权限或能力尚未确认" })
        }
        execute(input)
    }
}
