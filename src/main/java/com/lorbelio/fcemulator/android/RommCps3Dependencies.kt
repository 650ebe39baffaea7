/*
 * Checks, saves and unpacks the extra material entries picked to go with a CPS3 entry from a RomM
 * source. A selection is stored as a JSON array of ids in a private SharedPreferences file. Its
 * key is the entry's scoped id plus its contentHint, so the selection is no longer found once that
 * hint changes. choose checks the source and visibility, then commits the list; selected reads it
 * back through the same ids rules. members turns the materials into file-plan members within entry
 * and file caps. expand flattens 7z and zip archives into one name-to-file map and calls
 * checkpoint before each file it adds.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal object RommCps3Dependencies {
    /**
     * Pairs each planned file with the material entry it came from.
     */
    data class Member(val entry: RommEntry, val member: RommFilePlan.Member)

    private const val STORE = "fc-romm-cps3-material-selections"
    /**
     * MAX caps how many material entries a list may hold; TOTAL caps concrete files, counting the
     * child's files in members and every extracted file in expand.
     */
    private const val MAX = 8
    private const val TOTAL = 32

    private fun key(source: ServerConfig, entry: RommEntry) =
        "${RommIdentity.entryID(source.rommScope(), entry.id)}:${entry.contentHint}"

    private fun prefs(context: Context) =
        context.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Keeps the input order, maps each element through RommIdentity.id, and rejects more than MAX
     * items, any empty id or any duplicate; for example, ["a","a"] fails.
     */
    fun ids(array: JSONArray): List<String> {
        if (array.length() > MAX) throw IOException("CPS3安装材料最多8个条目")
        val result = List(array.length()) { RommIdentity.id(array.get(it)) }
        if (result.any(String::isEmpty) || result.distinct().size != result.size) throw IOException("")
        return result
    }

    fun selected(context: Context, source: ServerConfig, entry: RommEntry): List<String> =
        ids(JSONArray(prefs(context).getString(key(source, entry), "[]")))

    fun choose(context: Context, source: ServerConfig, child: RommEntry, selected: List<String>) {
        ServerConfig.requireCurrentRomm(context, source)
        RommCatalogStore.requireVisible(context, source, child.id)
        // Passing the incoming list through JSONArray applies the same rules to it as to stored
        // lists.
        val clean = ids(JSONArray(selected))
        if (clean.contains(child.id)) throw IOException("不能将当前条目重复选作材料")
        clean.forEach { RommCatalogStore.requireVisible(context, source, it) }
        // commit is synchronous and its result is checked, so a failed write becomes an
        // IOException instead of being silently lost.
        if (!prefs(context).edit()
                .putString(key(source, child), JSONArray(clean).toString())
                .commit()
        ) throw IOException("无法保存本次明确材料选择")
    }

    fun members(child: RommEntry, materials: List<RommEntry>): List<Member> {
        // Returns early, before the child's file plan is built.
        if (materials.isEmpty()) return emptyList()
        if (materials.size > MAX || materials.map(RommEntry::id).distinct().size != materials.size ||
            materials.any { it.id == child.id || it.missing }
        ) throw IOException("CPS3材料必须为当前账户最多8个不同的可读条目")
        val selected = materials.flatMap { entry ->
            RommFilePlan(entry).members.map { Member(entry, it) }
        }
        // For example, a child with 4 files plus materials with 29 files gives 33 > 32, so it
        // throws.
        if (RommFilePlan(child).members.size + selected.size > TOTAL) {
            throw IOException("主条目与安装材料合计超过32个具体文件")
        }
        return selected
    }

    fun readable(entry: RommEntry): Boolean {
        if (entry.missing || entry.fileName.lowercase(Locale.ROOT).endsWith("")) return false
        // With no file list, the entry counts as one file: fs_name with fs_size_bytes, or -1 when
        // that field is absent.
        val files = if (entry.files.isEmpty()) listOf(entry.fileName to entry.json.optLong("fs_size_bytes", -1)) else
            entry.files.map { it.name to it.bytes }
        val allowed = setOf("", "", "", "", "", "", "", "", "", "", "", "")
        return files.isNotEmpty() && files.size <= TOTAL && files.all { (name, size) ->
            !name.lowercase(Locale.ROOT).endsWith("") && size != 0L && size <= 4_294_967_296L &&
                (RommFilePlan.extension(name) in allowed || size == 0x80000L || size == 8L)
        }
    }

    fun records(record: JSONObject): JSONArray {
        val selected = record.optJSONArray("cps3Materials") ?: JSONArray()
        // Each element must be an object with a romID; the whole array is returned unchanged once
        // the ids pass the checks.
        val ids = List(selected.length()) { RommIdentity.id(selected.getJSONObject(it).get("romID")) }
        val compact = if (record.has("")) ids(record.getJSONArray("")) else ids
        if (ids.size > MAX || ids.distinct().size != ids.size || ids != compact) {
            throw IOException("CPS3材料依赖角色与明细不一致")
        }
        return selected
    }

    fun expand(
        files: Map<String, File>,
        directory: File,
        backend: BoundedArchive.Backend? = null,
        checkpoint: () -> Unit
    ): Map<String, File> {
        if (files.size > TOTAL) throw IOException("CPS3原始材料超过32个文件")
        val result = mutableMapOf<String, File>()
        // Running byte count across every file added from all inputs.
        var total = 0L
        fun add(name: String, file: File) {
            checkpoint()
            // Writing the limit as 4_294_967_296L - total keeps total + length from overflowing;
            // names count as duplicates when their RommFilePlan.key values match, and files are
            // stored under safeName.
            if (result.size >= TOTAL || file.length() !in 0L..0x4000_0000L ||
                file.length() > 4_294_967_296L - total ||
                result.keys.any { RommFilePlan.key(it) == RommFilePlan.key(name) }
            ) throw IOException("")
            total += file.length()
            result[RommFilePlan.safeName(name)] = file
        }
        files.entries.forEachIndexed { index, (name, file) ->
            when (RommFilePlan.extension(name)) {
                "7z" -> {
                    // A null backend calls the overload without a backend argument.
                    val entries = if (backend == null) {
                        BoundedArchive.entries(file, checkpoint)
                    } else {
                        BoundedArchive.entries(file, checkpoint, backend)
                    }
                    // Rejects an archive before extraction when it would overflow the remaining
                    // slots; with 30 files already added, a 3-entry archive fails because 3 > 2.
                    if (entries.size > TOTAL - result.size) throw IOException("CPS3归档材料超过32件")
                    val extracted = if (backend == null) {
                        BoundedArchive.extractSelected(
                            file,
                            entries,
                            directory,
                            checkpoint
                        )
                    } else {
                        BoundedArchive.extractSelected(
                            file,
                            entries,
                            directory,
                            checkpoint,
                            backend
                        )
                    }
                    // Gives each archive a folder named after its input index so archives do not
                    // collide; "a.zip" at index 0 gives "/archive-0", and trimStart makes that
                    // "archive-0".
                    val prefix = "${name.substringBeforeLast('/', "")}/archive-$index"
                    extracted.forEach { (entryName, child) ->
                        add("${prefix.trimStart('/')}/$entryName", child)
                    }
                }
                "zip" -> {
                    val entries = OpticalZip.entries(file, checkpoint)
                    // Checks the entry count and each entry's declared size before extracting
                    // anything.
                    if (entries.size > TOTAL - result.size || entries.any {
                            it.bytes > 0x4000_0000L
                        }
                    ) throw IOException("")
                    val prefix = "${name.substringBeforeLast('/', "")}/archive-$index"
                    entries.forEach { entry ->
                        add(
                            "${prefix.trimStart('/')}/${entry.name}",
                            OpticalZip.extract(file, entry, directory, checkpoint)
                        )
                    }
                }
                else -> add(name, file)
            }
        }
        return result
    }
}
