/*
 * Keeps a per-source set of RomM item ids that the server refused with 403 or 404. The set is
 * stored as a JSON record in private SharedPreferences under a hashed key. requireAllowed throws
 * for any listed id. reject adds an id only when its two Work arguments are equal; if the stored
 * record cannot be read or would exceed 100,000 ids, it writes a corrupt marker instead, so every
 * later ids() call throws. completeSync clears the record only when the stored text still equals a
 * snapshot taken earlier with captureSnapshot, so a rejection written during a sync survives it.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.util.UUID

internal class RommContentQuarantine(
    private val read: () -> String?,
    private val write: (String?) -> Unit,
    private val namespace: String = "test"
) {
    data class Snapshot(val namespace: String, val raw: String?)

    companion object {
        fun forSource(context: Context, source: ServerConfig): RommContentQuarantine {
            val prefs = context.getSharedPreferences("fc-romm-content-quarantine", Context.MODE_PRIVATE)
            // Source id, scope and credential generation are hashed together, so a new credential
            // generation reads a fresh, empty record.
            val scope = RommCloudSaveClient.sha("${source.id}:${source.rommScope()}:${source.credentialGeneration}".toByteArray())
            return RommContentQuarantine({ prefs.getString(scope, null) }, { value ->
                val editor = prefs.edit()
                if (value == null) editor.remove(scope) else editor.putString(scope, value)
                // commit is synchronous; a failed write throws instead of letting the caller
                // assume the rejection was persisted.
                if (!editor.commit()) throw java.io.IOException("无法持久保存RomM条目隔离状态")
            }, scope)
        }

        fun rejected(context: Context, source: ServerConfig, id: String, status: Int) {
            // Other statuses, such as 500, are ignored and nothing is recorded.
            if (status !in setOf(403, 404)) return
            RommCatalogStore.withVisibilityLock {
                try {
                    ServerConfig.requireCurrentRomm(context, source)
                } catch (exception: IllegalStateException) {
                    // A source that is no longer the current RomM source is not recorded against.
                    return@withVisibilityLock
                }
                ServerConfig.withCurrentRomm(context, source) {
                    val lock = RommAccountAuthorization.work(source)
                    // The same Work is passed as both current and expected, so reject's equality
                    // guard always passes on this path.
                    forSource(context, source).reject(lock, lock, id, status)
                }
            }
        }
    }

    private fun ids(): Set<String> {
        val raw = read() ?: return emptySet()
        // The limit is 4 MiB of encoded bytes, not characters.
        if (raw.toByteArray().size > 4 * 1024 * 1024) {
            throw java.io.IOException("RomM条目隔离记录损坏，请完整同步来源")
        }
        val root = try {
            org.json.JSONObject(raw)
        } catch (exception: Exception) {
            throw java.io.IOException("RomM条目隔离记录损坏，请完整同步来源", exception)
        }
        // The record must have exactly these three keys, schema 1, and a 36-character revision of
        // hex digits and hyphens.
        if (root.keys().asSequence().toSet() != setOf("schema", "revision", "ids") || root.getInt("schema") != 1 ||
            !root.getString("revision").matches(Regex("""[a-f0-9-]{36}"""))) {
            throw java.io.IOException("RomM条目隔离记录版本无效")
        }
        val ids = root.getJSONArray("ids")
        if (ids.length() > 100_000) {
            throw java.io.IOException("RomM条目隔离记录超过预算")
        }
        return (0 until ids.length()).map {
            val id = ids[it]
            // Ids are 1 to 20 decimal digits with no leading zero: "42" passes, while "042" and
            // "0" throw.
            if (id !is String || !id.matches(Regex("""[1-9][0-9]{0,19}"""))) {
                throw java.io.IOException("RomM条目隔离身份无效")
            }
            id
        }.toSet()
    }

    fun requireAllowed(id: String) {
        if (id in ids()) throw java.io.IOException("此RomM条目的访问已撤销，请完整同步来源后重试")
    }

    fun captureSnapshot(): Snapshot = Snapshot(namespace, read())

    fun reject(current: RommAccountAuthorization.Work, expected: RommAccountAuthorization.Work, id: String, status: Int): Boolean {
        if (current != expected || status !in setOf(403, 404)) return false
        if (!id.matches(Regex("""[1-9][0-9]{0,19}"""))) throw java.io.IOException("RomM条目隔离身份无效")
        // If the existing record is unreadable, the marker is written and the rejection still
        // counts as handled.
        val next = try { ids() + id } catch (exception: Exception) { preserveBlockedNonce(); return true }
        if (next.size > 100_000) { preserveBlockedNonce(); return true }
        // A fresh revision on every write makes the raw text change even when the id set stays the
        // same, so completeSync's snapshot comparison notices any rejection in between.
        write(org.json.JSONObject().put("schema", 1).put("revision", UUID.randomUUID().toString())
            .put("ids", org.json.JSONArray(next.sorted())).toString())
        return true
    }

    // Marks the stored record as corrupt with a fresh nonce line, keeping the previous content after it.
    private fun preserveBlockedNonce() {
        val raw = read().orEmpty()
        val first = raw.substringBefore('\n')
        // An existing marker line is dropped, so "FCQ-CORRUPT:a\n{…}" becomes "FCQ-CORRUPT:b\n{…}"
        // and markers do not pile up.
        val tail = if (first.matches(Regex("""FCQ-CORRUPT:[a-f0-9-]{36}""")) && raw.length > first.length) {
            raw.substring(first.length + 1)
        } else {
            raw
        }
        write("""FCQ-CORRUPT:${UUID.randomUUID()}""" + "\n" + tail)
    }

    fun completeSync(current: RommAccountAuthorization.Work, expected: RommAccountAuthorization.Work, snapshot: Snapshot) {
        // The namespace check stops a snapshot taken from another source from clearing this one.
        if (current != expected || snapshot.namespace != namespace || read() != snapshot.raw) return
        write(null)
    }
}
