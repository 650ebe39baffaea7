package com.lorbelio.fcemulator.android

/**
 * Disposable result of verification. Closing it closes the credentials it
 * holds.
 */
class ServerConnectionVerified internal constructor(
    val candidate: ServerConnectionCandidate,
    val preview: ServerConnectionPreview,
    val generation: Long,
    val credentials: ServerConnectionCredentials,
    val original: ServerConfig?,
    val name: String
) : AutoCloseable {
    /**
     * The owner must close this to release the credentials.
     */
    override fun close() {
        credentials.close()
    }

    /**
     * Keeps credentials out of logs and string output.
     */
    override fun toString(): String = "Verified connection draft (redacted)"
}
