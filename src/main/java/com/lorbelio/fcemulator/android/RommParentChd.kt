/*
 * Tracks and checks parent CHD dependencies for RomM entries. Selections are stored as JSON arrays
 * of IDs in private shared preferences. choose either appends one visible parent or clears the
 * list, and selected reads the list back through ids. ids allows at most eight distinct, non-empty
 * IDs. members expands the parents into their game CHD files, record builds each entry's JSON
 * record, and parentRecords and dependencyIDs check stored records so that parent CHDs, arcade
 * donors and CPS3 materials never mix.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.IOException

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object RommParentChd {
    data class Member(val entry: RommEntry, val member: RommFilePlan.Member)

    /**
     * The key joins the scoped entry ID with contentHint, so a changed hint reads back as a fresh,
     * empty selection.
     */
    private fun key(source: ServerConfig, entry: RommEntry) = "${RommIdentity.entryID(source.rommScope(), entry.id)}:${entry.contentHint}"
    private fun prefs(context: Context) = context.getSharedPreferences("fc-romm-parent-chd-selections", Context.MODE_PRIVATE)
    /**
     * A missing key falls back to "[]" and gives an empty list, while malformed stored JSON throws
     * JSONException.
     */
    fun selected(context: Context, source: ServerConfig, entry: RommEntry) = ids(JSONArray(prefs(context).getString(key(source, entry), "[]")!!))

    @Throws(IOException::class, JSONException::class)
    fun ids(value: JSONArray): List<String> {
        if (value.length() > 8) throw IOException("父CHD对象最多8项")
        val result = List(value.length()) { RommIdentity.id(value.get(it)) }
        if (!(result.all(String::isNotEmpty) && result.distinct().size == result.size)) throw IOException("父CHD对象身份重复或无效")
        return result
    }

    fun members(child: RommEntry, parents: List<RommEntry>): List<Member> {
        if (!(parents.size <= 8 && parents.map(RommEntry::id).distinct().size == parents.size &&
            parents.none { it.id == child.id })) throw IOException("父CHD对象必须是最多8份不同的明确对象，不能包含当前游戏")
        // A file counts as a game file when its category is blank, the literal string "null" or
        // "game" in any case. Each parent must yield at least one such file, and every one of them
        // must have the chd extension.
        return parents.flatMap { parent -> RommFilePlan(parent).members.filter { it.file.category.isBlank() || it.file.category == "null" || it.file.category.equals("game", true) }.also {
            if (!(it.isNotEmpty() && it.all { member -> RommFilePlan.extension(member.name) == "chd" })) throw IOException("父盘对象必须仅包含明确CHD游戏文件")
        }.map { member -> Member(parent, member) } }.also { if (it.size > 32) throw IOException("父CHD候选文件超过32项") }
    }

    fun choose(context: Context, source: ServerConfig, child: RommEntry, parentID: String?) {
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, child.id)
        val next = parentID?.let { id -> RommIdentity.id(id).also {
            if (!(it.isNotEmpty() && it != child.id)) throw IOException("不能将当前游戏作为父盘对象")
            RommCatalogStore.requireVisible(context, source, it)
        } }?.let { (selected(context, source, child) + it).distinct().also { value -> if (value.size > 8) throw IOException("父CHD对象最多8项，请先清除不需要的选择") } } ?: emptyList()
        // commit writes synchronously and reports failure, which is then raised as IOException.
        if (!prefs(context).edit().putString(key(source, child), JSONArray(next).toString()).commit()) throw IOException("无法保存明确父CHD选择")
    }

    @Throws(IOException::class, JSONException::class)
    fun record(entry: RommEntry, files: JSONArray): JSONObject = JSONObject().put("romID", entry.id).put("contentRevision", entry.contentRevision)
        .put("contentIdentity", RommContentIdentity.of(entry)).put("contentReusable", RommContentIdentity.canReuse(entry))
        .put("metadataRevision", entry.revision).put("contentHint", entry.contentHint)
        .put("sourceFiles", files)

    // 明细中的身份必须与声明的父CHD身份列表逐项一致。
    @Throws(IOException::class, JSONException::class)
    fun parentRecords(record: JSONObject): JSONArray {
        val array = record.optJSONArray("parentCHDs") ?: JSONArray()
        val parentIDs = List(array.length()) { RommIdentity.id(array.getJSONObject(it).get("romID")) }
        // Without parentCHDROMIDs, the detail IDs are compared with themselves, so only the count
        // and duplicates are checked.
        val declared = if (record.has("parentCHDROMIDs")) ids(record.getJSONArray("parentCHDROMIDs")) else parentIDs
        if (parentIDs.size > 8 || parentIDs.distinct().size != parentIDs.size || parentIDs != declared) throw IOException("父CHD依赖身份与明细不一致")
        return array
    }

    // 外部依赖共用8项预算，主记录只接受一种依赖机制。
    @Throws(IOException::class, JSONException::class)
    fun dependencyIDs(record: JSONObject): List<String> {
        val donors = record.optJSONArray("arcadeDonors") ?: JSONArray(); val parents = parentRecords(record); val cps3 = RommCps3Dependencies.records(record)
        // At most one of the three dependency arrays may be non-empty.
        if (listOf(donors, parents, cps3).count { it.length() > 0 } > 1) throw IOException("依赖材料角色不能混合")
        fun values(array: JSONArray) = List(array.length()) { RommIdentity.id(array.getJSONObject(it).get("romID")) }
        return (values(donors) + values(parents) + values(cps3)).also { ids ->
            if (!(ids.size <= 8 && ids.distinct().size == ids.size)) throw IOException("依赖材料条目重复或超过8项")
            if (!(RommVolumeSelection.recordIDs(record).isEmpty() || ids.isEmpty())) throw IOException("分卷组不能借用父CHD、CPS3材料或街机补件")
        }
    }
}
