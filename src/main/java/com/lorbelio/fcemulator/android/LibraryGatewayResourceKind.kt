/*
 * Classifies each save resource as battery data, a state, or a bundle.
 */
package com.lorbelio.fcemulator.android

enum class LibraryGatewayResourceKind { BATTERY, STATE, BUNDLE }
