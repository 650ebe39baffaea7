/*
 * Downloads the concrete files behind a RomM game entry, plus any chosen parent CHD and CPS3
 * material entries, and turns them into one prepared source file with metadata for the emulator.
 * prepare looks up the API client and the remembered file choice, then hands off to
 * prepareWithAPI. prepareWithAPI plans which members to fetch and downloads each one against a
 * shared 4 GiB budget, with a gate that re-checks cancellation and visibility throughout. It then
 * re-verifies the remote revisions and classifies the result as a passthrough file, an extracted
 * cartridge, a normalized disc, a CPS3 material set or a repacked stored zip. select writes the
 * per-entry file choice that prepare reads back under the same shared-preferences key.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32

/**
 * Holds no state of its own. Everything lives in the call arguments, the "fc-romm-file-selections"
 * preferences and the files written under the caller's directory.
 */
internal object RommSourceMaterializer {
    /**
     * sourceSHA256 is empty unless exactly one main file was downloaded. verificationOrigin is
     * "remoteDigest" only when every downloaded record reported it, and "localOnly" otherwise.
     * temporary survives a successful call, so from then on the caller owns it and must clean it
     * up.
     */
    internal data class Result(
        val source: File,
        val name: String,
        val sourceSHA256: String,
        val sourceFiles: JSONArray,
        val verificationOrigin: String,
        val optical: Boolean,
        val temporary: File,
        val parents: JSONArray = JSONArray(),
        val materials: Map<String, File>? = null,
        val cps3Materials: JSONArray = JSONArray(),
        val orderedVolumeFileIDs: List<String> = emptyList(),
        val portableFiles: Map<String, File>? = null,
    )

    /**
     * Entry point that binds prepareWithAPI to the live client and shared preferences. The parent
     * and CPS3 lambdas are built here, but prepareWithAPI runs them only after its own
     * cancellation and visibility checks.
     */
    fun prepare(
        context: Context,
        source: ServerConfig,
        entry: RommEntry,
        directory: File,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?,
        selectedCPS3IDs: List<String> = emptyList(),
        selectedVolumeIDs: List<String> = emptyList(),
        archivePassword: ArchivePassword? = null,
        originalSelection: RommPreparedSelection? = null,
    ): Result {
        val client = RommCatalogStore.api(context, source)
        /**
         * A previous preparation only fixes the selected ID when it had exactly one file. A
         * multi-file selection yields "", and prepareWithAPI then relies on expectedSourceFileIDs
         * to reject any change.
         */
        val selected = if (originalSelection != null) {
            originalSelection.fileIDs.singleOrNull() ?: ""
        } else {
            // The key is the scoped entry ID plus ":" plus contentHint, which is the same key
            // select writes. If the hint changes, the lookup misses and returns "", so an entry
            // with several game files will again ask for a choice.
            context.getSharedPreferences("fc-romm-file-selections", Context.MODE_PRIVATE)
                .getString(RommIdentity.entryID(source.rommScope(), entry.id) + ":" + entry.contentHint, "") ?: ""
        }
        return prepareWithAPI(
            client,
            source,
            entry,
            directory,
            selected,
            {
                // Each call to the lambda re-checks that the RomM source is still current before
                // any details are fetched. Without an earlier preparation the explicit parent
                // choice stored for this entry applies.
                ServerConfig.requireCurrentRomm(context, source)
                (originalSelection?.parents ?: RommParentChd.selected(context, source, entry)).map(client::details)
            },
            progress,
            control,
            cps3Materials = {
                if (control != null && control.isCancelled) throw IOException("RomM准备已取消")
                ServerConfig.requireCurrentRomm(context, source)
                selectedCPS3IDs.map(client::details)
            },
            orderedVolumeFileIDs = selectedVolumeIDs,
            archivePassword = archivePassword,
            expectedSourceFileIDs = originalSelection?.fileIDs,
            expectedParentIDs = originalSelection?.parents,
            requireVisible = { ServerConfig.requireCurrentRomm(context, source) },
        )
    }

