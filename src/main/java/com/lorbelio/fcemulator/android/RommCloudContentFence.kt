package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Checks that prepared RomM cloud content still matches the server.
 * Every cloud reference supplies a persisted `contentIdentity`; the current
 * RomM record is fetched and prepared content is reused only when that
 * identity still matches. Missing identity, permission loss/deletion or any
 * changed member requires a fresh prepare. Referenced files are additionally
 * bound to RomM fileIDs, each of which is refetched and compared.
 */
object RommCloudContentFence {
    private fun validateMember(
        checkpoint: () -> Unit,
        fetchDetails: (String) -> RommEntry,
        fetchFile: (String) -> RommFile,
        romID: String,
        record: JSONObject,
    ) {
        // A checkpoint runs before every network fetch so the caller can abort between requests.
        checkpoint()
        val current = try {
            fetchDetails(romID)
        } catch (error: RommHttpException) {
            // Revoked or deleted content maps to a source change that forces a fresh prepare. Any
            // other HTTP error propagates unchanged.
            if (error.status in setOf(401, 403, 404)) {
                throw RommCloudSourceChangedException("RomM游戏或依赖已撤权/移除，请重新同步后启动", error)
            }
            throw error
        }
        val expectedIdentity = record.optString("contentIdentity")
        // The fileID array below only names the subset in this reference, but
        // the whole-game identity must match the currently returned RomM fileset.
        // A reference without a persisted content identity is never reused; it
        // requires a fresh prepare that stores contentIdentity.
        if (current.id != romID || current.missing || !current.filesProvided
            || !RommContentIdentity.canReuse(current)
            || expectedIdentity.isEmpty() || expectedIdentity != RommContentIdentity.of(current)
        ) {
            throw RommCloudSourceChangedException(
                "RomM游戏或依赖的字节版本已变化或不可证明，请重新准备内容后再同步存档"
            )
        }
        val identities = record.optJSONArray("sourceFiles")
            ?: throw RommCloudSourceChangedException("已准备内容缺少具体fileID证明，请重新准备")
        // An empty list proves nothing, and more than 4096 entries exceeds the budget.
        if (identities.length() !in 1..4096) {
            throw RommCloudSourceChangedException("已准备内容具体fileID数量无效，请重新准备")
        }
        val ids = (0 until identities.length()).map {
            RommIdentity.id(identities.getJSONObject(it).get("fileID"))
        }
        // Duplicate fileIDs, or ones absent from the current fileset, mean the membership has
        // changed.
        if (ids.toSet().size != ids.size || !ids.all { id -> current.files.any { it.id == id } }) {
            throw RommCloudSourceChangedException("RomM具体文件成员已变化，请重新准备")
        }
        // Each file is refetched on its own and compared with the copy in the details, catching a
        // change between the two requests.
        current.files.filter { it.id in ids }.forEach { expected ->
            checkpoint()
            val actual = try {
                fetchFile(expected.id)
            } catch (error: RommHttpException) {
                if (error.status in setOf(401, 403, 404)) {
                    throw RommCloudSourceChangedException("RomM具体文件已撤权或移除", error)
                }
                throw error
            }
            if (actual != expected) {
                throw RommCloudSourceChangedException("RomM具体fileID资料在云同步期间变化")
            }
        }
    }

    fun validate(
        romID: String,
        record: JSONObject,
        details: (String) -> RommEntry,
        file: (String) -> RommFile,
        checkpoint: () -> Unit,
    ) {
        validateMember(checkpoint, details, file, romID, record)
        // The main game is seeded first, so no dependency can repeat it or another dependency,
        // even under a different key.
        val seen = hashSetOf(romID)
        listOf("arcadeDonors", "parentCHDs", "cps3Materials").forEach { key ->
            val members = record.optJSONArray(key) ?: JSONArray()
            // At most 8 per key allows at most 25 validated members, including the main game.
            if (members.length() > 8) throw IOException("已准备内容依赖数量超过预算")
            repeat(members.length()) { index ->
                val member = members.getJSONObject(index)
                val memberId = member.getString("romID")
                if (!seen.add(memberId)) throw IOException("已准备内容依赖角色重复")
                validateMember(checkpoint, details, file, memberId, member)
            }
        }
        // A final checkpoint after the last fetch lets the caller abort before acting on the
        // result.
        checkpoint()
    }
}
