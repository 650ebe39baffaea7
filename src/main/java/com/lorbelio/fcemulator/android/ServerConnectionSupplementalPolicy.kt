package com.lorbelio.fcemulator.android

/**
 * Decides how quick setup completes a candidate from the evidence already
 * held by it.
 */
internal object ServerConnectionSupplementalPolicy {
    /**
     * SMB is auto-selected even when unidentified.
     */
    fun selectAutomatically(candidate: ServerConnectionCandidate): Boolean {
        return candidate.identified ||
                candidate.service == ServerConnectionService.SMB
    }

    fun authentication(
        candidate: ServerConnectionCandidate, anonymousDenied: Boolean
    ): String = when {
        // RomM is checked first, so it gets bearer even when anonymous access was denied.
        candidate.service == ServerConnectionService.ROMM -> "bearer"
        anonymousDenied || !candidate.identified -> "basic"
        else -> "none"
    }
}
