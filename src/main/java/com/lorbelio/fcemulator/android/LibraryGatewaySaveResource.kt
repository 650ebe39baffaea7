/*
 * One listed save resource, with its local presence and remote version count.
 */
package com.lorbelio.fcemulator.android

data class LibraryGatewaySaveResource(
    val id: String,
    val title: String,
    val kind: LibraryGatewayResourceKind,
    val localPresent: Boolean,
    val remoteVersions: Int
)
