/*
 * Each resolution ends in one of four outcomes: a verified runtime, an input challenge,
 * cancellation, or a failure carrying its exception.
 */
package com.lorbelio.fcemulator.android

/** Outcome of resolving a library gateway request. */
sealed class LibraryGatewayResolution {
    data class Ready(val runtime: VerifiedLibraryRuntime) : LibraryGatewayResolution()
    data class NeedsInput(val challenge: LibraryGatewayChallenge) : LibraryGatewayResolution()
    object Cancelled : LibraryGatewayResolution()
    data class Failed(val error: Exception) : LibraryGatewayResolution()
}
