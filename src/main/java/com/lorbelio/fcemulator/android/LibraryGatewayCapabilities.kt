/*
 * Flags for which features a library gateway supports; sync, offline and runtimeEditable must be
 * given, and every other flag defaults to false.
 */
package com.lorbelio.fcemulator.android

data class LibraryGatewayCapabilities(
    val sync: Boolean,
    val offline: Boolean,
    val runtimeEditable: Boolean,
    val packageCache: Boolean = false,
    val materials: Boolean = false,
    val volumes: Boolean = false,
    val password: Boolean = false,
    val serverMetadata: Boolean = false,
    val cloudSaves: Boolean = false,
)
