/*
 * Selects which operation screen the gateway opens: metadata or saves.
 */
package com.lorbelio.fcemulator.android

enum class LibraryGatewayOperationMode {
    METADATA,
    SAVES
}