    /**
     * Core of the preparation, with the API, the archive backend and the visibility check
     * injected. Any IOException aborts the call and removes the temporary directory. A missing
     * optical parent is rethrown as RommParentChdRequired. Files written directly into directory
     * are not removed on failure.
     */
    internal fun prepareWithAPI(
        api: RommApiClient,
        source: ServerConfig,
        entry: RommEntry,
        directory: File,
        selectedID: String,
        parents: () -> List<RommEntry>,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?,
        archiveBackend: BoundedArchive.Backend? = null,
        cps3Materials: () -> List<RommEntry> = { emptyList() },
        orderedVolumeFileIDs: List<String> = emptyList(),
        archivePassword: ArchivePassword? = null,
        expectedSourceFileIDs: List<String>? = null,
        expectedParentIDs: List<String>? = null,
        requireVisible: (String) -> Unit,
    ): Result {
        // A password wraps either the supplied backend or the default one. With neither a password
        // nor a backend, backend stays null and the helpers below call BoundedArchive's default
        // overloads.
        val backend = archivePassword?.let {
            if (archiveBackend == null) BoundedArchive.passwordBackend(it)
            else BoundedArchive.passwordBackend(it, archiveBackend)
        } ?: archiveBackend

        // These local helpers hide the backend/no-backend split so the branches below call a
        // single name. Listing caps each member at 4 GiB.
        fun archiveEntries(archive: File, gate: () -> Unit): List<BoundedArchive.Entry> =
            if (backend == null) BoundedArchive.entries(archive, gate, maximumMemberBytes = 4294967296L)
            else BoundedArchive.entries(archive, gate, backend, 4294967296L)

        fun archiveExtract(archive: File, member: BoundedArchive.Entry, target: File, gate: () -> Unit): File =
            if (backend == null) BoundedArchive.extract(archive, member, target, gate)
            else BoundedArchive.extract(archive, member, target, gate, backend)

        fun archiveExtractSelected(
            archive: File,
            members: List<BoundedArchive.Entry>,
            target: File,
            gate: () -> Unit,
        ): Map<String, File> =
            if (backend == null) BoundedArchive.extractSelected(archive, members, target, gate)
            else BoundedArchive.extractSelected(archive, members, target, gate, backend)

        val plan = RommFilePlan(entry)
        // Ordered volumes are resolved only when the caller supplied IDs. An empty result means a
        // normal single-set preparation.
        val orderedVolumes = orderedVolumeFileIDs.takeIf(List<String>::isNotEmpty)
            ?.let { RommVolumeSelection.members(entry, it) }
            .orEmpty()
        val requiresOrderedVolumes = orderedVolumes.isNotEmpty()
        val sourceFiles = JSONArray()
        val materialFiles = linkedMapOf<String, File>()
        // A member counts as a game file when its category is blank, the literal text "null", or
        // "game" in any case. Other categories can still be fetched through the disc and CPS3
        // branches, which use plan.members.
        val entries = plan.members.filter { it.file.category.isBlank() || it.file.category == "null" || it.file.category.equals("game", ignoreCase = true) }
        // These checks run before any details lambda, so a cancelled or no-longer-visible entry
        // fetches no dependency metadata.
        RommApiClient.checkCancelled()
        if (control != null && control.isCancelled) throw IOException("RomM准备已取消")
        requireVisible(entry.id)
        val cps3Owners = cps3Materials()
        cps3Owners.forEach { owner -> requireVisible(owner.id) }
        val cps3Closure = RommCps3Dependencies.members(entry, cps3Owners)
        if (requiresOrderedVolumes && cps3Owners.isNotEmpty()) {
            throw IOException("分卷组与CPS3安装材料必须分别选择")
        }
        // Volume groups never take the CPS3 path. Explicit CPS3 owners force it. Otherwise the
        // hint is computed from the plan's member names and byte sizes.
        val cpsOptical = !requiresOrderedVolumes && if (cps3Owners.isNotEmpty()) true else RommCps3Materials.hint(plan.members.map { it.name to it.file.bytes })
        if (archivePassword != null && cpsOptical) throw IOException("密码入口目前需要一个明确归档；跨条目安装材料须先分别解密")
        if (entries.isEmpty() && !plan.optical && !cpsOptical) throw IOException("RomM未提供可运行的游戏文件")
        // A lone ".fcgame.zip" game file overrides the plan's optical flag, both here and where
        // optical is initialised later.
        val singleFCGame = entries.size == 1 && entries.single().name.lowercase(Locale.ROOT).endsWith(".fcgame.zip")
        // Cases are tried in this order: volume group, the whole CPS3 member list, disc-like
        // extensions, a single game file, and finally an exact ID match. For example, two game
        // files with selectedID "" match nothing and throw RommFileSelectionRequired, which lists
        // both files.
        val mainEntries = if (requiresOrderedVolumes) {
            orderedVolumes
        } else if (cpsOptical) {
            plan.members
        } else if (plan.optical && !singleFCGame) {
            plan.members.filter {
                RommFilePlan.extension(it.name) in setOf("m3u", "m3u8", "cue", "ccd", "mds", "chd", "bin", "iso", "img", "mdf", "sub", "sbi", "zip", "7z", "rar", "fcps1", "fcmcd", "fcpcecd", "fcsat")
            }
        } else if (entries.size == 1) {
            entries
        } else {
            val exact = entries.filter { it.file.id == selectedID }
            if (exact.isNotEmpty()) exact
            else throw RommFileSelectionRequired(entry, entries.map { it.file })
        }
        // The plan must hold between 1 and 256 files before anything is downloaded.
        if (mainEntries.isEmpty() || mainEntries.size > 256) throw IOException("具体游戏文件计划为空或超过256项预算")
        // The list comparison is order-sensitive. A file that was added, removed or reordered
        // since the earlier preparation rejects the call instead of quietly fetching a different
        // set.
        if (expectedSourceFileIDs != null && mainEntries.map { it.file.id } != expectedSourceFileIDs)
            throw IOException("原准备文件选择已变化，请重新明确选择；不会自动扩大下载范围")
        // Used for steps that concern only the main entry. dependencyGate also covers parents and
        // CPS3 owners.
        val transactionGate = {
            if (control != null && control.isCancelled) throw IOException("RomM准备已取消")
            requireVisible(entry.id)
        }
        // For non-disc, non-CPS3, non-volume entries, parents are fetched only when an earlier
        // preparation recorded some. Every other case always asks the lambda, after passing the
        // gate.
        val parentSelection = if (
            (!plan.optical || singleFCGame) &&
            cps3Owners.isEmpty() &&
            !requiresOrderedVolumes
        ) {
            if (expectedParentIDs.isNullOrEmpty()) emptyList()
            else { transactionGate(); parents() }
        } else {
            transactionGate()
            parents()
        }
        // Like the file list, the parent IDs must match in the same order.
        if (expectedParentIDs != null && parentSelection.map { it.id } != expectedParentIDs)
            throw IOException("原父盘角色已变化，请重新明确选择")
        if (parentSelection.isNotEmpty() && (cps3Owners.isNotEmpty() || requiresOrderedVolumes))
            throw IOException("CPS3材料、卷组与父CHD角色必须分别选择")
        val parentMembers = RommParentChd.members(entry, parentSelection)
        // Main CHD files and parent members share one pool. For example, 2 main CHDs plus 31
        // parent members gives 33, which is rejected.
        if (mainEntries.count { RommFilePlan.extension(it.name) == "chd" } + parentMembers.size > 32)
            throw IOException("本次CHD候选池超过32份")
        val parentRecords = JSONArray()
        val cpsMaterialRecords = JSONArray()
        val dependencyGate = {
            transactionGate()
            parentSelection.forEach { requireVisible(it.id) }
            cps3Owners.forEach { requireVisible(it.id) }
        }
        // A random name keeps concurrent preparations in the same directory from colliding.
        val temporary = File(directory, "preparation-sources-${UUID.randomUUID()}")
        temporary.mkdirs()
        // Volume downloads add a digest of the ordered ID list to the scope passed to
        // RommDownloader. Parent and CPS3 downloads pass the scope without that suffix.
        val scopeGeneration = source.rommScope() + ":" + source.credentialGeneration +
            if (requiresOrderedVolumes) ":volumes:" + RommIdentity.digest(JSONArray(orderedVolumeFileIDs).toString()) else ""
        var totalBytes = 0L
        // The temporary directory is removed unless the result was handed out.
        var prepared = false
        try {
            // Each download is preceded by a fresh metadata comparison. A plan that went stale
            // between planning and fetching fails before any bytes move.
            mainEntries.forEach { member ->
                dependencyGate()
                val current = member.file
                if (api.file(current.id) != current) throw IOException("RomM具体文件计划在下载前已变化")
                // The budget left over from earlier downloads. For example, after 3 GiB only 1 GiB
                // remains, so a 1.5 GiB file is refused.
                val limit = 4294967296L - totalBytes
                if (limit < 0 || current.bytes > limit) throw IOException("RomM具体源件总量超过4 GiB")
                // With CPS3 material, key files go into temporary and are removed on failure.
                // Everything else is written as "<id>.source" in directory.
                val destination =
                    if (cpsOptical && RommFilePlan.extension(member.name) == "key") File(temporary, "${current.id}.key-source")
                    else File(directory, "${current.id}.source")
                val downloaded = RommDownloader.download(api, api.fileURL(current), destination, current.bytes, current.sha1, current.md5, limit, scopeGeneration, progress, control, dependencyGate)
                totalBytes += downloaded.bytes
                // Keys are member names. Later steps look main files up by name and tell parent
                // and CPS3 entries apart by their prefixes.
                materialFiles[member.name] = destination
                sourceFiles.put(JSONObject().put("fileID", current.id).put("name", member.name)
                    .put("bytes", downloaded.bytes).put("sourceSHA256", downloaded.sha256)
                    .put("verificationOrigin", downloaded.verificationOrigin).put("updatedAt", current.updatedAt).put("lastModified", current.lastModified))
            }
            // Parent members are filtered by owning entry, so each parent record lists only its
            // own files.
            parentSelection.forEach { parent ->
                val parsed = JSONArray()
                parentMembers.filter { it.entry.id == parent.id }.forEach { reserved ->
                    dependencyGate()
                    val child = reserved.member; val current = child.file
                    // Parent files are compared both before and after their download, so a change
                    // during the transfer is also caught.
                    if (api.file(current.id) != current) throw IOException("父CHD具体文件在下载前已变化")
                    val limit = 4294967296L - totalBytes
                    if (current.bytes > limit) throw IOException("子件与父CHD下载合计超过4 GiB")
                    // The parent and file IDs in the name keep the downloads of different parents
                    // from overwriting each other.
                    val destination = File(directory, "parent-${parent.id}-${current.id}.source")
                    val downloaded = RommDownloader.download(api, api.fileURL(current), destination, current.bytes, current.sha1, current.md5, limit, source.rommScope() + ":" + source.credentialGeneration, progress, control, dependencyGate)
                    totalBytes += downloaded.bytes
                    // The "__parent_chd/" prefix is what the extraction branches use to merge
                    // these files into the disc set.
                    materialFiles["__parent_chd/${parent.id}/${child.name}"] = destination
                    parsed.put(JSONObject().put("fileID", current.id).put("name", child.name)
                        .put("bytes", downloaded.bytes).put("sourceSHA256", downloaded.sha256)
                        .put("verificationOrigin", downloaded.verificationOrigin).put("updatedAt", current.updatedAt).put("lastModified", current.lastModified))
                    if (api.file(current.id) != current) throw IOException("父CHD具体文件在下载期间已变化")
                }
                parentRecords.put(RommParentChd.record(parent, parsed))
            }
            // CPS3 files all go into temporary, unlike main and parent files, so a failure removes
            // them.
            cps3Owners.forEach { material ->
                val parsed = JSONArray()
                cps3Closure.filter { it.entry.id == material.id }.forEach { reserved ->
                    dependencyGate()
                    val child = reserved.member
                    val current = child.file
                    if (api.file(current.id) != current) throw IOException("CPS3材料具体文件在下载前已变化")
                    val limit = 4294967296L - totalBytes
                    if (current.bytes > limit) throw IOException("主条目与CPS3材料下载合计超过4GiB")
                    val destination = File(temporary, "cps3-${material.id}-${current.id}.source")
                    val downloaded = RommDownloader.download(api, api.fileURL(current), destination, current.bytes, current.sha1, current.md5, limit, source.rommScope() + ":" + source.credentialGeneration, progress, control, dependencyGate)
                    totalBytes += downloaded.bytes
                    materialFiles["__cps3_material/" + material.id + "/" + child.name] = destination
                    parsed.put(JSONObject().put("fileID", current.id).put("name", child.name)
                        .put("bytes", downloaded.bytes).put("sourceSHA256", downloaded.sha256)
                        .put("verificationOrigin", downloaded.verificationOrigin).put("updatedAt", current.updatedAt).put("lastModified", current.lastModified))
                    if (api.file(current.id) != current)
                        throw IOException("CPS3材料具体文件在下载期间已变化")
                }
                cpsMaterialRecords.put(RommParentChd.record(material, parsed))
            }
            // Checked once more after all transfers: the entry revision and every main file's
            // metadata must be unchanged.
            if (api.details(entry.id).contentRevision != entry.contentRevision ||
                mainEntries.any { api.file(it.file.id) != it.file }
            ) throw IOException("RomM文件成员在下载期间发生变化，请重试")
            transactionGate()
            // This is only the starting guess. The archive branches below can turn it on after
            // looking inside, or off for manifests, cartridges and CPS3 sets.
            var optical = plan.optical && !singleFCGame
            // Archive type is sniffed from the file's bytes, and only when there is one main file.
            // For several files, archiveKind stays null.
            val archiveKind = if (mainEntries.size == 1) {
                ArchiveMagic.kind(materialFiles.getValue(mainEntries.single().name), { archiveEntries(it) {} }, dependencyGate)
            } else null
            val zipMagic = archiveKind == "zip"
            val primary: File
            val preparedName: String
            var materials: Map<String, File>? = null
            var portableFiles: Map<String, File>? = null
            // A CPS3 set skips archive classification. The primary file is the first downloaded
            // main file, since materialFiles keeps insertion order.
            if (cpsOptical) {
                materials = if (cps3Owners.isNotEmpty()) RommCps3Dependencies.expand(materialFiles, temporary, backend, dependencyGate)
                else materialFiles.toMap()
                primary = materialFiles.values.first()
                preparedName = "materials.cps3"
                optical = false
            } else if (mainEntries.size == 1 &&
                (zipMagic || RommFilePlan.extension(mainEntries.single().name) == "zip") &&
                !mainEntries.single().name.lowercase(Locale.ROOT).endsWith(".fcgame.zip") &&
                archivePassword == null
            ) {
                // A single plain zip that is not a ".fcgame.zip", and was not given a password, is
                // opened with the OpticalZip reader.
                val archive = materialFiles.getValue(mainEntries.single().name)
                // Unreadable plain zips are passed through unless they must hold a disc.
                val zipEntries = try {
                    OpticalZip.entries(archive, transactionGate)
                } catch (error: IOException) {
                    // A password failure is always rethrown. Any other read error is fatal only
                    // when a disc was already expected.
                    if (error is ArchivePasswordFailure || optical) throw error
                    emptyList()
                }
                // Only disc descriptors and the emulator's own disc containers mark the zip as
                // optical. Bare bin or iso members do not.
                optical = optical || zipEntries.any {
                    RommFilePlan.extension(it.name) in setOf("cue", "ccd", "mds", "chd", "m3u", "m3u8", "fcps1", "fcmcd", "fcpcecd", "fcsat")
                }
                val cps3 = RommCps3Materials.hint(zipEntries.map { it.name to it.bytes })
                // A manifest anywhere in the zip means the download is a portable package, and it
                // is passed on as is.
                if (zipEntries.any { it.name == "manifest.json" || it.name.endsWith("/manifest.json") }) {
                    primary = archive
                    preparedName = "package.fcgame.zip"
                    optical = false
                } else if (!optical && !cps3) {
                    // A non-disc, non-CPS3 zip is passed through unchanged, keeping the member's
                    // base name.
                    primary = archive
                    preparedName = mainEntries.single().name.substringAfterLast('/')
                } else {
                    // Every zip member is extracted into temporary before the disc or CPS3
                    // handling below.
                    val extracted = LinkedHashMap<String, File>()
                    for (zipEntry in zipEntries) {
                        dependencyGate()
                        extracted[zipEntry.name] = OpticalZip.extract(archive, zipEntry, temporary, dependencyGate)
                    }
                    // A parent key that collides with an extracted path fails rather than
                    // replacing a file.
                    materialFiles.filterKeys { it.startsWith("__parent_chd/") }.forEach { (key, file) ->
                        if (extracted.put(key, file) != null) throw IOException("父CHD逻辑路径冲突")
                    }
                    if (cps3) {
                        primary = archive
                        materials = extracted
                        preparedName = "materials.cps3"
                        optical = false
                    } else {
                        // Disc roots such as cue or m3u are found among the extracted files and
                        // normalized into one prepared container.
                        primary = OpticalDiscPreparation.normalize(extracted, OpticalDiscPreparation.roots(extracted), temporary, dependencyGate)
                        preparedName = "prepared.fcps1"
                    }
                }
            } else if (!requiresOrderedVolumes && !(mainEntries.size == 1 && (
                    archiveKind == "7z" || archiveKind == "rar" ||
                        RommFilePlan.extension(mainEntries.single().name) in setOf("7z", "rar") ||
                        (archivePassword != null && (zipMagic || RommFilePlan.extension(mainEntries.single().name) == "zip"))
                    ))
            ) {
                // This branch covers sets with no 7z, rar or password zip to open, and no volume
                // group.
                if (optical) {
                    primary = OpticalDiscPreparation.normalize(materialFiles, OpticalDiscPreparation.roots(materialFiles), temporary, dependencyGate)
                    preparedName = "prepared.fcps1"
                } else {
                    // The non-disc case hands on the downloaded file itself under its base name.
                    primary = materialFiles.values.single()
                    preparedName = mainEntries.single().name.substringAfterLast('/')
                }
            } else {
                // All volumes are listed and extracted together as one archive. Other cases use
                // only the first file.
                val archives = mainEntries.map { materialFiles.getValue(it.name) }
                val archive = archives.first()
                val listed = if (!requiresOrderedVolumes) archiveEntries(archive, dependencyGate)
                else if (backend != null) BoundedArchive.entries(archives, dependencyGate, backend, 4294967296L)
                else BoundedArchive.entries(archives, dependencyGate, maximumMemberBytes = 4294967296L)
                optical = optical || listed.any {
                    RommFilePlan.extension(it.name) in setOf("cue", "ccd", "mds", "chd", "m3u", "m3u8", "fcps1", "fcmcd", "fcpcecd", "fcsat")
                }
                val cps3 = RommCps3Materials.hint(listed.map { it.name to it.bytes })
                val manifest = listed.any { it.name == "manifest.json" || it.name.endsWith("/manifest.json") }
                // An archive whose only visible member is a cartridge image is unpacked to that
                // member alone.
                val cartridge = singleCartridge(listed.map { it.name })
                if (cartridge != null) {
                    val member = listed.single { it.name == cartridge }
                    // A cartridge member may be at most 64 MiB.
                    if (member.bytes > 67108864L) throw IOException("卡带成员超过64 MiB")
                    primary = if (!requiresOrderedVolumes) archiveExtract(archive, member, temporary, dependencyGate)
                    else if (backend == null) BoundedArchive.extractSelected(archives, listOf(member), temporary, dependencyGate).getValue(member.name)
                    else BoundedArchive.extractSelected(archives, listOf(member), temporary, dependencyGate, backend).getValue(member.name)
                    preparedName = member.name.substringAfterLast('/')
                    optical = false
                } else {
                    // Only plain non-disc, non-CPS3, non-package archives are held to the 512 MiB
                    // expanded-size budget, which is checked before extraction.
                    if (!optical && !cps3 && !manifest) {
                        val expandedBytes = listed.sumOf { it.bytes }
                        if (expandedBytes > 536870912L) throw IOException("当前街机归档展开超过512 MiB核心预算")
                    }
                    val extracted = if (!requiresOrderedVolumes) archiveExtractSelected(archive, listed, temporary, dependencyGate)
                    else if (backend == null) BoundedArchive.extractSelected(archives, listed, temporary, dependencyGate)
                    else BoundedArchive.extractSelected(archives, listed, temporary, dependencyGate, backend)
                    val combined = LinkedHashMap<String, File>(extracted)
                    materialFiles.filterKeys { it.startsWith("__parent_chd/") }.forEach { (key, file) ->
                        if (combined.put(key, file) != null) throw IOException("父CHD逻辑路径冲突")
                    }
                    // Packages reached through volumes or a password keep their extracted files as
                    // portableFiles next to the original archive.
                    if ((requiresOrderedVolumes || archivePassword != null) && manifest) {
                        primary = archive
                        portableFiles = combined
                        preparedName = "package.fcgame.zip"
                        optical = false
                    } else if (cps3) {
                        primary = archive
                        materials = combined
                        preparedName = "materials.cps3"
                        optical = false
                    } else if (optical && !manifest) {
                        primary = OpticalDiscPreparation.normalize(combined, OpticalDiscPreparation.roots(combined), temporary, dependencyGate)
                        preparedName = "prepared.fcps1"
                    } else {
                        // Whatever remains is repacked into a fresh stored zip. The CRC of each
                        // file is computed here because the writer takes it as a given value.
                        val packaged = File(temporary, "${UUID.randomUUID()}.zip")
                        val members = combined.map { (key, file) ->
                            val crc = CRC32()
                            FileInputStream(file).use { input ->
                                val buffer = ByteArray(65536)
                                while (true) {
                                    // The gate runs once per 64 KiB chunk, so cancelling stops
                                    // hashing of large files promptly.
                                    dependencyGate()
                                    val read = input.read(buffer)
                                    if (read < 0) break
                                    crc.update(buffer, 0, read)
                                }
                            }
                            CanonicalStoredZip.Member(key, file, crc.value)
                        }
                        // Packages may reach 4294967295 bytes. Other repacked archives share the
                        // 512 MiB budget.
                        CanonicalStoredZip.write(members, packaged, if (manifest) 4294967295L else 536870912L, dependencyGate)
                        primary = packaged
                        preparedName = if (manifest) "package.fcgame.zip" else "prepared.zip"
                        optical = false
                    }
                }
            }
            // After preparation, the revisions of parents, CPS3 owners and the entry are checked
            // once more. A change during extraction fails the call.
            dependencyGate()
            parentSelection.forEach { parent ->
                if (api.details(parent.id).contentRevision != parent.contentRevision)
                    throw IOException("父CHD对象在内容准备期间发生变化")
            }
            cps3Owners.forEach { owner ->
                if (RommContentIdentity.of(api.details(owner.id)) != RommContentIdentity.of(owner))
                    throw IOException("CPS3材料对象在内容准备期间发生变化")
            }
            if (api.details(entry.id).contentRevision != entry.contentRevision) throw IOException("RomM文件计划在内容准备期间变化")
            // Main, parent and CPS3 records all count. A single record without "remoteDigest"
            // makes the whole result "localOnly".
            val remoteVerified = (
                (0 until sourceFiles.length()).map { sourceFiles.getJSONObject(it) } +
                    (0 until parentRecords.length()).flatMap { index ->
                        val files = parentRecords.getJSONObject(index).getJSONArray("sourceFiles")
                        (0 until files.length()).map { files.getJSONObject(it) }
                    } +
                    (0 until cpsMaterialRecords.length()).flatMap { index ->
                        val files = cpsMaterialRecords.getJSONObject(index).getJSONArray("sourceFiles")
                        (0 until files.length()).map { files.getJSONObject(it) }
                    }
                ).all { it.getString("verificationOrigin") == "remoteDigest" }
            // Set before the Result is built, so the finally block keeps temporary only when the
            // call is about to return.
            prepared = true
            val primaryDigest = if (sourceFiles.length() == 1) sourceFiles.getJSONObject(0).getString("sourceSHA256") else ""
            val verification = if (remoteVerified) "remoteDigest" else "localOnly"
            return Result(primary, preparedName, primaryDigest, sourceFiles, verification, optical, temporary, parentRecords, materials, cpsMaterialRecords, orderedVolumeFileIDs.toList(), portableFiles)
        } catch (missingParent: OpticalChdParentMissing) {
            throw RommParentChdRequired(entry, missingParent.message ?: "缺少明确父CHD")
        } finally {
            if (!prepared) temporary.deleteRecursively()
        }
    }

