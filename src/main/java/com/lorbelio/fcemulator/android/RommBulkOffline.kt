/*
 * Prepares a batch of selected RomM games for offline use, pins each one, and keeps a JSON journal
 * in the cache directory so that an interrupted batch can be resumed. run groups the games by
 * remote source, checks that each group shares one account scope, writes the planned groups to the
 * journal, and then drives execute. execute calls the prepare callback for each id and sorts the
 * ids into completed, failed and never-attempted ones. The journal is then rewritten with that
 * outcome. unfinished reads it back and maps the unprocessed entries to current library games.
 * Each run overwrites the same journal file.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RommBulkOffline {
    /**
     * completed and failures keep processing order, remaining holds ids that were never attempted,
     * and cancelled is true only when the batch stopped because of cancellation.
     */
    data class Outcome(
        val completed: List<String>,
        val failures: Map<String, String>,
        val remaining: List<String>,
        val cancelled: Boolean
    )

    fun execute(
        ids: List<String>,
        cancelled: () -> Boolean,
        prepare: (String) -> Unit,
        progress: (Int, String) -> Unit = { _, _ -> }
    ): Outcome {
        // Duplicates are removed so each id is prepared once, for example [a, b, a] becomes [a,
        // b]; drop(index) counts positions in this deduplicated list.
        val total = ids.distinct()
        val completed = mutableListOf<String>()
        val failures = linkedMapOf<String, String>()
        total.forEachIndexed { index, id ->
            if (cancelled()) return Outcome(completed, failures, total.drop(index), true)
            progress(index, id)
            try {
                prepare(id)
                completed += id
            } catch (exception: Exception) {
                // An exception raised while cancelled or interrupted is not recorded as a failure;
                // the id goes back to remaining instead.
                if (cancelled() || Thread.currentThread().isInterrupted) {
                    return Outcome(completed, failures, total.drop(index), true)
                }
                val message = exception.message ?: "准备失败"
                failures[id] = message.take(1024)
                // Account-level failures stop the whole batch; the rest is left unprocessed.
                if (
                    exception is IllegalStateException ||
                    exception is RommHttpException && exception.status == 401 ||
                    exception is RommInvalidAccountException
                ) return Outcome(completed, failures, total.drop(index + 1), false)
            }
        }
        // A full pass leaves nothing remaining, even when some ids failed.
        return Outcome(completed, failures, emptyList(), false)
    }

    @Throws(IOException::class, JSONException::class)
    fun run(
        context: Context,
        selected: List<Game>,
        control: RemoteLibraryClient.DownloadControl,
        progress: (Int, Int, String) -> Unit
    ): Outcome {
        // Only RomM games are kept, the first one per id; associateBy keeps the selection order,
        // and that order drives execute.
        val byId = selected.filter(Game::isRomm).distinctBy { it.id }.associateBy { it.id }
        // Empty or oversized selections are rejected before any journal is written.
        if (byId.isEmpty() || byId.size > 100000) {
            throw IOException("当前筛选范围没有可准备的RomM条目或超过预算")
        }
        val grouped = byId.values.groupBy { it.remoteSourceID!! }
        val sources = grouped.mapValues { (_, values) ->
            val source = RommContentPreparation.source(context, values.first())
            // A group that mixes scopes throws IllegalStateException here, which aborts the whole
            // run before the journal is touched.
            check(values.all { it.rommScope == source.rommScope() }) { "选择范围混合了不同账户资格" }
            source
        }
        val jobID = UUID.randomUUID().toString()
        val logDirectory = File(context.cacheDir, "romm-offline-work")
        // The scope and credentials stored here are what unfinished compares later, and references
        // let it find games again when their ids have changed.
        val groupsArray = JSONArray(sources.values.map { source ->
            val values = byId.values.filter { it.remoteSourceID == source.id }
            JSONObject()
                .put("sourceID", source.id)
                .put("scope", source.rommScope())
                .put("credentials", source.credentialGeneration)
                .put("ids", JSONArray(values.map(Game::id)))
                .put("references", JSONArray(values.map { game ->
                    JSONObject()
                        .put("id", game.id)
                        .put("romID", RommEntry(JSONObject(game.rommEntryJSON)).id)
                        .put("packageGameID", game.rommPackageGameID)
                }))
        })
        val logFile = File(logDirectory, "last.json")
        // The plan is written before any work, so after a crash the journal has no completed list
        // and unfinished treats every planned id as unfinished.
        record(jobID, groupsArray, logFile, null)
        val outcome = execute(
            ids = byId.keys.toList(),
            cancelled = { control.isCancelled },
            prepare = { id ->
                val game = byId.getValue(id)
                val source = sources.getValue(requireNotNull(game.remoteSourceID))
                ServerConfig.requireCurrentRomm(context, source)
                val prepared = RommContentPreparation.prepare(
                    context = context,
                    game = game,
                    progress = null,
                    control = control
                )
                ServerConfig.requireCurrentRomm(context, source)
                if (control.isCancelled) throw IOException("批量下载已取消")
                RommOfflinePolicy.setPinned(context, prepared, true)
            },
            progress = { index, id -> progress(index, byId.size, byId.getValue(id).displayTitle()) }
        )
        // This overwrites the plan-only journal with the outcome and a new createdAt value.
        record(jobID, groupsArray, logFile, outcome)
        return outcome
    }

    // Writes the job journal; without an outcome only the planned groups are stored.
    @Throws(IOException::class, JSONException::class)
    private fun record(jobID: String, groups: JSONArray, file: File, outcome: Outcome?) {
        val value = JSONObject()
            .put("schemaVersion", 1)
            .put("jobID", jobID)
            .put("groups", groups)
            .put("createdAt", System.currentTimeMillis())
        // errors keeps only the first 100 messages, while failed lists every failed id.
        if (outcome != null) value
            .put("completed", JSONArray(outcome.completed))
            .put("failed", JSONArray(outcome.failures.keys))
            .put("remaining", JSONArray(outcome.remaining))
            .put("cancelled", outcome.cancelled)
            .put(
                "errors",
                JSONObject(
                    outcome.failures.entries.take(100).associate {
                        it.key to it.value
                    }
                )
            )
        val terminal = value.toString()
        // The limit applies to UTF-8 bytes; when it is exceeded nothing is written, so the file on
        // disk is unchanged.
        if (terminal.toByteArray(Charsets.UTF_8).size > 16777216) {
            throw IOException("批量离线记账超过预算")
        }
        RommCatalogDisk.atomic(file, terminal)
    }

    @Throws(IOException::class, JSONException::class)
    fun unfinished(context: Context, sourceID: String? = null): List<Game> {
        val file = File(context.cacheDir, "romm-offline-work/last.json")
        if (!file.isFile) return emptyList()
        val value = JSONObject(
            RommCatalogDisk.bounded(file, 16777216)
        )
        // optInt gives 0 when the key is missing, so a journal without schemaVersion is rejected
        // too.
        if (value.optInt("schemaVersion") != 1) throw IOException("离线任务版本不受支持")
        val completed = value.optJSONArray("completed") ?: JSONArray()
        val completedIDs = (0 until completed.length()).map(completed::getString).toSet()
        val unfinished = mutableSetOf<String>()
        val unfinishedRefs = mutableSetOf<Triple<String, String, String>>()
        val groups = value.getJSONArray("groups")
        for (index in 0 until groups.length()) {
            val group = groups.getJSONObject(index)
            if (sourceID != null && sourceID != group.getString("sourceID")) continue
            // Groups whose source no longer exists are skipped.
            val source = ServerConfig.find(context, group.getString("sourceID")) ?: continue
            // Only groups whose source still has the same verified account are resumable.
            if (
                !source.hasVerifiedRommAccount ||
                source.rommScope() != group.getString("scope") ||
                source.credentialGeneration != group.getLong("credentials")
            ) continue
            val ids = group.getJSONArray("ids")
            for (position in 0 until ids.length()) {
                if (ids.getString(position) !in completedIDs) unfinished += ids.getString(position)
            }
            val refs = group.optJSONArray("references") ?: JSONArray()
            for (position in 0 until refs.length()) {
                val reference = refs.getJSONObject(position)
                // References of completed ids are skipped, so those games are not matched by ROM
                // id later.
                if (reference.getString("id") !in completedIDs) {
                    unfinishedRefs += Triple(
                        source.id,
                        reference.getString("romID"),
                        reference.optString("packageGameID")
                    )
                }
            }
        }
        // Games match by stored id, or by source, ROM id and package game id when ids have changed.
        return GameLibrary.load(context).filter {
            it.id in unfinished || it.isRomm && unfinishedRefs.any { ref ->
                ref.first == it.remoteSourceID &&
                    ref.second == RommEntry(JSONObject(it.rommEntryJSON)).id &&
                    (ref.third.isEmpty() || ref.third == it.rommPackageGameID)
            }
        }
    }
}
