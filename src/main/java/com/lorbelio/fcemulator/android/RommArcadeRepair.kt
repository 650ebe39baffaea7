/*
 * Builds a playable arcade archive for a RomM entry by matching the downloaded archive's members
 * against a bundled catalogue of chip groups, optionally taking missing chips from other entries
 * the user picked as donors. prepare ranks catalogue records, resolves ambiguity from the stored
 * driver or the native listing, or throws for the user to choose, then fetches donors until every
 * group is covered. It returns the input unchanged when only one archive was opened, or otherwise
 * a new stored zip of the selected chips. Driver and donor choices persist in private shared
 * preferences, written by chooseDriver, chooseDonor and clearDonors and read by prepare.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object RommArcadeRepair {
    /**
     * Parsed catalogue, filled on first use and kept for the life of the process; access goes
     * through catalogue under the object's lock.
     */
    private var cachedCatalogue: List<ArcadeRepairPlan.Record>? = null

    /**
     * Device and inode from stat, so two paths to the same physical file give the same owner
     * string.
     */
    private fun physicalIdentity(file: File): String =
        Os.stat(file.absolutePath).let { ArcadePhysicalSource.owner(it.st_dev, it.st_ino) }

    private fun catalogue(context: Context): List<ArcadeRepairPlan.Record> = synchronized(this) {
        cachedCatalogue ?: context.assets.open("metadata/arcade-split-catalogue.json")
            .bufferedReader().use { ArcadeRepairPlan.catalogue(it.readText()) }.also { cachedCatalogue = it }
    }

    fun prepare(
        context: Context,
        source: ServerConfig,
        entry: RommEntry,
        input: File,
        originalName: String,
        directory: File,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?,
        allowDonors: Boolean = true,
        originalSelection: RommPreparedSelection? = null,
    ): Prepared? {
        val cores = catalogue(context)
        val key = key(source, entry)
        // A selection passed in overrides the saved preference; an absent preference becomes "".
        val storedDriver = originalSelection?.driver ?: prefs(context).getString("$key:driver", "").orEmpty()
        // Called before each costly step and handed to the archive readers; it throws on
        // cancellation or when the source is no longer the current RomM server.
        fun checkpoint() {
            RommApiClient.checkCancelled()
            if (control?.isCancelled == true) {
                throw IOException("街机准备已取消")
            }
            ServerConfig.requireCurrentRomm(context, source)
        }
        // opened keeps archives in opening order for the closing in finally; donors keeps
        // downloaded temporaries for deletion.
        val opened = mutableListOf<Archive>()
        val donors = mutableListOf<File>()
        try {
            // Registering each archive as it opens means finally still closes it if a later step
            // throws.
            fun archive(file: File): Archive = Archive(file, ::checkpoint).also(opened::add)
            checkpoint()
            val primary = archive(input)
            val listing = primary.listing(originalName.substringBeforeLast('.'), storedDriver)
            // Records whose chip groups can be fully assigned from the primary archive alone.
            val exact = cores.filter { record ->
                record.groups.isNotEmpty() &&
                    ArcadeRepairPlan.assignment(record.groups, primary.entries, primary.owner) != null
            }
            // Ranking falls through three tiers: full assignment, then the plan's candidates, then
            // overlap on non-key chips.
            val ranked = exact.ifEmpty {
                ArcadeRepairPlan.candidates(cores, primary.entries).map { it.record }
            }.ifEmpty {
                // Fall back to cores that share at least one non-key chip with the archive.
                val coreMatches = cores.filter { record ->
                    record.groups.any { group -> group.any { chip ->
                        !chip.key && primary.entries.any { chip.matches(it) }
                    } }
                }
                // A saved driver that names exactly one overlapping core is used without asking.
                val selectedDriver = coreMatches.singleOrNull { it.driver == storedDriver }
                if (selectedDriver != null) {
                    listOf(selectedDriver)
                } else {
                    // Narrows the prompt to the core named by listing[1]; when none match, all
                    // overlapping cores are offered.
                    val listed = coreMatches.filter { it.driver == listing.getOrNull(1) }
                    val choices = listed.ifEmpty { coreMatches }
                    if (choices.isNotEmpty()) throw RommArcadeDriverChoice(entry, choices)
                    // With no overlap, a four-item listing reports its driver and the counts
                    // listing[2] of listing[3].
                    if (listing.size == 4 && listing[1].isNotEmpty()) {
                        throw IOException("核心诊断 ${listing[1]}：必需芯片匹配 ${listing[2]}/${listing[3]}；缺少内容证明，不能按文件名自动补件")
                    }
                    // null tells the caller no arcade handling applies.
                    return null
                }
            }
            // Resolution order: a single record, then the saved driver, then listing[0], otherwise
            // the user chooses among all ranked records; for example, ranked drivers a and b with
            // saved driver b gives b.
            val record = ranked.singleOrNull()
                ?: ranked.singleOrNull { it.driver == storedDriver }
                ?: ranked.singleOrNull { it.driver == listing.getOrNull(0) }
                ?: throw RommArcadeDriverChoice(entry, ranked)
            // Donor ids come from the passed selection when there is one, else from preferences
            // with "[]" as the default.
            val donorsJson = if (originalSelection != null) JSONArray(originalSelection.donors)
            else JSONArray(prefs(context).getString("$key:donors", "[]"))
            if (!allowDonors && donorsJson.length() > 0) {
                throw IOException("分卷组不能同时下载街机补件；请分别选择")
            }
            // At most 8 donors are accepted.
            if (donorsJson.length() > 8) throw IOException("请只选择实际需要的补件对象，最多8项")
            val metadata = RommCatalogStore.api(context, source)
            val referenceJson = JSONArray()
            val referenced = mutableListOf<RommEntry>()
            // Coverage is checked before each download, so donors left over once all groups are
            // satisfied are never fetched.
            for (index in 0 until donorsJson.length()) {
                checkpoint()
                val allEntries = opened.flatMap { archive -> archive.entries }
                // Stop fetching donors once the opened archives already cover every chip group.
                if (ArcadeRepairPlan.assignment(record.groups, allEntries, primary.owner) != null) break
                val donorId = RommIdentity.id(donorsJson.get(index))
                // An entry cannot donate to itself.
                if (donorId == entry.id) throw IOException("不能将游戏自己作为补件对象")
                RommCatalogStore.requireVisible(context, source, donorId)
                val donor = metadata.details(donorId)
                val donorDirectory = File(directory, "donor-$donorId").apply { mkdirs() }
                // Each donor downloads into its own subdirectory; its temporary is recorded before
                // validation so finally removes it even when rejected.
                val prepared = RommSourceMaterializer.prepare(
                    context, source, donor, donorDirectory, progress, control,
                )
                donors += prepared.temporary
                val extension = prepared.name.substringAfterLast('.').lowercase(Locale.ROOT)
                // Only non-optical zip or 7z downloads count as arcade donors.
                if (prepared.optical || extension !in setOf("zip", "7z")) {
                    throw IOException("选择的补件对象不是街机归档")
                }
                // Records donor identity and revisions; this array is returned as Prepared.donors.
                referenceJson.put(
                    JSONObject().put("romID", donor.id)
                        .put("contentRevision", donor.contentRevision)
                        .put("contentIdentity", RommContentIdentity.of(donor))
                        .put("contentReusable", RommContentIdentity.canReuse(donor))
                        .put("metadataRevision", donor.revision)
                        .put("contentHint", donor.contentHint)
                        .put("sourceFiles", prepared.sourceFiles),
                )
                referenced += donor
                // A physical file that is already open is not opened a second time.
                if (opened.none { it.owner == physicalIdentity(prepared.source) }) archive(prepared.source)
                val total = opened.sumOf { it.entries.sumOf(ArcadeRepairPlan.Entry::bytes) }
                // Expanded bytes across all opened archives may not exceed 512 MiB (536,870,912
                // bytes).
                if (total > 512L * 1024L * 1024L) throw IOException("所选街机源件展开合计超过512 MiB预算")
            }
            val selected = try {
                ArcadeRepairPlan.select(record, primary.owner, opened.flatMap(Archive::entries))
            } catch (failure: IOException) {
                // A selection failure becomes RommArcadeDonorRequired carrying the driver, so the
                // caller can ask for donors.
                throw RommArcadeDonorRequired(entry, record.driver, failure.message ?: "缺少街机芯片")
            }
            // One opened archive means no donor contributed, so no composite is built.
            if (opened.size == 1) {
                // Without donors the original archive is used unchanged.
                return Prepared(
                    input,
                    record.system,
                    if (record.system == "neoGeo") "" else record.driver,
                    record.runtime,
                )
            }
            // Lets each selected entry be extracted from the archive that owns it.
            val byArchive = opened.associateBy { it.owner }
            val chips = selected.map { item ->
                checkpoint()
                val archive = byArchive.getValue(item.entry.owner)
                // The member takes the catalogue chip's name, not the source member's name, and
                // keeps the entry's CRC.
                CanonicalStoredZip.Member(item.chip.name, archive.extract(item.entry.index, directory, ::checkpoint), item.entry.crc)
            }
            // A random name keeps each composite distinct within the shared directory.
            val composite = File(directory, "${UUID.randomUUID()}.zip")
            CanonicalStoredZip.write(chips, composite, checkpoint = ::checkpoint)
            checkpoint()
            // Each donor is fetched again after writing; a changed contentRevision aborts because
            // the composite may mix versions.
            referenced.forEach { reference ->
                val latest = metadata.details(reference.id)
                if (latest.contentRevision != reference.contentRevision) throw IOException("补件对象在组装期间发生变化")
            }
            return Prepared(
                composite, record.system,
                if (record.system == "neoGeo") "" else record.driver,
                record.runtime,
                referenceJson,
            )
        } finally {
            // Archives close in reverse opening order, then donor temporaries are deleted, on
            // success and failure alike.
            opened.asReversed().forEach(Archive::close)
            donors.forEach { it.deleteRecursively() }
        }
    }

    fun chooseDriver(context: Context, source: ServerConfig, entry: RommEntry, driver: String) {
        ServerConfig.requireCurrentRomm(context, source)
        // commit writes synchronously; a false result is raised as IOException.
        if (!prefs(context).edit().putString("${key(source, entry)}:driver", driver).commit()) throw IOException("无法保存当前游戏的driver选择")
    }

    fun clearDonors(context: Context, source: ServerConfig, entry: RommEntry) {
        ServerConfig.requireCurrentRomm(context, source)
        if (!prefs(context).edit().remove("${key(source, entry)}:donors").commit()) throw IOException("无法清除本次补件选择")
    }

    fun chooseDonor(
        context: Context,
        source: ServerConfig,
        entry: RommEntry,
        driver: String,
        romID: String,
        reset: Boolean,
    ) {
        ServerConfig.requireCurrentRomm(context, source)
        val key = key(source, entry)
        // With reset the list starts empty; otherwise new ids merge into the saved ones.
        val existing = if (reset) JSONArray() else JSONArray(prefs(context).getString("$key:donors", "[]"))
        // Ids go through RommIdentity.id into a set, so adding a donor twice keeps one copy.
        val values = (0 until existing.length()).map { RommIdentity.id(existing.get(it)) }.toMutableSet()
        values += RommIdentity.id(romID)
        // Driver and donor list are saved in one commit.
        if (!prefs(context).edit().putString("$key:driver", driver)
                .putString("$key:donors", JSONArray(values.toList()).toString()).commit()
        ) throw IOException("无法保存补件对象选择")
    }

    /**
     * Reads the member table once at construction: a file whose first byte is 0x50 goes to
     * OpticalZip, any other file, including an empty one, to SmallSevenZip.
     */
    private class Archive(file: File, checkpoint: () -> Unit) : AutoCloseable {
        val file = file
        val owner: String = physicalIdentity(file)
        private val zip = FileInputStream(file).use { raw -> raw.read() == 0x50 }
            .let { optical -> if (optical) OpticalZip.entries(file, checkpoint) else emptyList() }
        private val seven = if (zip.isEmpty()) SmallSevenZip.entries(file, checkpoint) else emptyList()
        /**
         * Zip entries use their list position as index; 7z entries keep the reader's own index.
         */
        val entries: List<ArcadeRepairPlan.Entry> = if (zip.isNotEmpty()) {
            zip.mapIndexed { index, item ->
                ArcadeRepairPlan.Entry(owner, index, item.name, item.bytes, item.crc)
            }
        } else {
            seven.map { item ->
                if (!item.hasCRC) throw IOException("街机7z成员必须声明CRC")
                ArcadeRepairPlan.Entry(owner, item.index, item.name, item.bytes, item.crc)
            }
        }.also { items ->
            if (items.sumOf { it.bytes } > 512L * 1024L * 1024L || items.any { it.bytes > 512L * 1024L * 1024L }) {
                throw IOException("街机芯片展开超过512 MiB预算")
            }
        }

        /**
         * index means list position for zip and the member's index field for 7z, matching how
         * entries were built.
         */
        fun extract(index: Int, directory: File, checkpoint: () -> Unit) = if (zip.isNotEmpty()) {
            OpticalZip.extract(file, zip[index], directory, checkpoint)
        } else {
            val member = seven.single { it.index == index }
            SmallSevenZip.extract(file, member, directory, checkpoint)
        }

        /**
         * Flattens entries into name, byte count and CRC triples for the native listing.
         */
        fun listing(stem: String, preferred: String): Array<String> =
            NativeArcadeRepair.listing(
                entries.flatMap { listOf(it.name, it.bytes.toString(), it.crc.toString()) }.toTypedArray(),
                stem,
                preferred,
            )

        override fun close() = Unit
    }

    /**
     * Key combines the RomM scope, entry id and content hint, so a changed hint starts with fresh
     * choices.
     */
    private fun key(source: ServerConfig, entry: RommEntry) =
        "${RommIdentity.entryID(source.rommScope(), entry.id)}:${entry.contentHint}"

    private fun prefs(context: Context) =
        context.getSharedPreferences("fc-romm-arcade-repair", Context.MODE_PRIVATE)

    /**
     * Result of prepare; donors is empty unless a composite was built.
     */
    data class Prepared(
        val file: File,
        val system: String,
        val driver: String,
        val runtime: JSONObject?,
        val donors: JSONArray = JSONArray(),
    )
}
