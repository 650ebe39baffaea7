/*
 * An IOException that tags a connection failure with a Reason category, plus an optional status
 * code and redirect string, so callers can branch on the category rather than parse the message.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/** Connection failure carrying a classification reason. */
class ServerConnectionException(
    val reason: Reason,
    message: String,
    val status: Int? = null,
    val redirect: String? = null
) : IOException(message) {
    /** Failure categories. */
    enum class Reason {
        ADDRESS,
        TLS,
        TIMEOUT,
        NETWORK,
        AUTH,
        PERMISSION,
        NOT_FOUND,
        HTML,
        DSM,
        RESPONSE,
        LIMIT,
        REDIRECT,
        CANCELLED,
        STALE,
        DUPLICATE
    }
}
