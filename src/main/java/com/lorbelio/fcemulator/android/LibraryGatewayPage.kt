/*
 * Bundles one gateway page's title, message, actions, kind and any save resources for display.
 */
package com.lorbelio.fcemulator.android

data class LibraryGatewayPage(
    val title: String,
    val message: String,
    val actions: List<LibraryGatewayCommand>,
    val kind: LibraryGatewayPageKind = LibraryGatewayPageKind.RESOURCES,
    val resources: List<LibraryGatewaySaveResource> = emptyList(),
)
