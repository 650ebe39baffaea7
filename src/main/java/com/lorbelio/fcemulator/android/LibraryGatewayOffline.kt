/*
 * Prepares a batch of remote library games for offline play and lets an interrupted batch be
 * resumed. `run` keeps only games whose capabilities allow offline use and resolves each one
 * through the registry. It pins each verified runtime and rewrites a JSON job record after every
 * game, so progress survives an interruption. `unfinished` merges the games that record still
 * lists as pending with `RommBulkOffline`'s own unfinished list. It drops any game whose source
 * was removed, whose stored identity changed or which is no longer visible. `resumeCandidates` and
 * `strings` parse the record and cap the size of its arrays.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object LibraryGatewayOffline {

    /**
     * `remaining` holds the ids not yet finished when the loop stopped; after a cancellation it
     * still includes the game that was in progress.
     */
    data class Outcome(
        val completed: List<String>,
        val failures: Map<String, String>,
        val remaining: List<String>
    )

    /**
     * An unreadable or unsupported record throws, but a failed check on a single game only drops
     * that game.
     */
    fun unfinished(context: Context, sourceID: String): List<Game> {
        val sources = ServerConfig.loadAll(context).associateBy { it.id }
        if (sourceID !in sources) return emptyList()
        val games = GameLibrary.load(context)
        val pending = File(context.filesDir, "configuration/library-offline/last.json")
        val bulk = if (!RommCloudSaveStore.exists(pending)) emptyList() else {
            if (!PrivateMediaFile.regular(pending)) throw IOException("离线任务记录类型无效")
            // Reads of the record are capped at 16 MiB, the same limit `run` enforces when writing
            // it.
            resumeCandidates(JSONObject(RommCatalogDisk.bounded(pending, 16 * 1024 * 1024)), sourceID, sources, games)
        }
        val offline = RommBulkOffline.unfinished(context, sourceID)
        val registry = LibraryGatewayRegistry(context)
        /**
         * `distinctBy` keeps the first occurrence, so a game found in both lists appears once,
         * taken from the record.
         */
        return (bulk + offline)
            .distinctBy { it.id }
            .mapNotNull { game ->
                try {
                    val source = game.remoteSourceID?.let(sources::get) ?: throw IOException("来源已移除")
                    val current = ServerConfig.find(context, source.id)
                    if (!ServerConfig.sameStoredSource(source, current))
                        throw IOException("离线任务来源已变化")
                    registry.adapter(game).requireVisible(game)
                    game
                } catch (error: Exception) {
                    null
                }
            }
    }

    internal fun resumeCandidates(
        record: JSONObject,
        sourceID: String,
        sources: Map<String, ServerConfig>,
        games: List<Game>
    ): List<Game> {
        if (record.optInt("schemaVersion") != 1) {
            throw IOException("离线任务版本不受支持")
        }
        val source = sources[sourceID] ?: return emptyList()
        val recorded = record.getJSONArray("sources")
        if (recorded.length() > 100_000) throw IOException("离线任务来源超过预算")
        // The recorded job must match exactly one stored identity of this source.
        val matches = (0 until recorded.length()).count { index ->
            val item = recorded.getJSONObject(index)
            // `address` and `provider` are optional, so a record that lacks them can still match
            // on the other fields.
            item.getString("id") == sourceID &&
                item.getString("instance") == source.localInstanceID &&
                item.getLong("generation") == source.credentialGeneration &&
                item.getString("user") == source.remoteUserID &&
                item.getLong("epoch") == source.accountEpoch &&
                (!item.has("address") || item.getString("address") == source.address) &&
                (!item.has("provider") || item.getString("provider") == source.providerKind)
        }
        if (matches != 1) return emptyList()
        // Remaining ids come from requested minus completed, not from the stored `remaining` list;
        // for example, requested {a,b,c} with completed {a} gives {b,c}, so failed games are
        // offered again.
        val remaining = strings(record, "requested") - strings(record, "completed")
        return games.filter { it.remoteSourceID == sourceID && it.id in remaining }.distinctBy { it.id }
    }

    /**
     * Any element that is not a string throws, and duplicate ids collapse through `toSet`.
     */
    private fun strings(value: JSONObject, name: String): Set<String> {
        val values = value.getJSONArray(name)
        if (values.length() > 100_000) throw IOException("离线任务超过预算")
        return (0 until values.length()).map { index ->
            values.get(index) as? String ?: throw IOException("离线任务标识无效")
        }.toSet()
    }

    fun run(
        context: Context,
        selected: List<Game>,
        control: RemoteLibraryClient.DownloadControl,
        progress: (Int, Int, String) -> Unit
    ): Outcome {
        val registry = LibraryGatewayRegistry(context)
        val games = selected.filter { registry.capabilities(it).offline }.distinctBy { it.id }
        if (games.isEmpty() || games.size > 100_000) throw IOException("下载范围为空或超过预算")
        // Each distinct source is looked up once before anything is recorded, and a missing one
        // aborts the job; games without a source are skipped here and later fail `requireSource`.
        val sources = games.mapNotNull(Game::remoteSourceID).distinct()
            .associateWith { ServerConfig.find(context, it) ?: throw IOException("来源已移除") }
        val completed = ArrayList<String>()
        val failures = LinkedHashMap<String, String>()
        var remaining = games.map(Game::id)
        val jobID = UUID.randomUUID().toString()
        val pending = File(context.filesDir, "configuration/library-offline/last.json")
        // Rewrites the whole job atomically each time, keeping at most 100 failures with each
        // message cut to 1024 characters.
        fun record() {
            val value = JSONObject().put("schemaVersion", 1).put("jobID", jobID)
                .put("requested", JSONArray(games.map(Game::id)))
                .put("sources", JSONArray(sources.values.map {
                    JSONObject().put("id", it.id).put("instance", it.localInstanceID)
                        .put("generation", it.credentialGeneration).put("user", it.remoteUserID)
                        .put("epoch", it.accountEpoch).put("address", it.address)
                        .put("provider", it.providerKind)
                }))
                .put("completed", JSONArray(completed))
                .put("remaining", JSONArray(remaining))
                .put("failures", JSONObject(failures.entries.take(100).associate { it.key to it.value.take(1024) }))
                .toString()
            if (value.encodeToByteArray().size > 16 * 1024 * 1024) throw IOException("离线任务记录超过预算")
            RommCatalogDisk.atomic(pending, value)
        }
        // Re-checks that the game's source and credentials are unchanged and the game is still visible.
        fun requireSource(game: Game) {
            val source = sources[game.remoteSourceID] ?: throw IOException("离线条目缺少来源")
            val current = ServerConfig.find(context, source.id)
            if (!ServerConfig.sameStoredSource(source, current))
                throw IOException("离线任务的来源或凭据已变化，请重新确认范围")
            registry.adapter(game).requireVisible(game)
        }
        // The record is written before the first game is handled, so an early interruption still
        // leaves a resumable job.
        record()
        for ((index, game) in games.withIndex()) {
            if (control.isCancelled || Thread.currentThread().isInterrupted) break
            progress(index, games.size, game.displayTitle())
            // Each game gets a fresh work object bound to the shared cancellation control.
            val work = LibraryGatewayWork(control)
            val result = work.run {
                requireSource(game)
                registry.resolve(game, work)
            }
            when (result) {
                is LibraryGatewayResolution.Ready -> try {
                    val current = result.runtime.requireCurrent()
                    work.check()
                    requireSource(game)
                    // The source is checked again around pinning, so if credentials change mid-pin
                    // the game is reported as failed, not completed.
                    registry.pin(current, true)
                    requireSource(game)
                    completed += game.id
                } catch (error: Exception) {
                    failures[game.id] = error.message ?: "离线保留失败"
                }
                is LibraryGatewayResolution.NeedsInput -> failures[game.id] =
                    "请先打开此游戏并确认：${result.challenge.title}"
                is LibraryGatewayResolution.Failed -> failures[game.id] = result.error.message ?: "准备失败"
                // Breaking here skips the update of `remaining`, so the current game and all later
                // ones stay pending.
                LibraryGatewayResolution.Cancelled -> break
            }
            remaining = games.drop(index + 1).map(Game::id)
            record()
        }
        // The final write captures the state after a `break` as well as after a normal finish.
        record()
        return Outcome(completed, failures, remaining)
    }
}
