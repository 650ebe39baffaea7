package com.lorbelio.fcemulator.android

import org.json.JSONObject

object RommGatewayCapabilities {
    /** Fetches the current user, invoking [rejected] when the account is refused. */
    fun user(client: RommWritebackClient, rejected: () -> Unit): JSONObject =
        accountAccess(rejected) { client.user() }

    /**
     * On an account rejection the rejected callback runs; its failure is added as suppressed. The
     * original exception is always rethrown.
     */
    fun <T> accountAccess(rejected: () -> Unit, body: () -> T): T =
        try {
            body()
        } catch (exception: Exception) {
            if (RommAccountAuthorization.rejects(exception)) {
                try {
                    rejected()
                } catch (cleanup: Exception) {
                    exception.addSuppressed(cleanup)
                }
            }
            throw exception
        }

    /**
     * All or nothing: a missing array, more than 256 entries, or any non-string or malformed scope
     * yields an empty set. "roms.read" and "roms.user.read" pass.
     */
    fun scopes(user: JSONObject): Set<String> {
        val values = user.optJSONArray("oauth_scopes") ?: return emptySet()
        if (values.length() > 256) return emptySet()
        return (0 until values.length()).mapNotNull { index ->
            val value = values.opt(index) as? String ?: return emptySet()
            if (!value.matches(Regex("""[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)*\.(read|write)"""))) return emptySet()
            value
        }.toSet()
    }
}