    /**
     * Returns a name only when exactly one visible entry remains and it has a cartridge extension.
     * For example, ["game.nes", "__MACOSX/._game.nes"] gives "game.nes", while ["a.nes", "b.nes"]
     * gives null.
     */
    private fun singleCartridge(names: List<String>): String? {
        // Hidden files and macOS resource forks do not count as archive members.
        val candidate = names.filter {
            !it.substringAfterLast('/').startsWith('.') && !it.startsWith("__MACOSX/") && !it.contains("/__MACOSX/")
        }.singleOrNull() ?: return null
        return if (RommFilePlan.extension(candidate) in ROMIdentification.CARTRIDGE_EXTENSIONS ||
            RommFilePlan.extension(candidate) in setOf("nes", "fds", "qd", "z64", "v64", "n64", "pce", "a26", "a52", "a78", "car")
        ) candidate else null
    }

    /**
     * Accepts only a file that belongs to this entry by both ID and romID. The choice is stored
     * under the key prepare reads.
     */
    fun select(context: Context, source: ServerConfig, entry: RommEntry, fileID: String) {
        ServerConfig.requireCurrentRomm(context, source)
        if (entry.files.none { it.id == fileID && it.romID == entry.id })
            throw IOException("选择的文件不属于当前游戏")
        // commit writes synchronously and returns whether the write succeeded, so a failed save
        // surfaces here rather than being lost.
        if (!context.getSharedPreferences("fc-romm-file-selections", Context.MODE_PRIVATE).edit()
                .putString(RommIdentity.entryID(source.rommScope(), entry.id) + ":" + entry.contentHint, fileID)
                .commit()) throw IOException("无法保存本机版本选择")
    }
}
