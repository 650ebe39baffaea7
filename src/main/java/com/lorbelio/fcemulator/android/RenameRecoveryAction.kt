/*
 * A callable that fetches a remote index for config and parses it as JSON.
 */
package com.lorbelio.fcemulator.android

import java.net.URL
import org.json.JSONObject

private class RenameRecoveryAction(
    private val config: ServerConfig,
    private val indexURL: URL
) : () -> JSONObject? {
    override fun invoke(): JSONObject? {
        // The fetch uses RemoteIndexPolicy.NONE. The result is null when it yields no bytes, and
        // malformed text makes JSONObject throw.
        return RemoteTransport.fetchIndex(
            config,
            indexURL,
            RemoteIndexPolicy.NONE
        ).bytes?.let { JSONObject(String(it, Charsets.UTF_8)) }
    }
}
