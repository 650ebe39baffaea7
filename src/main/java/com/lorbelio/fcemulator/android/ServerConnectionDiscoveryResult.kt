package com.lorbelio.fcemulator.android

/**
 * A discovery result holding the found candidates and an optional issue.
 */
data class ServerConnectionDiscoveryResult(val candidates: List<ServerConnectionCandidate>, val issue: ServerConnectionException? = null) {
    /** Whether exactly one unambiguous service was identified. */
    val identified: Boolean get() = candidates.size == 1 && candidates.single().identified
}
