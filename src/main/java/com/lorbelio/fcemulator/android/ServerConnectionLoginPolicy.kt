package com.lorbelio.fcemulator.android

/**
 * Login defaults for a prepared candidate. Authentication and username of the original
 * configuration are reused only when that configuration had the same provider and root.
 */
internal data class ServerConnectionLoginPolicy(
    val authentication: String,
    val username: String,
    val pairing: Boolean,
    val automaticAnonymous: Boolean
) {
    companion object {
        /** Creates the initial login policy for one candidate. */
        fun initial(candidate: ServerConnectionCandidate, original: ServerConfig?): ServerConnectionLoginPolicy {
            val reusable = original?.takeIf {
                it.providerKind == candidate.service.provider &&
                    ServerConnectionAddress.canonicalRoot(it.address) == candidate.root
            }
            // ROMM always gets bearer, overriding a reusable configuration's value. A reusable one
            // with null authentication falls back to none.
            val authentication = when {
                candidate.service == ServerConnectionService.ROMM -> "bearer"
                reusable != null -> reusable.authentication ?: "none"
                else -> "none"
            }
            // Pairing needs a new configuration and pairingSupported exactly true. Automatic
            // anonymous checks original, not reusable, so any earlier "none" counts.
            return ServerConnectionLoginPolicy(
                authentication = authentication,
                username = reusable?.username.orEmpty(),
                pairing = original == null && candidate.service == ServerConnectionService.ROMM &&
                    candidate.pairingSupported == true,
                automaticAnonymous = candidate.service == ServerConnectionService.PORTABLE &&
                    (original == null || original.authentication == "none")
            )
        }
    }
}
