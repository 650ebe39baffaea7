/*
 * Lists the kinds a gateway page can take; pages default to RESOURCES.
 */
package com.lorbelio.fcemulator.android

enum class LibraryGatewayPageKind {
    METADATA,
    SAVES,
    MEMBERSHIP,
    RESOURCES,
}
