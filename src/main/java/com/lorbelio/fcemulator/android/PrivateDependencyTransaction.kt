/*
 * Replaces a set of private files as one crash-recoverable transaction whose outcome is decided by
 * the content of a commit marker file. publish records a JSON journal in a fresh UUID directory
 * under the recovery root, stages verified copies of the new files and backups of the old ones,
 * renames each staged file over its target, and then runs the caller's commit. If a step fails, or
 * on a later recover, settle finishes the transaction when the marker's SHA-256 matches the bound
 * digest and otherwise restores the backups. Both entry points hold one shared lock, and files are
 * identified by lstat stamps plus hashes, so a change by any other writer aborts the work.
 */
package com.lorbelio.fcemulator.android

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object PrivateDependencyTransaction {

    /**
     * The per-file cap is 16 MiB (16 shl 20 = 16,777,216 bytes), and the total cap is 512 MiB,
     * counting both the new and the old bytes of each replaced file.
     */
    private const val MAX_FILE = 16L shl 20
    private const val MAX_TOTAL = 512L shl 20

    /**
     * This monitor is held by recover and publish, and because it is public, other code can
     * synchronize on the same object.
     */
    @JvmField
    val lock = Any()

    /**
     * Settles every leftover transaction under the lock, with the interrupt flag cleared for the
     * duration.
     */
    fun recover(root: File, allowedRoots: List<File>) {
        synchronized(lock) { runUnstoppable { recoverLocked(root, allowedRoots) } }
    }

    /**
     * The steps run in a fixed order: recover old journals, open a journal, stage every file,
     * rename all staged files, then call commit. checkpoint runs between steps and in every read
     * loop, so throwing from it cancels the work. Any exception before or from commit, including a
     * marker mismatch afterwards, leads to settle. commit's result is returned even if cleanup
     * after the commit fails.
     */
    fun <T> publish(
        replacements: Map<File, File>,
        root: File,
        allowedRoots: List<File>,
        marker: CommitMarker,
        checkpoint: () -> Unit,
        observer: (String) -> Unit = {},
        commit: () -> T
    ): T = synchronized(lock) {
        recoverLocked(root, allowedRoots)
        validateMarker(marker, allowedRoots)
        // 1024 is the same entry limit that load enforces.
        if (replacements.size > 1024) throw IOException("固件事务文件数超过预算")
        ensureRoot(root)
        // A random UUID name is what recoverLocked accepts as a transaction directory, and mkdir
        // fails if the name already exists.
        val directory = File(root, UUID.randomUUID().toString())
        if (!directory.mkdir()) throw IOException("无法创建持久固件事务目录")
        val journal = Journal(directory, marker, mutableListOf())
        // The journal is saved and the root synced before anything is staged, so after a crash
        // recovery can always find this directory.
        save(journal)
        syncDirectory(root)
        try {
            var total = 0L
            for ((targetInput, sourceInput) in replacements) {
                checkpoint()
                val target = allowed(targetInput, allowedRoots)
                if (target.inside(root.canonicalFile)) throw IOException("固件目标不能指向恢复目录")
                val source = regular(sourceInput) ?: throw IOException("固件输入缺失")
                // A zero-byte source is rejected as well as one over 16 MiB.
                if (source.bytes !in 1L..MAX_FILE) throw IOException("固件事务超过大小预算")
                val next = hash(sourceInput, checkpoint)
                val old = regular(target)
                if (old != null && old.bytes !in 1L..MAX_FILE) {
                    throw IOException("原固件超过大小预算；原件保留")
                }
                val oldBytes = old?.bytes ?: 0L
                // The budget is checked by subtraction so the sum cannot overflow. Example: total
                // 500 MiB, source 10 MiB, old 4 MiB gives 500 > 512 - 10 - 4 = 498, so the entry
                // is refused.
                if (total > MAX_TOTAL - source.bytes - oldBytes) throw IOException("固件事务总量超过预算")
                total += source.bytes + oldBytes
                val oldSHA = old?.let { hash(target, checkpoint) }
                // A target that already has identical content gets no journal entry and is not
                // touched.
                if (oldSHA == next) continue
                val index = journal.changes.size
                val incoming = File(journal.directory, "$index.incoming")
                val backup = old?.let { File(journal.directory, "$index.backup") }
                val change = Change(target, incoming, backup, oldSHA, old, next)
                // The entry is saved with ready=false before any copy, so recovery knows the
                // index-named files may exist but leaves the target alone.
                journal.changes += change
                save(journal)
                if (backup != null) {
                    RommPreparationBudget.reserve(old!!.bytes)
                    copy(target, backup, checkpoint)
                    // Re-hashing the backup and re-stamping the target detects the original
                    // changing during the copy.
                    if (hash(backup) != oldSHA || regular(target) != old) {
                        throw IOException("旧固件在备份时发生变化")
                    }
                }
                RommPreparationBudget.reserve(source.bytes)
                copy(sourceInput, incoming, checkpoint)
                if (hash(incoming) != next || regular(sourceInput) != source) {
                    throw IOException("新固件在复制时发生变化")
                }
                // A rename keeps the inode, so the target later carries this stamp, and settle
                // uses it to tell whether the target is still this transaction's file.
                change.nextStamp = regular(incoming)
                change.ready = true
                save(journal)
            }
            // Renames start only after every file is staged. Each target is first checked against
            // the stamp and hash captured while staging.
            for (change in journal.changes) {
                checkpoint()
                if (regular(change.target) != change.oldStamp ||
                    (change.oldSHA != null && hash(change.target) != change.oldSHA)
                ) {
                    throw IOException("本机固件在发布前发生变化")
                }
                ensureParents(change.target, allowedRoots)
                // On one filesystem renameTo maps to rename(2), which replaces the target in a
                // single step. Across filesystems it fails, and this throws.
                if (!change.incoming.renameTo(change.target)) {
                    throw IOException("无法原子发布固件")
                }
                // Syncing the parent directory makes the rename durable before the next target is
                // replaced.
                syncDirectory(change.target.parentFile!!)
                observer("afterReplace")
            }
            checkpoint()
            observer("beforeCommit")
            commit().also {
                observer("afterCommit")
                // An IOException thrown here reaches the outer catch, so settle rolls the files
                // back because the marker does not match.
                if (!markerMatches(marker)) throw IOException("提交指针与预先绑定的规范包摘要不符")
                runUnstoppable {
                    // Failures after the commit are ignored; the journal stays on disk for recovery.
                    try {
                        syncDirectory(marker.file.parentFile!!)
                        // The committed phase is saved before cleanup, so a crash during cleanup
                        // completes the transaction instead of rolling it back.
                        journal.phase = "committed"
                        save(journal)
                        cleanup(journal)
                    } catch (ignored: Exception) {
                    }
                }
            }
        } catch (error: Exception) {
            runUnstoppable {
                try {
                    // Settlement errors are attached to the original error as suppressed
                    // exceptions, and the original error is rethrown.
                    settle(journal, allowedRoots)
                } catch (settlement: Exception) {
                    error.addSuppressed(settlement)
                }
            }
            throw error
        }
    }

    private fun recoverLocked(root: File, allowedRoots: List<File>) {
        // A missing root means there is nothing to recover. A root that is a non-directory or a
        // link makes directorySafe throw.
        if (!directorySafe(root)) return
        ensureRoot(root)
        val children = root.listFiles()?.sortedBy { it.name }
            ?: throw IOException("无法读取固件恢复目录")
        // More than 128 leftover directories, or any entry that is not a canonical UUID directory,
        // aborts the whole recovery with every file kept in place.
        if (children.size > 128) throw IOException("待恢复固件事务过多；原件已保留")
        for (child in children) {
            if (!child.name.uuid() || !directorySafe(child)) {
                throw IOException("固件恢复目录无效；原件已保留")
            }
            // An empty directory, or one holding only journal.pending, is left by a crash between
            // mkdir and the end of the first save.
            val names = child.list()
            // all() is true for an empty list, so an empty directory also takes this branch.
            if (names != null && names.all { it == "journal.pending" }) {
                val pending = File(child, "journal.pending")
                if (regular(pending) != null && !pending.delete()) throw IOException("无法清理空事务目录")
                if (!child.delete()) throw IOException("无法清理空事务目录")
                continue
            }
            // load rejects any malformed journal before settle touches files.
            settle(load(child, allowedRoots), allowedRoots)
        }
    }

    // Completes the journal if the marker already matches, otherwise restores the previous files.
    private fun settle(journal: Journal, allowedRoots: List<File>) {
        // These checks run before any file changes: the marker must be valid, the directory may
        // hold only owned files, and each ready backup must hash to oldSHA.
        validateMarker(journal.marker, allowedRoots)
        preflightOwned(journal)
        for (change in journal.changes) {
            val backup = change.backup
            if (change.ready && backup != null) {
                // Only the pending phase requires the backup to still exist, because cleanup in
                // the other phases may already have deleted it.
                if (journal.phase == "pending" && !backup.exists()) {
                    throw IOException("固件恢复备份缺失；原件已保留")
                }
                if (backup.exists() && hash(backup) != change.oldSHA) {
                    throw IOException("固件恢复备份校验失败；原件已保留")
                }
            }
        }
        // A matching marker means the commit happened, so the transaction is completed forward.
        // Saving the phase first makes a retry after a crash complete it again.
        if (journal.phase == "committed" || markerMatches(journal.marker)) {
            journal.phase = "committed"
            save(journal)
            cleanup(journal)
            return
        }
        if (journal.phase == "rolledBack") {
            cleanup(journal)
            return
        }
        // This planning pass walks the changes in reverse and only builds a list, so any
        // inconsistency aborts before a single file is restored.
        val rollbacks = mutableListOf<Restore>()
        for (change in journal.changes.asReversed()) {
            allowed(change.target, allowedRoots)
            // A change that was never ready was never renamed over its target, so there is nothing
            // to undo.
            if (!change.ready) continue
            val current = regular(change.target) ?: continue
            val next = change.nextStamp!!
            // The target is left alone when it is not the staged object, which happens when the
            // rename never ran or something else replaced the file. sameObject does not compare
            // ctime.
            if (!next.sameObject(current)) continue
            if (hash(change.target) != change.nextSHA) {
                throw IOException("待恢复固件内容已损坏；原件已保留")
            }
            if (change.backup != null && (!change.backup.isFile || hash(change.backup) != change.oldSHA)) {
                throw IOException("固件恢复备份缺失；原件已保留")
            }
            rollbacks += Restore(change, current)
        }
        for ((change, expectedCurrent) in rollbacks) {
            // Each target is stamped again just before it is restored, to catch changes made since
            // planning.
            if (regular(change.target) != expectedCurrent) {
                throw IOException("固件恢复计划已过期；原件已保留")
            }
            // No backup means the target did not exist before, so rolling back deletes it.
            if (change.backup == null) {
                if (!change.target.delete()) throw IOException("无法撤回新固件；事务已保留")
            } else {
                // The backup is copied into the free incoming slot, verified, and renamed over the
                // target. The backup itself is kept until cleanup.
                val staged = File(journal.directory, change.incoming.name)
                if (staged.exists() && !staged.delete()) throw IOException("无法准备固件恢复副本")
                copy(change.backup, staged) {}
                if (hash(staged) != change.oldSHA) {
                    throw IOException("固件恢复副本校验失败；原件已保留")
                }
                if (!staged.renameTo(change.target)) {
                    throw IOException("无法原子恢复旧固件；原件已保留")
                }
            }
            syncDirectory(change.target.parentFile!!)
        }
        // rolledBack is saved before cleanup, so a crash in cleanup does not run the restores
        // again.
        journal.phase = "rolledBack"
        save(journal)
        cleanup(journal)
    }

    private fun markerMatches(marker: CommitMarker): Boolean {
        // A missing marker counts as not committed. An empty marker, or one over 2 MiB (2,097,152
        // bytes), throws instead of returning false.
        val stamp = regular(marker.file) ?: return false
        if (stamp.bytes !in 1L..2_097_152L) {
            throw IOException("提交指针不是有界普通文件；原件已保留")
        }
        return hash(marker.file, maximum = 2_097_152L) == marker.sha256
    }

    private fun validateMarker(marker: CommitMarker, allowedRoots: List<File>) {
        // The marker must lie under an allowed root, and its digest must be 64 lowercase hex
        // characters.
        allowed(marker.file, allowedRoots)
        if (!marker.sha256.sha()) throw IOException("固件事务提交摘要无效；原件已保留")
    }

    /**
     * Writes journal.pending, fsyncs it, renames it to journal.json, and syncs the directory, so
     * journal.json always holds one complete version.
     */
    private fun save(journal: Journal) {
        val root = JSONObject()
            .put("schemaVersion", 1)
            .put("phase", journal.phase)
            .put(
                "marker",
                JSONObject()
                    .put("path", journal.marker.file.path)
                    .put("sha256", journal.marker.sha256)
            )
        val bytes = root.put(
            "changes",
            JSONArray(journal.changes.map(Change::json))
        ).toString().toByteArray(Charsets.UTF_8)
        // The journal is capped at 4 MiB (4,194,304 bytes), the same limit load accepts.
        if (bytes.size > 4_194_304) {
            throw IOException("固件恢复日志超过预算")
        }
        val temporary = File(journal.directory, "journal.pending")
        if (temporary.exists()) {
            // This call is made only for its throw when journal.pending exists but is not a
            // regular file, such as a link.
            regular(temporary)
        }
        FileOutputStream(temporary).use { output ->
            output.write(bytes)
            output.fd.sync()
        }
        if (!temporary.renameTo(File(journal.directory, "journal.json"))) {
            throw IOException("无法原子保存固件恢复日志")
        }
        syncDirectory(journal.directory)
    }

    /**
     * Parsing is strict. Key sets must match exactly, the schema must be 1 with a known phase,
     * file names must follow the entry index, targets must be unique and outside the recovery
     * root, and old plus next sizes must stay within MAX_TOTAL.
     */
    private fun load(directory: File, allowedRoots: List<File>): Journal {
        val journalFile = File(directory, "journal.json")
        val journalStamp = regular(journalFile)
            ?: throw IOException("固件恢复日志缺失；原件已保留")
        if (journalStamp.bytes !in 1L..4_194_304L) {
            throw IOException("固件恢复日志超过预算")
        }
        val root = JSONObject(journalFile.readText(Charsets.UTF_8))
        root.requireKeys(setOf("schemaVersion", "phase", "marker", "changes"))
        if (root.getInt("schemaVersion") != 1 ||
            root.getString("phase") !in setOf("pending", "committed", "rolledBack")
        ) {
            throw IOException("固件恢复版本无效；原件已保留")
        }
        val markerRoot = root.getJSONObject("marker")
        markerRoot.requireKeys(setOf("path", "sha256"))
        val marker = CommitMarker(File(markerRoot.getString("path")), markerRoot.getString("sha256"))
        validateMarker(marker, allowedRoots)
        val rows = root.getJSONArray("changes")
        if (rows.length() > 1024) {
            throw IOException("固件恢复文件数超过预算")
        }
        val seen = mutableSetOf<String>()
        var requestedBytes = 0L
        val loaded = (0 until rows.length()).map { index ->
            val row = rows.getJSONObject(index)
            row.requireKeys(
                setOf(
                    "target",
                    "incoming",
                    "backup",
                    "oldSHA",
                    "oldStamp",
                    "nextSHA",
                    "nextStamp",
                    "ready"
                )
            )
            val target = allowed(File(row.getString("target")), allowedRoots)
            // directory.parentFile is the recovery root.
            if (target.inside(directory.parentFile!!.canonicalFile) || !seen.add(target.path) ||
                row.getString("incoming") != "$index.incoming" ||
                (!row.isNull("backup") && row.getString("backup") != "$index.backup") ||
                !row.getString("nextSHA").sha()
            ) {
                throw IOException("固件恢复路径或摘要无效")
            }
            val oldSHA = row.takeUnless { it.isNull("oldSHA") }?.getString("oldSHA")
            val oldStamp = row.takeUnless { it.isNull("oldStamp") }?.getJSONObject("oldStamp")?.stamp()
            val nextStamp = row.takeUnless { it.isNull("nextStamp") }?.getJSONObject("nextStamp")?.stamp()
            val ready = row.getBoolean("ready")
            // oldSHA, oldStamp and backup must be all present or all absent, and a ready change
            // must carry nextStamp.
            if ((oldSHA == null) != (oldStamp == null) ||
                (oldSHA == null) != row.isNull("backup") ||
                oldSHA != null && !oldSHA.sha() ||
                ready && nextStamp == null
            ) {
                throw IOException("固件恢复身份不完整")
            }
            requestedBytes += (oldStamp?.bytes ?: 0L) + (nextStamp?.bytes ?: 0L)
            if (requestedBytes > MAX_TOTAL) throw IOException("固件恢复总量超过预算")
            Change(
                target = target,
                incoming = File(directory, "$index.incoming"),
                backup = oldSHA?.let { File(directory, "$index.backup") },
                oldSHA = oldSHA,
                oldStamp = oldStamp,
                nextSHA = row.getString("nextSHA"),
                nextStamp = nextStamp,
                ready = ready
            )
        }
        return Journal(
            directory,
            marker,
            loaded.toMutableList(),
            root.getString("phase")
        )
    }

    private fun JSONObject.stamp(): Stamp {
        // Stamp fields must be non-blank, and bytes must be in 1..MAX_FILE.
        requireKeys(setOf("key", "bytes", "modified", "changed"))
        val loaded = Stamp(
            getString("key"),
            getLong("bytes"),
            getString("modified"),
            getString("changed")
        )
        if (loaded.key.isBlank() ||
            loaded.bytes !in 1L..MAX_FILE ||
            loaded.modified.isBlank() ||
            loaded.changed.isBlank()
        ) {
            throw IOException("固件文件身份无效")
        }
        return loaded
    }

    // Only the journal and the files it names may live in a transaction directory.
    private fun preflightOwned(journal: Journal) {
        // journal.pending is expected because a crash inside save can leave it behind.
        // Subdirectories and links are rejected through regular.
        val expected = buildSet {
            add("journal.json")
            add("journal.pending")
            journal.changes.forEach {
                add(it.incoming.name)
                it.backup?.let { backup -> add(backup.name) }
            }
        }
        (journal.directory.listFiles() ?: throw IOException("无法读取恢复目录")).forEach { child ->
            if (child.name !in expected || regular(child) == null) {
                throw IOException("恢复目录包含未知文件；原件已保留")
            }
        }
    }

    /**
     * Other files go first, then journal.json, then the directory, so the journal remains as long
     * as any staged file or backup it explains remains.
     */
    private fun cleanup(journal: Journal) {
        preflightOwned(journal)
        syncDirectory(journal.directory)
        for (child in journal.directory.listFiles()!!) {
            if (child.name != "journal.json" && !child.delete()) {
                throw IOException("无法清理已完成固件事务；日志已保留")
            }
        }
        if (!File(journal.directory, "journal.json").delete() || !journal.directory.delete()) {
            throw IOException("无法清理已完成固件日志")
        }
        syncDirectory(journal.directory.parentFile!!)
    }

    // Maps the path into the canonical form of an allowed root and rejects paths that pass through links.
    private fun allowed(input: File, allowedRoots: List<File>): File {
        val absolute = input.absoluteFile.normalize()
        // A root matches in either its lexical or its canonical form. Example: an input
        // root/bios/a.bin gives the relative path bios/a.bin. If bios is a symlink, the input's
        // canonicalFile differs from canonicalRoot/bios/a.bin, and this throws.
        val (root, canonicalRoot) = allowedRoots.firstNotNullOfOrNull { allowedRoot ->
            val lexical = allowedRoot.absoluteFile.normalize()
            val canonical = allowedRoot.canonicalFile
            when {
                absolute.inside(lexical) -> lexical to canonical
                absolute.inside(canonical) -> canonical to canonical
                else -> null
            }
        } ?: throw IOException("固件恢复路径超出允许的私有目录；原件已保留")
        val relative = absolute.path.removePrefix(root.path + File.separator)
        val canonical = File(canonicalRoot, relative)
        if (absolute.canonicalFile != canonical) {
            throw IOException("固件路径包含链接；原件已保留")
        }
        // A path that exists must be a regular file, while a missing path is accepted.
        if (absolute.exists()) regular(absolute)
        return canonical
    }

    private fun ensureParents(target: File, allowedRoots: List<File>) {
        val parent = target.parentFile!!
        if (!parent.isDirectory && !parent.mkdirs()) throw IOException("无法创建固件目标目录")
        // The check is repeated after mkdirs, so newly created parent directories are validated as
        // well.
        allowed(target, allowedRoots)
    }

    private fun ensureRoot(root: File) {
        // directorySafe throws for a link or non-directory, so only a missing root is created.
        if (!directorySafe(root) && !root.mkdirs()) {
            throw IOException("无法创建持久固件日志目录")
        }
        if (!directorySafe(root)) throw IOException("固件日志目录不能是链接")
    }

    private fun directorySafe(file: File): Boolean {
        // lstat does not follow links, so a symlink counts as not a directory and throws. Only
        // ENOENT yields false.
        val status = try {
            Os.lstat(file.path)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) return false
            throw IOException("无法读取固件目录身份", error)
        }
        if (!OsConstants.S_ISDIR(status.st_mode)) throw IOException("固件恢复目录不是普通目录")
        return true
    }

    /**
     * The key is device:inode, and null is returned only when the file is missing.
     */
    private fun regular(file: File): Stamp? {
        val status = try {
            Os.lstat(file.path)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) return null
            throw IOException("无法读取固件身份", error)
        }
        if (!OsConstants.S_ISREG(status.st_mode)) {
            throw IOException("固件不是普通文件；原件已保留")
        }
        return Stamp(
            "${status.st_dev}:${status.st_ino}",
            status.st_size,
            status.st_mtime.toString(),
            status.st_ctime.toString()
        )
    }

    /**
     * Reads in 64 KiB blocks, calling checkpoint for each block. The byte count and a second lstat
     * must both match the first stamp. The result is 64 lowercase hex characters, as sha()
     * expects.
     */
    private fun hash(
        file: File,
        checkpoint: () -> Unit = {},
        maximum: Long = MAX_FILE
    ): String {
        val before = regular(file) ?: throw IOException("固件校验文件缺失")
        if (before.bytes !in 0L..maximum) throw IOException("固件校验文件超过预算")
        val digest = MessageDigest.getInstance("SHA-256")
        var observed = 0L
        file.inputStream().use { input ->
            val buffer = ByteArray(64 shl 10)
            while (true) {
                checkpoint()
                val read = input.read(buffer)
                if (read < 0) break
                observed += read
                if (observed > before.bytes) throw IOException("固件在读取时发生变化")
                digest.update(buffer, 0, read)
            }
        }
        if (observed != before.bytes || regular(file) != before) {
            throw IOException("固件在校验时发生变化")
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun copy(input: File, output: File, checkpoint: () -> Unit) {
        // createNewFile fails if the output exists, so an existing file is never overwritten.
        // Callers hash the result afterwards.
        if (!output.createNewFile()) throw IOException("固件私有副本已存在")
        var observed = 0L
        input.inputStream().use { source ->
            output.outputStream().use { sink ->
                val buffer = ByteArray(64 shl 10)
                while (true) {
                    checkpoint()
                    val read = source.read(buffer)
                    if (read < 0) break
                    observed += read
                    if (observed > MAX_FILE) throw IOException("固件副本超过预算")
                    sink.write(buffer, 0, read)
                }
                sink.fd.sync()
            }
        }
    }

    private fun syncDirectory(directory: File) {
        // O_NOFOLLOW makes open fail on a symlink, and fsync on the directory descriptor makes
        // renames and deletions inside it durable.
        val descriptor = Os.open(
            directory.path,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
            0
        )
        try {
            if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                throw IOException("固件日志同步目标不是普通目录")
            }
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    private fun JSONObject.requireKeys(expected: Set<String>) {
        // Sets must be equal, so both an extra key and a missing key fail.
        if (keys().asSequence().toSet() != expected) throw IOException("固件恢复日志包含未知或缺失字段；原件已保留")
    }

    private fun String.sha() = matches(Regex("[0-9a-f]{64}"))

    private fun String.uuid() = try {
        // The round trip requires the canonical lowercase form, so an uppercase UUID parses but is
        // rejected.
        UUID.fromString(this).toString() == this
    } catch (error: Exception) {
        false
    }

    /**
     * The root plus a separator is used as a prefix, so /a/bc is not inside /a/b, and the root
     * itself is not inside.
     */
    private fun File.inside(root: File) = path.startsWith(root.path + File.separator)

    data class CommitMarker(val file: File, val sha256: String)

    private data class Stamp(
        val key: String,
        val bytes: Long,
        val modified: String,
        val changed: String
    ) {
        // ctime (changed) is not compared here, although plain equality compares it.
        fun sameObject(other: Stamp?) =
            other != null && key == other.key && bytes == other.bytes && modified == other.modified

        fun json() = JSONObject()
            .put("key", key)
            .put("bytes", bytes)
            .put("modified", modified)
            .put("changed", changed)
    }

    /**
     * nextStamp and ready are set only after the staged copy has been verified.
     */
    private data class Change(
        val target: File,
        val incoming: File,
        val backup: File?,
        val oldSHA: String?,
        val oldStamp: Stamp?,
        val nextSHA: String,
        var nextStamp: Stamp? = null,
        var ready: Boolean = false
    ) {
        fun json() = JSONObject()
            .put("target", target.path)
            .put("incoming", incoming.name)
            .put("backup", backup?.name ?: JSONObject.NULL)
            .put("oldSHA", oldSHA ?: JSONObject.NULL)
            .put("oldStamp", oldStamp?.json() ?: JSONObject.NULL)
            .put("nextSHA", nextSHA)
            .put("nextStamp", nextStamp?.json() ?: JSONObject.NULL)
            .put("ready", ready)
    }

    /**
     * phase is one of pending, committed or rolledBack.
     */
    private data class Journal(
        val directory: File,
        val marker: CommitMarker,
        val changes: MutableList<Change>,
        var phase: String = "pending"
    )

    /**
     * current is the target stamp seen during planning, which is checked again before the restore.
     */
    private data class Restore(val change: Change, val current: Stamp)

    // Runs with the interrupt flag cleared and restores it afterwards.
    private inline fun <T> runUnstoppable(operation: () -> T): T {
        /**
         * Thread.interrupted() both reads and clears the flag.
         */
        val interrupted = Thread.interrupted()
        return try {
            operation()
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
