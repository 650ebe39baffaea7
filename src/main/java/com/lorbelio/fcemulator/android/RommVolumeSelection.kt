/*
 * Validates, saves and reloads an explicit, ordered choice of volume files for one catalog entry.
 * Every incoming ID array first passes through ids, which accepts either an empty list or 2 to 64
 * distinct non-empty IDs. members then checks those IDs against the entry's file plan. choose
 * writes a versioned JSON record to private preferences, keyed by server scope and entry. selected
 * reads the record back and revalidates it, and recordIDs checks that a preparation record's
 * source files follow the chosen order.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

internal object RommVolumeSelection {
    const val MAXIMUM = 64

    /**
     * Offered only for present entries that either list several files or are flagged by the server
     * as having multiple files.
     */
    fun canOffer(entry: RommEntry) = !entry.missing &&
        (entry.files.size > 1 || entry.json.optBoolean("has_multiple_files", false))

    fun ids(array: JSONArray): List<String> {
        // A length is never negative, so this rejects only arrays longer than 64.
        if (array.length() !in 0..MAXIMUM) throw IOException("分卷最多${MAXIMUM}个文件")
        val values = List(array.length()) { RommIdentity.id(array.get(it)) }
        // An empty array passes and yields an empty list, but a single ID is rejected.
        if (values.any(String::isEmpty) || values.distinct().size != values.size || values.size == 1) {
            throw IOException("请明确选择2至${MAXIMUM}个不同的分卷文件")
        }
        return values
    }

    fun members(entry: RommEntry, orderedFileIDs: List<String>): List<RommFilePlan.Member> {
        if (entry.missing || orderedFileIDs.size !in 2..MAXIMUM ||
            orderedFileIDs.distinct().size != orderedFileIDs.size
        ) throw IOException("分卷选择缺失或重复")
        val plan = RommFilePlan(entry).members.associateBy { it.file.id }
        val selected = orderedFileIDs.map { plan[it] ?: throw IOException("所选分卷不在当前条目的完整文件列表中") }
        // Names without '/' give an empty directory, and NFC makes differently composed paths
        // compare equal.
        val directory = Normalizer.normalize(selected.first().name.substringBeforeLast('/', ""), Normalizer.Form.NFC)
        var total = 0L
        selected.forEach {
            // The allowed size shrinks as total grows. With 3 GiB already counted, the next file
            // must be 1 byte to 1 GiB, and zero-byte files always fail.
            if (it.file.romID != entry.id || it.file.bytes !in 1..(4L * 1024 * 1024 * 1024 - total) ||
                Normalizer.normalize(it.name.substringBeforeLast('/', ""), Normalizer.Form.NFC) != directory
            ) throw IOException("分卷必须属于同一条目同一目录，合计不超过4GiB")
            total += it.file.bytes
        }
        return selected
    }

    fun hasSelectionRecord(context: Context, source: ServerConfig, entry: RommEntry) =
        prefs(context).contains(key(source, entry))

    fun selected(context: Context, source: ServerConfig, entry: RommEntry): List<String> {
        val raw = prefs(context).getString(key(source, entry), null) ?: return emptyList()
        if (raw.toByteArray().size > 16 * 1024) throw IOException("分卷选择记录超过预算")
        val record = JSONObject(raw)
        if (record.optInt("schemaVersion", -1) != 1 ||
            RommIdentity.id(record.get("romID")) != entry.id
        ) throw IOException("分卷选择记录版本或身份无效")
        val ordered = ids(record.getJSONArray("orderedVolumeFileIDs"))
        // Membership is checked only when the entry's file list was actually provided.
        if (ordered.isNotEmpty() && entry.filesProvided) members(entry, ordered)
        return ordered
    }

    fun choose(context: Context, source: ServerConfig, entry: RommEntry, orderedFileIDs: List<String>) {
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, entry.id)
        val ordered = ids(JSONArray(orderedFileIDs))
        // An empty selection skips the membership check and is still saved as a record.
        if (ordered.isNotEmpty()) members(entry, ordered)
        val record = JSONObject().put("schemaVersion", 1).put("romID", entry.id)
            .put("orderedVolumeFileIDs", JSONArray(ordered))
        if (!prefs(context).edit().putString(key(source, entry), record.toString()).commit()) {
            throw IOException("无法保存明确分卷选择")
        }
    }

    fun recordIDs(record: JSONObject): List<String> {
        val ordered = record.optJSONArray("orderedVolumeFileIDs") ?: return emptyList()
        val ids = ids(ordered)
        if (ids.isEmpty()) return ids
        val sources = record.optJSONArray("sourceFiles") ?: throw IOException("分卷准备记录缺少明确原件")
        val ordinary = List(sources.length()) { RommIdentity.id(sources.getJSONObject(it).get("fileID")) }
        // List equality requires the same IDs in the same order and count.
        if (ordinary != ids) throw IOException("分卷读取顺序与原件记录不一致")
        return ids
    }

    private fun key(source: ServerConfig, entry: RommEntry) =
        RommIdentity.entryID(source.rommScope(), entry.id)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("fc-romm-explicit-volume-selections", Context.MODE_PRIVATE)
}
