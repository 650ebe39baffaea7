/*
 * The kinds of input a library gateway may ask for.
 */
package com.lorbelio.fcemulator.android

enum class LibraryGatewayInput {
    PASSWORD,
    VOLUMES,
    INSTALLATION_MATERIALS,
}
