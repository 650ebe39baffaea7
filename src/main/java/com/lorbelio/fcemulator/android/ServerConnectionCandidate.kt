/*
 * A service and root the coordinator can select; identified is false for a manual service pick.
 */
package com.lorbelio.fcemulator.android

data class ServerConnectionCandidate(
    val service: ServerConnectionService,
    val root: String,
    val version: String? = null,
    val pairingSupported: Boolean? = null,
    val identified: Boolean = true
)
