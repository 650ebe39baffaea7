/*
 * Formats a session JSON row as its start_time followed by duration_ms in milliseconds.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject

private object RommMetadataSessionLabel : (JSONObject) -> CharSequence {
    override fun invoke(it: JSONObject) = "${it.optString("start_time")} · ${it.optLong("duration_ms")} ms"
}
