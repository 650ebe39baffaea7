/*
 * Models one queued RomM write-back task as an immutable record. The record holds the account
 * scope, credential generation, user and ROM ids, a kind, field values with their baseline, a
 * state and issue text. json() and from() convert it to and from a JSONObject. requireIdentity
 * checks a task against the current account before use, and session builds validated play-session
 * fields.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.UUID
import org.json.JSONObject

internal data class RommWritebackOperation(
    val id: String = UUID.randomUUID().toString(), val scope: String, val generation: Long,
    val userID: String, val romID: String, val kind: String,
    val values: Map<String, String>, val baseline: Map<String, String> = emptyMap(),
    val state: String = "pending", val issue: String = ""
) {
    fun json() = JSONObject().put("id", id).put("scope", scope).put("generation", generation)
        .put("userID", userID).put("romID", romID).put("kind", kind).put("values", JSONObject(values))
        .put("baseline", JSONObject(baseline)).put("state", state).put("issue", issue)
    fun requireIdentity(scope: String, generation: Long, userID: String) {
        if (this.scope != scope || this.generation != generation || this.userID != userID) throw IOException("写回任务的账户或凭据已变化，请重新创建任务")
        val value = romID.toLongOrNull()
        // The round-trip check accepts only canonical positive decimals: "42" passes, while "042"
        // and "+42" fail because toLongOrNull parses them but toString gives back "42".
        if (value == null || value <= 0 || value.toString() != romID) throw IOException("RomM写回游戏标识无效")
    }
    companion object {
        private fun fromFields(value: JSONObject, key: String): Map<String, String> =
            value.getJSONObject(key).let { fields -> fields.keys().asSequence().associateWith { fields.getString(it) } }
        fun from(value: JSONObject) = RommWritebackOperation(
            value.getString("id"), value.getString("scope"), value.getLong("generation"), value.getString("userID"),
            value.getString("romID"), value.getString("kind"), fromFields(value, "values"), fromFields(value, "baseline"),
            value.getString("state"), value.optString("issue")
        )
        fun session(start: String, end: String, duration: String): Map<String, String> {
            val begin = Instant.parse(start); val stop = Instant.parse(end); val milliseconds = duration.toLongOrNull()
                ?: throw IOException("请填写实际游玩毫秒数")
            // Example: a start of 10:00:00Z and an end of 10:01:00Z allow durations from 0 to
            // 60000 ms. Fractional seconds, equal times, and ends more than five minutes ahead of
            // now are rejected.
            if (begin.nano != 0 || stop.nano != 0 || !stop.isAfter(begin) || stop.isAfter(Instant.now().plusSeconds(300)) || milliseconds < 0 || milliseconds > Duration.between(begin, stop).toMillis())
                throw IOException("会话需要UTC整秒起止时间，实际时长不能超过区间")
            return mapOf("start_time" to begin.toString(), "end_time" to stop.toString(), "duration_ms" to milliseconds.toString())
        }
    }
}
