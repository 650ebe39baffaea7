/*
 * Encodes a request to prepare a RomM archive for password entry as a bounded JSON string, and
 * later rebuilds a Game from it after checking that the account, catalog snapshot and any prepared
 * selection still match. `from` takes its fields from a Game and its ServerConfig, encodes them
 * and passes the text through `parse`, so a request built there meets the same checks as one
 * decoded from stored text. `preparationGame` checks the source before and after its file reads
 * and throws IOException on any mismatch.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONObject

internal data class RommArchivePasswordRequest(
    val sourceID: String,
    val scope: String,
    val credentialGeneration: Long,
    val entryID: String,
    val childID: String,
    val gameID: String,
    val title: String,
    val prepared: Boolean,
    val path: String,
    val sha256: String,
    val reusePreparedSelection: Boolean? = null,
    val entryContentHint: String = "",
) {
    /**
     * schemaVersion 1 is the only version parse accepts. A null reusePreparedSelection is written
     * as JSON null rather than left out, because parse rejects a missing key.
     */
    fun encode(): String = JSONObject()
        .put("schemaVersion", 1)
        .put("sourceID", sourceID)
        .put("scope", scope)
        .put("credentialGeneration", credentialGeneration)
        .put("entryID", entryID)
        .put("childID", childID)
        .put("gameID", gameID)
        .put("title", title)
        .put("prepared", prepared)
        .put("path", path)
        .put("sha256", sha256)
        .put("reusePreparedSelection", reusePreparedSelection ?: JSONObject.NULL)
        .put("entryContentHint", entryContentHint)
        .toString()

    @Throws(IOException::class)
    fun preparationGame(context: Context): Game {
        // The source is looked up by ID, then checked against this request's scope and credential
        // generation, current RomM state and catalog visibility of the entry.
        val source = ServerConfig.find(context, sourceID)
            ?: throw IOException("RomM来源已移除")
        requireSource(source)
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, entryID)
        // The snapshot key joins scope and credential generation, so generation 3 reads
        // "<scope>:3" and never a snapshot saved under another generation.
        val snapshot = RommCatalogDisk(File(context.cacheDir, "remote-library/romm/" + source.id))
            .read(source.rommScope() + ":" + source.credentialGeneration)
            ?: throw IOException("当前完整目录已丢失，请先重新同步")
        // singleOrNull also throws when the ID appears more than once, not only when it is absent.
        val entry = snapshot.entries.singleOrNull { it.id == entryID }
            ?: throw IOException("原条目已不在当前账户目录")
        // Only an explicit false compares content hints. A null or true value skips this check.
        if (reusePreparedSelection == false && entry.contentHint != entryContentHint) {
            throw IOException("条目资料已改变，请重新确认本次输入选择")
        }
        // A prepared request needs a regular prepared-selection file, read with a 2 MiB bound,
        // whose plan parses against this request's scope, child ID, path and hash. single then
        // throws unless exactly one runtime record has a matching packageGameID.
        val record = if (prepared) {
            val file = RommCatalogStore.preparedFile(context, source, entryID)
            if (!PrivateMediaFile.regular(file)) {
                throw IOException("原准备声明已丢失，请重新明确选择输入")
            }
            val plan = JSONObject(RommCatalogDisk.bounded(file, 2 * 1024 * 1024))
            RommPreparedSelection.parse(
                plan,
                scope,
                "1.5:14",
                childID,
                path,
                sha256,
            )
            RommCatalogStore.runtimeRecords(plan)
                .single { it.optString("packageGameID") == childID }
                .also {
                    // The stored path must also be a private file before the record is used.
                    if (!RommCatalogStore.privateFile(context, File(path))) {
                        throw IOException("原运行内容路径不属于本机私有缓存")
                    }
                }
        } else {
            null
        }
        // The source checks run again after the disk reads, so a change made during them still
        // causes a failure.
        requireSource(source)
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, entryID)
        val game = Game.romm(source, entry, record)
        // The game rebuilt from the current entry must have the same ID that was encoded, so a
        // changed entry or child identity is rejected.
        if (game.id != gameID) throw IOException("原子游戏身份已变化")
        // The returned game is always marked as not hash-verified, whatever Game.romm set.
        game.remoteContentHashVerified = false
        return game
    }

    @Throws(IOException::class)
    fun requireSource(source: ServerConfig) {
        if (source.id != sourceID || source.rommScope() != scope ||
            source.credentialGeneration != credentialGeneration
        ) throw IOException("归档准备请求所属账户或凭据已变化")
    }

    companion object {
        fun from(
            source: ServerConfig,
            game: Game,
            reusePreparedSelection: Boolean? = null,
        ): RommArchivePasswordRequest {
            // Only RomM games that belong to this source and its current scope can produce a
            // request.
            if (!game.isRomm || game.remoteSourceID != source.id ||
                game.rommScope != source.rommScope()
            ) throw IOException("RomM账户已变化")
            val entry = RommEntry(JSONObject(game.rommEntryJSON))
            // Title is cut to 256 characters, and path and hash are blank for unprepared games, so
            // the encoded text passes parse's limits.
            return parse(
                RommArchivePasswordRequest(
                    sourceID = source.id,
                    scope = game.rommScope,
                    credentialGeneration = source.credentialGeneration,
                    entryID = entry.id,
                    childID = game.rommPackageGameID,
                    gameID = game.id,
                    title = game.title.take(256),
                    prepared = game.rommPrepared,
                    path = if (game.rommPrepared) game.localFile.orEmpty() else "",
                    sha256 = if (game.rommPrepared) game.canonicalContentSHA256 else "",
                    reusePreparedSelection = reusePreparedSelection,
                    entryContentHint = RommEntry(JSONObject(game.rommEntryJSON)).contentHint,
                ).encode()
            )
        }

        fun parse(encoded: String): RommArchivePasswordRequest {
            // The 8192 limit counts UTF-8 bytes, so multibyte titles reach it in fewer characters.
            if (encoded.toByteArray(Charsets.UTF_8).size > 8192) {
                throw IOException("归档准备请求超过预算")
            }
            val root = JSONObject(encoded)
            if (root.getInt("schemaVersion") != 1) throw IOException("归档准备请求版本无效")
            // has() tells a missing key apart from an explicit null. Only the missing key fails.
            if (!root.has("reusePreparedSelection")) {
                throw IOException("归档准备请求缺少明确重试意图")
            }
            val reusePreparedSelection = if (root.isNull("reusePreparedSelection")) {
                null
            } else {
                root.getBoolean("reusePreparedSelection")
            }
            val request = RommArchivePasswordRequest(
                sourceID = root.getString("sourceID"),
                scope = root.getString("scope"),
                credentialGeneration = root.getLong("credentialGeneration"),
                entryID = RommIdentity.id(root.get("entryID")),
                childID = root.getString("childID"),
                gameID = root.getString("gameID"),
                title = root.getString("title"),
                prepared = root.getBoolean("prepared"),
                path = root.getString("path"),
                sha256 = root.getString("sha256"),
                reusePreparedSelection = reusePreparedSelection,
                entryContentHint = root.getString("entryContentHint"),
            )
            // gameID must equal RommIdentity.runtimeID(scope, entryID, childID), so an edited
            // gameID or identity field fails here.
            if (request.sourceID.isEmpty() || request.sourceID.length > 128 ||
                !request.scope.matches(Regex("[a-f0-9]{64}")) ||
                request.credentialGeneration < 0 ||
                request.entryID.isEmpty() || request.childID.length > 512 ||
                request.title.length > 256 || request.entryContentHint.length > 4096 ||
                request.gameID != RommIdentity.runtimeID(
                    request.scope,
                    request.entryID,
                    request.childID,
                )
            ) throw IOException("归档准备请求身份无效")
            // A prepared request needs a non-empty path of at most 4095 characters with no NUL,
            // and a 64-character lowercase hex hash. An unprepared one must leave path, hash and
            // childID empty.
            if (request.prepared) {
                if (request.path.isEmpty() || request.path.length > 4095 ||
                    request.path.contains('\u0000') ||
                    !request.sha256.matches(Regex("[a-f0-9]{64}"))
                ) throw IOException("归档准备请求身份无效")
            } else if (
                request.path.isNotEmpty() || request.sha256.isNotEmpty() ||
                request.childID.isNotEmpty()
            ) {
                throw IOException("归档准备请求身份无效")
            }
            return request
        }
    }
}
