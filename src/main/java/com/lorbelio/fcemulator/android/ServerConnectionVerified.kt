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
    /** The import mode a new source is saved with: the browser form's, on a screen it opened. */
    var importMode = ServerConfig.IMPORT_KEEP_REMOTE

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
