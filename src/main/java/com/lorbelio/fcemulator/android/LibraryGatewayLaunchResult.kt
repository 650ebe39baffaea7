/*
 * Immutable launch outcome; defaults mean nothing restored, no failure, launch permitted.
 */
package com.lorbelio.fcemulator.android

data class LibraryGatewayLaunchResult(
    val restoredMedia: Boolean = false,
    val failure: Exception? = null,
    val mayLaunch: Boolean = true,
)
