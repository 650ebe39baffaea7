/*
 * Checks a per-entry preparation declaration, a JSON file in the app's private catalog cache,
 * against the current account scope, the fixed build value "1.5:14" and the launched game's child
 * record before any of it is trusted. reconstructionGame rebuilds a Game from the declaration, or
 * throws a choice list when the game ID names only the parent entry. load returns the dependency
 * selection for a game already marked prepared. Both paths go through parse, which accepts exactly
 * one matching child record and gathers its files, parents, donors, materials, volumes and driver.
 * exactRuntimeRecord maps a runtime game ID to its child record.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Built only by parse. fileIDs holds 1 to 256 distinct non-empty IDs; the other lists keep the
 * order of their JSON arrays.
 */
data class RommPreparedSelection(
    val fileIDs: List<String>,
    val parents: List<String>,
    val donors: List<String>,
    val materials: List<String>,
    val volumes: List<String>,
    val driver: String,
) {
    companion object {
        /** 按原准备声明重建游戏；没有声明且未准备时返回 null，无法精确对应子游戏时要求重新选择。 */
        @Throws(IOException::class, JSONException::class)
        fun reconstructionGame(
            context: Context,
            source: ServerConfig,
            entry: RommEntry,
            game: Game,
        ): Game? {
            // The source must be the current server and the entry visible before the declaration
            // file is touched.
            ServerConfig.requireCurrentRomm(context, source)
            RommCatalogStore.requireVisible(context, source, entry.id)
            val file = RommCatalogStore.preparedFile(context, source, entry.id)
            // lstat does not follow links, so a symlink here counts as present and must then pass
            // the regular-file check.
            if (!existsNoFollow(file)) {
                // Only a game not yet marked prepared may have no declaration, and it gets null; a
                // prepared game whose declaration is gone is an error.
                if (game.rommPrepared) throw IOException("原准备声明已丢失，请重新明确选择输入")
                return null
            }
            if (!PrivateMediaFile.regular(file)) throw IOException("原准备声明不是普通文件")
            // RommCatalogDisk.bounded caps the read at 2 * 1024 * 1024 = 2,097,152 bytes.
            val root = JSONObject(RommCatalogDisk.bounded(file, 2 * 1024 * 1024))
            val records = RommCatalogStore.runtimeRecords(root)
            val record = exactRuntimeRecord(
                root,
                source.rommScope(),
                "1.5:14",
                entry.id,
                game.id,
            )
            // The checks are repeated after the file is read, so a server switch or a hidden entry
            // during parsing still aborts.
            ServerConfig.requireCurrentRomm(context, source)
            RommCatalogStore.requireVisible(context, source, entry.id)
            if (record == null) {
                // Every child is rebuilt through parse for the choice list, so one invalid child
                // fails the whole list.
                val choices = records.map { child ->
                    rebuilding(
                        context,
                        root,
                        source,
                        "1.5:14",
                        entry,
                        child,
                    )
                }
                throw RommPreparedGameChoiceRequired(entry, choices, source)
            }
            if (game.rommPrepared) {
                // The result is discarded; the call only proves that the game's stored package ID,
                // local path and digest still match the declaration.
                parse(
                    root,
                    source.rommScope(),
                    "1.5:14",
                    game.rommPackageGameID,
                    game.localFile.orEmpty(),
                    game.canonicalContentSHA256,
                )
            }
            return rebuilding(
                context,
                root,
                source,
                "1.5:14",
                entry,
                record,
            )
        }

        /** 候选重建不沿用远端哈希验证状态，必须运行时重新证明。 */
        private fun rebuilding(
            context: Context,
            root: JSONObject,
            source: ServerConfig,
            revision: String,
            entry: RommEntry,
            record: JSONObject,
        ): Game {
            val path = record.getString("path")
            // The recorded path must lie inside the private cache before its content is compared.
            if (!RommCatalogStore.privateFile(context, File(path))) {
                throw IOException("原运行路径不属于本机私有缓存")
            }
            // The record's own packageGameID, path and sha256 are passed in, so this proves that
            // the ID is unique, that scope and build match and that the digest is 64 hex
            // characters.
            parse(
                root,
                source.rommScope(),
                revision,
                record.optString("packageGameID"),
                path,
                record.getString("sha256"),
            )
            // The new Game starts unverified, so its content hash must be proven again at run
            // time.
            return Game.romm(source, entry, record).apply { remoteContentHashVerified = false }
        }

        /** 不跟随符号链接判断原准备声明是否存在。 */
        internal fun existsNoFollow(file: File): Boolean = try {
            Os.lstat(file.absolutePath)
            true
        } catch (error: ErrnoException) {
            // Only ENOENT means the file is missing; any other errno, such as a permission error,
            // becomes an IOException.
            if (error.errno != OsConstants.ENOENT) throw IOException("无法读取原准备声明身份", error)
            false
        }

        /** 按运行身份精确找到原准备子游戏记录；仅匹配父条目且声明含子游戏列表时返回 null。 */
        @Throws(IOException::class)
        fun exactRuntimeRecord(
            root: JSONObject,
            scope: String,
            build: String,
            entryID: String,
            gameID: String,
        ): JSONObject? {
            // A missing preparationVersion reads as -1 and is rejected, as is any version other
            // than 1.
            if (
                root.optInt("preparationVersion", -1) != 1 ||
                root.optString("scope") != scope ||
                root.optString("build") != build
            ) {
                throw IOException("原准备声明版本或账户已变化")
            }
            // A missing "children" key is allowed, but one that holds a non-array value is
            // rejected.
            if (root.has("children") && root.optJSONArray("children") == null) {
                throw IOException("原准备子游戏声明无效")
            }
            val records = RommCatalogStore.runtimeRecords(root)
            // The identities keep the order of records, so the index found by indexOf selects the
            // matching record.
            val identities = records.map { record ->
                RommIdentity.runtimeID(scope, entryID, record.optString("packageGameID"))
            }
            if (identities.distinct().size != identities.size || records.any {
                    it.optString("scope") != scope || it.optString("build") != build
                }) {
                throw IOException("原准备子游戏身份重复或属于另一账户")
            }
            val match = identities.indexOf(gameID)
            return when {
                match >= 0 -> records[match]
                // If gameID equals the parent's entry ID and the declaration lists children, null
                // tells the caller that a child must be chosen.
                gameID == RommIdentity.entryID(scope, entryID) && root.has("children") -> null
                else -> throw IOException("原子游戏已经移除")
            }
        }

        /** 必须先证明启动游戏仍是原声明条目，再读取该条目的依赖子集。 */
        @Throws(IOException::class, JSONException::class)
        fun load(
            context: Context,
            source: ServerConfig,
            entry: RommEntry,
            game: Game,
        ): RommPreparedSelection {
            ServerConfig.requireCurrentRomm(context, source)
            RommCatalogStore.requireVisible(context, source, entry.id)
            // A game not marked prepared, or one prepared under another scope, cannot reuse this
            // declaration.
            if (!game.rommPrepared || game.rommScope != source.rommScope()) {
                throw IOException("原准备记录已失效，请重新明确选择输入")
            }
            val file = RommCatalogStore.preparedFile(context, source, entry.id)
            if (!PrivateMediaFile.regular(file)) {
                throw IOException("原准备记录已丢失，请重新明确选择输入；不会扩大下载范围")
            }
            val preparedText = RommCatalogDisk.bounded(file, 2 * 1024 * 1024)
            val root = JSONObject(preparedText)
            val preparation = parse(
                root,
                source.rommScope(),
                "1.5:14",
                game.rommPackageGameID,
                game.localFile.orEmpty(),
                game.canonicalContentSHA256,
            )
            val localFile = game.localFile.orEmpty()
            // orEmpty turns a null path into "", which fails the blank check.
            if (
                localFile.isBlank() || !RommCatalogStore.privateFile(context, File(localFile))
            ) {
                throw IOException("原运行内容路径不属于本机私有缓存")
            }
            val dependencies = preparation.parents + preparation.donors + preparation.materials
            // A parent, donor or material list that names the current entry would make the game
            // depend on itself.
            if (entry.id in dependencies) throw IOException("原准备依赖不能包含当前游戏")
            return preparation
        }

        /** 原声明版本、账户、唯一子游戏身份与摘要全部相同，才是可复现依赖来源。 */
        @Throws(IOException::class, JSONException::class)
        fun parse(
            root: JSONObject,
            scope: String,
            build: String,
            childID: String,
            path: String,
            sha256: String,
        ): RommPreparedSelection {
            if (
                root.optInt("preparationVersion", -1) != 1 ||
                root.optString("scope") != scope ||
                root.optString("build") != build
            ) {
                throw IOException("原准备记录版本或账户已变化，请重新明确选择输入")
            }
            // optString returns "" when the key is missing, so an empty childID matches every
            // record that lacks packageGameID.
            val children = RommCatalogStore.runtimeRecords(root)
                .filter { it.optString("packageGameID") == childID }
            // Zero matches or two or more matches both fail.
            if (children.size != 1) throw IOException("原准备子游戏身份已变化")
            val child = children.single()
            // The string comparisons are case-sensitive, so a digest given in uppercase does not
            // match one stored in lowercase.
            if (
                child.optString("scope") != scope ||
                child.optString("build") != build ||
                !Regex("""[a-fA-F0-9]{64}""").matches(sha256) ||
                child.optString("sha256") != sha256 ||
                child.optString("path") != path
            ) {
                throw IOException("原准备内容已被替换，请重新选择输入")
            }
            val files = child.getJSONArray("sourceFiles")
            // A list of 0 or 257 entries is rejected; 1 through 256 pass.
            if (files.length() !in 1..256) throw IOException("原准备文件选择为空或超预算")
            val fileIDs = (0 until files.length()).map {
                RommIdentity.id(files.getJSONObject(it).get("fileID"))
            }
            // An ID that converts to "" or repeats another fails the whole selection.
            if (fileIDs.any(String::isEmpty) || fileIDs.distinct().size != fileIDs.size) {
                throw IOException("原准备文件身份重复或无效")
            }
            RommParentChd.dependencyIDs(child)
            return RommPreparedSelection(
                fileIDs = fileIDs,
                parents = romIDs(RommParentChd.parentRecords(child)),
                donors = romIDs(child.optJSONArray("arcadeDonors") ?: JSONArray()),
                materials = romIDs(RommCps3Dependencies.records(child)),
                volumes = RommVolumeSelection.recordIDs(child),
                driver = child.optString("driver"),
            )
        }

        /** 提取每条记录的 romID。 */
        @Throws(IOException::class, JSONException::class)
        private fun romIDs(array: JSONArray): List<String> = (0 until array.length()).map {
            // An element that is not an object, or an object without romID, throws JSONException.
            RommIdentity.id(array.getJSONObject(it).get("romID"))
        }
    }
}
