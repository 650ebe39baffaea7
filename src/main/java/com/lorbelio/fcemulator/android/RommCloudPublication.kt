/*
 * Publishes groups of save files so that a crash or failure leaves either the whole new group or
 * the whole old group in place. For a single file, atomicPrivate stages a temp file and renames it
 * into place. For a group, publish writes a journal.json write-ahead log inside a UUID-named
 * directory under root, then stages a backup of each old file and an incoming copy of each new one
 * before moving anything. It quarantines deleted targets, renames incoming files onto their
 * targets, verifies the result and saves the committed phase. recover and settle later read
 * leftover journals and then clean them up, roll them back or stop at a conflict. All entry points
 * hold RommCloudSaveStore.publicationLock, and each file is tracked by a Stamp so that a file
 * replaced by another writer is detected rather than overwritten.
 */
package com.lorbelio.fcemulator.android

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object RommCloudPublication {
    /**
     * Identity of one regular file as produced by regular(): key is "device:inode", and modified
     * and changed are further field pairs from the native identity string. The data-class equality
     * compares all four fields, while sameObject ignores changed, so a rename, which keeps the
     * inode, can still match.
     */
    internal data class Stamp(val key: String, val bytes: Long, val modified: String, val changed: String) {
        fun sameObject(other: Stamp?) =
            other != null && key == other.key && bytes == other.bytes && modified == other.modified

        /**
         * Serialized into the journal; stamp() parses it back and requires exactly these four
         * keys.
         */
        fun json() = JSONObject().put("key", key).put("bytes", bytes)
            .put("modified", modified).put("changed", changed)
    }

    /**
     * Per-target record. A null bytes means the target is deleted, and then nextHash is null too.
     * The var fields record progress and are persisted by every journal save: next is the stamp of
     * N.incoming, backup of N.backup, removed of N.removed and rollback of N.restore. ready
     * becomes true only after all staging for the change has finished, and removedNew marks a
     * newly created target that rollback is deleting.
     */
    internal data class Change(
        val target: File,
        val old: Stamp?,
        val oldHash: String?,
        val nextHash: String?,
        val bytes: ByteArray?,
        var next: Stamp? = null,
        var rollback: Stamp? = null,
        var ready: Boolean = false,
        var removedNew: Boolean = false,
        var backup: Stamp? = null,
        var removed: Stamp? = null
    ) {
        /**
         * bytes is not written, so a Change rebuilt by load has null bytes and recovery can work
         * only from the staged files.
         */
        fun json() = JSONObject().put("target", target.path)
            .put("old", old?.json() ?: JSONObject.NULL).put("oldHash", oldHash ?: JSONObject.NULL)
            .put("nextHash", nextHash ?: JSONObject.NULL).put("next", next?.json() ?: JSONObject.NULL)
            .put("rollback", rollback?.json() ?: JSONObject.NULL).put("ready", ready)
            .put("removedNew", removedNew).put("backup", backup?.json() ?: JSONObject.NULL)
            .put("removed", removed?.json() ?: JSONObject.NULL)
    }

    /**
     * phase moves from "pending" to "committed", "rolledBack" or "conflict". owner and hash are
     * the stamp and digest of the journal.json this process last wrote or loaded. They are null
     * before the first save, and readJournal then requires that no journal.json exists yet.
     */
    internal data class Journal(
        val directory: File,
        val changes: List<Change>,
        val binding: String,
        var phase: String = "pending",
        var owner: Stamp? = null,
        var hash: String? = null
    )

    /**
     * Caps both each new file and the sum of all new bytes in one group, which is 32 MiB (33554432
     * bytes).
     */
    private const val MAX_FILE = 32L * 1024 * 1024
    /**
     * Caps the old sizes plus the new sizes of a group, which is 128 MiB; it also bounds the space
     * the backups and incoming copies take.
     */
    private const val MAX_WORK = 128L * 1024 * 1024

    /**
     * Empty input is rejected. Holding the publication lock keeps this from interleaving with a
     * group transaction on the same files.
     */
    fun atomicPrivate(file: File, bytes: ByteArray) = synchronized(RommCloudSaveStore.publicationLock) {
        if (bytes.isEmpty() || bytes.size > 33619980L) {
            throw RommCloudSaveException("invalid")
        }
        // Throws only when the parent is not a directory and cannot be created.
        file.parentFile?.let { it.isDirectory || it.mkdirs() || throw IOException("无法创建私有存档目录") }
        // Identity and digest of the current file, taken before staging, so that a change made by
        // someone else before the rename is caught and the file is not overwritten.
        val previous = regular(file)
        val previousHash = previous?.let { hash(file, maximum = 33619980L) }
        // The temp file sits in the same directory as the target, so renameTo is a rename within
        // one filesystem that replaces the target in one step.
        val temp = File(file.parentFile, ".cloud-${UUID.randomUUID()}")
        // Created exclusively, so an existing file or link at the temp path is never reused.
        val staged = OwnedOutput.open(temp)
        var completed = false
        try {
            staged.use { output ->
                var offset = 0
                while (offset < bytes.size) {
                    val count = minOf(64 * 1024, bytes.size - offset)
                    output.stream.write(bytes, offset, count)
                    offset += count
                }
                // After fsync, the descriptor must still be the single-link inode at the temp
                // path, and its content must hash to the digest of the input.
                output.sync()
                if (!output.matches()) throw IOException("私有存档暂存身份变化")
                if (hash(temp, maximum = 33619980L) != RommCloudSaveClient.sha(bytes)) {
                    throw IOException("私有存档暂存身份变化")
                }
                // Full stamp equality here, including changed, means even a metadata-only change
                // to the target aborts the write.
                if (regular(file) != previous) throw RommCloudSaveException("changed")
                if (previousHash != null && hash(file, maximum = 33619980L) != previousHash) {
                    throw RommCloudSaveException("changed")
                }
                if (!temp.renameTo(file)) throw IOException("无法原子发布私有存档")
                // Set right after the rename, because the temp path now names the published file
                // and the finally block must not try to remove it.
                completed = true
                // The inode created for the temp file must now be the one at the target path.
                if (!output.matches(file)) throw IOException("私有存档发布后身份变化")
                // Fsyncs the directory so that the rename itself survives a crash.
                file.parentFile!!.syncDirectory()
            }
        } finally {
            // Deletes the temp file only if the path still refers to the inode this call created.
            if (!completed) staged.removeIfOwned()
        }
    }

    // The journal callbacks kept in their own files publish through this.
    internal fun save(journal: Journal) = journal.save()

    /**
     * Stages the whole journal in journal.pending and renames it over journal.json, so a reader
     * sees either the previous version or this one. readJournal runs before staging and again just
     * before the rename, so a journal.json that someone else replaced is never overwritten.
     * journalOwner embeds the inode key of the staged file; the rename keeps that inode, and load
     * later rejects any journal.json whose inode differs from the recorded key.
     */
    private fun Journal.save() {
        val previous = File(directory, "journal.json")
        readJournal(previous)
        val pending = File(directory, "journal.pending")
        val staged = OwnedOutput.open(pending)
        var completed = false
        try {
            staged.use { output ->
                val bytes = JSONObject()
                    .put("schema", 1).put("phase", phase).put("binding", binding)
                    .put("journalOwner", output.expectedOwner)
                    .put("changes", JSONArray(changes.map(Change::json))).toString()
                    .toByteArray(Charsets.UTF_8)
                // The same 1 MiB limit that load and hash use when reading a journal back.
                if (bytes.size > 1024 * 1024) throw RommCloudSaveException("invalid")
                output.stream.write(bytes)
                output.sync()
                if (!output.matches()) throw IOException("云存档日志暂存被独立替换")
                // Taken before the rename; since a rename keeps the inode, the published file must
                // be sameObject with it.
                val pendingStamp = regular(pending) ?: throw IOException("日志暂存缺失")
                readJournal(previous)
                if (!pending.renameTo(previous)) throw IOException("无法发布云存档WAL")
                completed = true
                val publishedStamp = regular(previous)
                if (!pendingStamp.sameObject(publishedStamp) || !output.matches(previous)) {
                    throw IOException("日志发布身份变化")
                }
                // From now on, readJournal and cleanup expect exactly this version of
                // journal.json.
                owner = publishedStamp
                hash = RommCloudSaveClient.sha(bytes)
                directory.syncDirectory()
            }
        } finally {
            if (!completed) staged.removeIfOwned()
        }
    }

    /**
     * When owner is null, journal.json must be absent. Otherwise both its stamp and its digest
     * must still equal what the last save or load recorded.
     */
    private fun Journal.readJournal(file: File) {
        if (regular(file) != owner || owner != null && hash(file, maximum = 1024L * 1024) != hash) {
            throw IOException("云存档日志已被独立替换；原件保留")
        }
    }

    /**
     * replacements maps each target to its new bytes, or to null to delete it. checkpoint is
     * called between steps and between 64 KiB chunks; if it throws, the transaction is rolled
     * back. observer receives fixed stage labels.
     */
    fun publish(
        root: File,
        allowedRoots: List<File>,
        binding: String,
        replacements: Map<File, ByteArray?>,
        checkpoint: () -> Unit,
        observer: (String) -> Unit = {}
    ) {
        synchronized(RommCloudSaveStore.publicationLock) {
            // Any unfinished transaction left under root is settled first, so a new group never
            // starts on top of one that has not been resolved.
            recover(root, allowedRoots)
            // binding must be 64 lowercase hex characters. The allowed change count of 1 to 68
            // matches the count that load accepts.
            if (!sha(binding) || replacements.isEmpty() || replacements.size > 68) throw RommCloudSaveException("invalid")
            val seen = mutableSetOf<String>()
            var oldWork = 0L
            var newWork = 0L
            val changes = replacements.map { (target, bytes) ->
                val safeTarget = allowed(target, allowedRoots)
                // Canonical targets must be distinct and must lie outside root, so that no change
                // can overwrite the journal tree itself.
                if (!seen.add(safeTarget.path) || safeTarget.isInside(root.canonicalFile)) {
                    throw RommCloudSaveException("invalid")
                }
                if (bytes != null && (bytes.isEmpty() || bytes.size > MAX_FILE)) throw RommCloudSaveException("invalid")
                newWork += bytes?.size?.toLong() ?: 0L
                // Bounds the running total of new data. For example, two 20 MiB replacements reach
                // 40 MiB on the second entry and the call throws before anything is written.
                if (newWork > MAX_FILE) throw IOException("云存档组新数据超过32 MiB")
                val old = regular(safeTarget)
                // Existing targets must be between 1 byte and MAX_FILE, the same range load
                // accepts for old stamps.
                if (old != null && old.bytes !in 1..MAX_FILE) throw RommCloudSaveException("invalid")
                oldWork += (old?.bytes ?: 0L) + (bytes?.size ?: 0)
                // Each entry adds its old size plus its new size. For example, three pairs of 30
                // MiB old and 10 MiB new reach 120 MiB, and a fourth such pair would fail.
                if (oldWork > MAX_WORK) throw IOException("云存档事务工作集超过128 MiB")
                Change(
                    safeTarget,
                    old,
                    old?.let { hash(safeTarget, checkpoint) },
                    bytes?.let { RommCloudSaveClient.sha(it) },
                    bytes
                )
            }
            root.ensureDirectory()
            // Requires room for all backups and incoming copies plus a 16 MiB margin.
            if (root.usableSpace < oldWork + 16L * 1024 * 1024) {
                throw IOException("云存档事务空间不足")
            }
            // The directory is named by a UUID because recover refuses any child of root whose
            // name is not a canonical UUID.
            val directory = File(root, UUID.randomUUID().toString())
            if (!directory.mkdir()) throw IOException("无法创建持久云存档事务")
            val journal = Journal(directory, changes, binding)
            // First save: owner is null, so journal.json must not exist yet. The root fsync then
            // makes the new directory entry durable.
            journal.save()
            root.syncDirectory()
            try {
                // Staging phase. Only files inside the transaction directory are created here, so
                // a failure at this point leaves every target untouched.
                changes.forEachIndexed { index, change ->
                    checkpoint()
                    change.old?.let {
                        // The stamp of the still-empty backup is saved as soon as the file exists,
                        // so that after a crash preflight can claim a partial backup by its key
                        // alone.
                        copy(change.target, directory.part(index, "backup"), checkpoint) { stamp ->
                            change.backup = stamp
                            journal.save()
                        }
                        // The final stamp, with the full size, replaces the stamp taken at
                        // creation.
                        change.backup = regular(directory.part(index, "backup"))
                        journal.save()
                        // The copy must hash to the digest taken during planning, and the target
                        // must not have changed since then.
                        if (
                            hash(directory.part(index, "backup")) != change.oldHash ||
                            regular(change.target) != it
                        ) {
                            throw RommCloudSaveException("changed")
                        }
                    }
                    change.bytes?.let {
                        val output = directory.part(index, "incoming")
                        // Same pattern as the backup: the empty incoming file is recorded first,
                        // then filled in 64 KiB chunks, fsynced and verified.
                        OwnedOutput.open(output).use { stream ->
                            change.next = regular(output)
                            journal.save()
                            var offset = 0
                            while (offset < it.size) {
                                checkpoint()
                                val count = minOf(64 * 1024, it.size - offset)
                                stream.stream.write(it, offset, count)
                                offset += count
                            }
                            stream.sync()
                            if (!stream.matches() || hash(output) != change.nextHash) {
                                throw RommCloudSaveException("changed")
                            }
                            change.next = regular(output)
                        }
                    }
                    // load requires a completed backup or incoming stamp whenever ready is true,
                    // and settle ignores changes that are not ready.
                    change.ready = true
                    journal.save()
                }
                checkpoint()
                // Every target is checked again before the first one is touched.
                changes.forEach { change ->
                    if (regular(change.target) != change.old ||
                        change.oldHash?.let { hash(change.target) != it } == true) {
                        throw RommCloudSaveException("changed")
                    }
                }
                // Deletions go first. A deleted target is moved into N.removed rather than
                // unlinked, so rollback can rename it back.
                changes.forEachIndexed { index, change ->
                    if (change.nextHash != null) return@forEachIndexed
                    checkpoint()
                    if (change.old != null &&
                        !change.target.renameTo(directory.part(index, "removed"))
                    ) {
                        throw IOException("无法隔离旧即时状态")
                    }
                    if (change.old != null) {
                        // Until this save, preflight recognizes N.removed through change.old,
                        // because the moved file still has the target's inode.
                        change.removed = regular(directory.part(index, "removed"))
                        journal.save()
                    }
                    // The rename crosses two directories, so both are fsynced.
                    change.target.parentFile!!.syncDirectory()
                    directory.syncDirectory()
                    observer("afterResumeRemoved")
                }
                changes.forEachIndexed { index, change ->
                    if (change.nextHash == null) return@forEachIndexed
                    checkpoint()
                    ensureParents(change.target, allowedRoots)
                    // Renaming over an existing target replaces it in one step; the old content is
                    // still held in N.backup.
                    if (!directory.part(index, "incoming").renameTo(change.target)) {
                        throw IOException("无法发布云存档组")
                    }
                    change.target.parentFile!!.syncDirectory()
                    observer("afterReplace")
                }
                checkpoint()
                // Final check: deleted targets are absent, and each replaced target is the staged
                // inode with the expected digest.
                changes.forEach { change ->
                    if (change.nextHash == null) {
                        if (regular(change.target) != null) throw RommCloudSaveException("changed")
                    } else {
                        val next = change.next!!
                        if (!next.sameObject(regular(change.target)) ||
                            hash(change.target) != change.nextHash) {
                            throw RommCloudSaveException("changed")
                        }
                    }
                }
                observer("beforeCommit")
                // Commit point. Once journal.json says committed, recovery only cleans up and
                // never rolls back.
                journal.phase = "committed"
                journal.save()
                observer("afterCommit")
                try {
                    cleanup(journal, observer)
                } catch (_: Exception) {
                    // The commit stands; leftover journal files stay for a later recovery.
                }
            } catch (failure: Exception) {
                // Clears the interrupt flag while recovery runs and sets it again in finally, so
                // the caller still sees the interrupt.
                val interrupted = Thread.interrupted()
                try {
                    // Recovery reloads the journal from disk rather than trusting the in-memory
                    // state. If the commit save had already landed, for example when an observer
                    // threw after it, the call returns normally.
                    val recovered = load(directory, allowedRoots)
                    if (recovered.phase != "committed") settle(recovered, allowedRoots)
                    else {
                        try { cleanup(recovered) } catch (_: Exception) { /* Keep all independent files. */ }
                        // An already committed group counts as published.
                        return
                    }
                } catch (cleanupFailure: Exception) {
                    failure.addSuppressed(cleanupFailure)
                } finally {
                    if (interrupted) Thread.currentThread().interrupt()
                }
                // The original failure is rethrown, with any recovery failure attached as
                // suppressed.
                throw failure
            }
        }
    }

    /**
     * Settles every transaction directory under root in name order. A missing root means there is
     * nothing to do, and more than 128 entries are refused.
     */
    fun recover(
        root: File,
        allowedRoots: List<File>,
        observer: (String) -> Unit = {}
    ) {
        synchronized(RommCloudSaveStore.publicationLock) {
            val interrupted = Thread.interrupted()
            try {
                if (!root.directoryNoFollow()) return
                root.ensureDirectory()
                val children = root.listFiles() ?: throw IOException("无法读取云存档恢复目录")
                if (children.size > 128) throw RommCloudSaveException("invalid")
                children.sortedBy { it.name }.forEach { child ->
                    if (!uuid(child.name) || !child.directoryNoFollow()) {
                        throw IOException("云存档日志目录无效；原件保留")
                    }
                    // An empty directory is a transaction whose files were cleaned up but whose
                    // directory delete did not finish; one holding only journal.pending is left by
                    // a crash before the first journal save was renamed.
                    val names = child.list()
                    // This also matches a directory that cannot be listed (null) only through the
                    // branch that follows; an empty listing satisfies all().
                    if (names != null && names.all { it == "journal.pending" }) {
                        val pending = File(child, "journal.pending")
                        if (regular(pending) != null && !pending.delete()) throw IOException("无法清理已完成的空云事务")
                        if (!child.delete()) throw IOException("无法清理已完成的空云事务")
                        root.syncDirectory()
                        return@forEach
                    }
                    settle(load(child, allowedRoots), allowedRoots, observer)
                }
            } finally {
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }

    /**
     * Brings one loaded journal to a final state. preflight first proves that every file in the
     * directory belongs to this journal. The staged copies of ready changes are then checked,
     * finished phases are cleaned up, and each target is classified as untouched, already
     * restored, needing rollback, or changed by someone else.
     */
    private fun settle(
        journal: Journal,
        roots: List<File>,
        observer: (String) -> Unit = {}
    ) {
        val files = preflight(journal)
        if (journal.phase == "conflict") {
            throw IOException("云存档恢复发现独立进度；双方原件与日志保留，暂不能启动")
        }
        if (journal.phase == "pending") {
            // A journal.pending in the pending phase comes from a save that never renamed. It is
            // deleted only if it still has the stamp and digest that preflight just checked.
            val pending = files.firstOrNull { it.file.name == "journal.pending" }
            if (pending != null) {
                if (regular(pending.file) != pending.stamp ||
                    hash(pending.file, maximum = 1024L * 1024) != pending.hash ||
                    !pending.file.delete()) {
                    throw IOException("未发布的云日志暂存发生变化，保留全部原件")
                }
                journal.directory.syncDirectory()
            }
        }
        journal.changes.forEachIndexed { index, change ->
            if (!change.ready) return@forEachIndexed
            val backup = journal.directory.part(index, "backup")
            // In the pending phase, a ready change with an old file must still have its backup,
            // and any backup present must hash to oldHash.
            if (
                change.old != null &&
                (backup.exists() && hash(backup) != change.oldHash ||
                    journal.phase == "pending" && !backup.exists())
            ) {
                throw IOException("云存档旧副本损坏或缺失；全部原件保留")
            }
            val removed = journal.directory.part(index, "removed")
            if (removed.exists() &&
                (change.old!!.sameObject(regular(removed)) == false || hash(removed) != change.oldHash)
            ) {
                throw IOException("隔离的旧状态已变化；全部原件保留")
            }
            val incoming = journal.directory.part(index, "incoming")
            val incomingHash = change.nextHash
            if (incoming.exists() &&
                (incomingHash == null || !change.next!!.sameObject(regular(incoming)) ||
                    hash(incoming) != incomingHash)) {
                throw IOException("云存档暂存新件已变化")
            }
            val restore = journal.directory.part(index, "restore")
            if (restore.exists()) {
                // A zero-byte rollback stamp means the restore copy was created but never recorded
                // with content. It is dropped only while its key still matches, and the save
                // clears the record.
                if (change.rollback?.bytes == 0L) {
                    // An incomplete rollback copy is dropped when it is still the one recorded.
                    if (regular(restore)?.key != change.rollback?.key || !restore.delete()) {
                        throw IOException("不完整回滚副本归属变化")
                    }
                    change.rollback = null
                    journal.save()
                } else if (change.oldHash == null || hash(restore) != change.oldHash) {
                    throw IOException("云存档回滚副本已变化")
                }
            }
        }
        // Committed and rolled-back transactions only need their files removed.
        if (journal.phase in setOf("committed", "rolledBack")) {
            cleanup(journal, observer)
            return
        }

        var shouldMarkConflict = false
        val rollbackIndexes = mutableSetOf<Int>()
        journal.changes.forEachIndexed { index, change ->
            allowed(change.target, roots)
            // Targets are renamed only after every change is ready, so a change that is not ready
            // has never touched its target.
            if (!change.ready) return@forEachIndexed
            change.old?.let {
                if (hash(journal.directory.part(index, "backup")) != change.oldHash) {
                    throw IOException("云存档旧副本损坏；全部原件保留")
                }
            }
            val current = regular(change.target)
            if (change.nextHash == null) {
                val removed = regular(journal.directory.part(index, "removed"))
                if (removed != null) {
                    if (!change.old!!.sameObject(removed) ||
                        hash(journal.directory.part(index, "removed")) != change.oldHash) {
                        throw IOException("隔离的即时状态已变化")
                    }
                    // The old file sits quarantined. If something has since been created at the
                    // target, that is a conflict; otherwise the file is moved back later.
                    if (current != null) shouldMarkConflict = true else rollbackIndexes += index
                } else if ((change.old == null && current != null) ||
                    (change.old != null && (!change.old.sameObject(current) ||
                        hash(change.target) != change.oldHash))) {
                    shouldMarkConflict = true
                }
                return@forEachIndexed
            }
            val incomingPresent = regular(journal.directory.part(index, "incoming")) != null
            // Created file whose target is still absent: either it was never published, or
            // removedNew shows that rollback already deleted it.
            if (change.old == null && current == null && (incomingPresent || change.removedNew)) {
                // The target is still absent; nothing to undo.
            } else if (change.old != null && change.old.sameObject(current) &&
                hash(change.target) == change.oldHash && incomingPresent) {
                // The old file is still in place and the new one is still staged.
            } else if (change.rollback?.sameObject(current) == true &&
                hash(change.target) == change.oldHash) {
                // The old file has already been restored.
            } else if (change.next?.sameObject(current) == true &&
                hash(change.target) == change.nextHash) {
                // The target is exactly the published new file, so it must be undone.
                rollbackIndexes += index
            } else shouldMarkConflict = true
        }
        // Replacements are undone first, in descending index order. Quarantined deletions are
        // restored only after the conflict check.
        rollbackIndexes.sortedDescending().filter { journal.changes[it].nextHash != null }
            .forEach { index ->
            val change = journal.changes[index]
            val current = regular(change.target)
            val expected = change.next!!
            if (!expected.sameObject(current) || hash(change.target) != change.nextHash) {
                shouldMarkConflict = true
                return@forEach
            }
            // A created file has no old version. removedNew is saved before the delete, so an
            // absent target after a crash counts as already undone.
            if (change.oldHash == null) {
                change.removedNew = true
                journal.save()
                if (regular(change.target) != current || hash(change.target) != change.nextHash) {
                    shouldMarkConflict = true
                    return@forEach
                }
                if (!change.target.delete()) throw IOException("无法撤回未提交云存档")
            } else {
                // The restore copy is made from the backup, which stays intact. Its stamp is saved
                // at creation and again with content, so a crash mid-copy is recognized at the
                // restore check above.
                val rollback = journal.directory.part(index, "restore")
                if (!rollback.exists()) {
                    copy(journal.directory.part(index, "backup"), rollback, {}) {
                        change.rollback = it
                        journal.save()
                    }
                }
                if (hash(rollback) != change.oldHash) {
                    throw IOException("云存档回滚副本无效")
                }
                val rollbackStamp = regular(rollback)
                change.rollback = rollbackStamp
                journal.save()
                observer("beforeRollbackReplace")
                // The target is checked once more just before the rename, so a new file written in
                // the meantime is kept and marked as a conflict.
                if (regular(change.target) != current || hash(change.target) != change.nextHash) {
                    shouldMarkConflict = true
                    return@forEach
                }
                if (!rollback.renameTo(change.target)) {
                    throw IOException("云存档回滚失败；日志保留")
                }
            }
            change.target.parentFile!!.syncDirectory()
            observer("afterRollbackReplace")
        }
        // Changes already rolled back stay rolled back, and quarantined deletions stay where they
        // are. The saved conflict phase makes every later recover throw before it cleans anything.
        if (shouldMarkConflict) {
            journal.phase = "conflict"
            journal.save()
            throw IOException("云存档组含独立写入；仅撤回自身文件，旧状态与全部副本保留并阻止启动")
        }
        rollbackIndexes.filter { journal.changes[it].nextHash == null }.forEach { index ->
            val change = journal.changes[index]
            val removed = journal.directory.part(index, "removed")
            // The target must still be absent and the quarantined file unchanged before it is
            // renamed back.
            if (regular(change.target) != null || !change.old!!.sameObject(regular(removed)) ||
                hash(removed) != change.oldHash || !removed.renameTo(change.target)) {
                throw IOException("无法恢复旧即时状态；日志保留")
            }
            change.target.parentFile!!.syncDirectory()
        }
        journal.phase = "rolledBack"
        journal.save()
        cleanup(journal, observer)
    }

    /**
     * Reads journal.json and rebuilds the Journal, refusing anything it cannot fully account for.
     * The size must be between 1 byte and 1 MiB, and the identity must not change during the read.
     * The key sets must match exactly, and journalOwner must equal the inode key of the file now
     * at that path.
     */
    private fun load(dir: File, roots: List<File>): Journal {
        val journalFile = File(dir, "journal.json")
        val before = regular(journalFile) ?: throw IOException("云存档恢复日志缺失；原件保留")
        if (before.bytes !in 1..(1024L * 1024)) throw IOException("云存档恢复日志超限；原件保留")
        val bytes = RommCloudSaveStore.read(journalFile, 1024L * 1024) ?: throw IOException("云日志缺失")
        if (regular(journalFile) != before) throw IOException("云日志读取中变化")
        val source = bytes.toString(Charsets.UTF_8)
        val root = JSONObject(source)
        root.exact("schema", "phase", "binding", "changes", "journalOwner")
        if (root.getString("journalOwner") != owner(journalFile)) {
            throw IOException("云日志inode不属于其原创建者；原件保留")
        }
        if (root.getInt("schema") != 1 ||
            root.getString("phase") !in setOf("pending", "committed", "rolledBack", "conflict")) {
            throw IOException("云存档WAL版本无效")
        }
        val binding = root.getString("binding")
        if (!sha(binding)) throw IOException("云存档WAL版本无效")
        val array = root.getJSONArray("changes")
        if (array.length() !in 1..68) throw RommCloudSaveException("invalid")
        val seen = mutableSetOf<String>()
        var work = 0L
        var newBytes = 0L
        val changes = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            item.exact("target", "old", "oldHash", "nextHash", "next", "rollback",
                "ready", "removedNew", "backup", "removed")
            // Targets are re-validated against the roots now, and duplicates or paths inside the
            // journal tree are rejected just as publish rejects them.
            val target = allowed(File(item.getString("target")), roots)
            if (!seen.add(target.path) || target.isInside(
                    dir.parentFile!!.canonicalFile)) throw RommCloudSaveException("invalid")
            val old = if (item.isNull("old")) null else stamp(item.getJSONObject("old"))
            val oldHash = if (item.isNull("oldHash")) null else item.getString("oldHash")
            val nextHash = if (item.isNull("nextHash")) null else item.getString("nextHash")
            val next = if (item.isNull("next")) null else stamp(item.getJSONObject("next"))
            val rollback = if (item.isNull("rollback")) null else stamp(item.getJSONObject("rollback"))
            val ready = item.getBoolean("ready")
            val removedNew = item.getBoolean("removedNew")
            val backup = if (item.isNull("backup")) null else stamp(item.getJSONObject("backup"))
            val removed = if (item.isNull("removed")) null else stamp(item.getJSONObject("removed"))
            // The fields must agree with each other. For example, a ready change with an old file
            // whose backup stamp still shows 0 bytes is rejected, because ready is saved only
            // after the backup has been filled.
            val identityValid = old == null == (oldHash == null) && old?.bytes != 0L &&
                oldHash?.let { sha(it) } != false && nextHash?.let { sha(it) } != false &&
                !(nextHash == null && next != null) &&
                !(ready && nextHash != null && next == null) &&
                !(rollback != null && old == null) &&
                !(backup != null && old == null) &&
                !(removed != null && (old == null || nextHash != null || removed.bytes == 0L)) &&
                !(ready && old != null && (backup == null || backup.bytes == 0L))
            if (!identityValid) throw RommCloudSaveException("invalid")
            if (ready && nextHash != null && next!!.bytes == 0L) throw RommCloudSaveException("invalid")
            if (removedNew && !(old == null && nextHash != null)) throw RommCloudSaveException("invalid")
            // The same budgets as publish apply, counting the recorded next sizes as the new data.
            work += (old?.bytes ?: 0L) + (next?.bytes ?: 0L)
            newBytes += next?.bytes ?: 0L
            if (work > MAX_WORK || newBytes > MAX_FILE) throw RommCloudSaveException("invalid")
            Change(target, old, oldHash, nextHash, null, next, rollback, ready,
                removedNew, backup, removed)
        }
        // owner and hash are set to the file just read, so the next save accepts this
        // journal.json.
        return Journal(dir, changes, binding, root.getString("phase"),
            before, RommCloudSaveClient.sha(bytes))
    }

    private fun stamp(value: JSONObject): Stamp {
        value.exact("key", "bytes", "modified", "changed")
        val stamp = Stamp(
            value.getString("key"),
            value.getLong("bytes"),
            value.getString("modified"),
            value.getString("changed")
        )
        // A bytes value of 0 is allowed because stamps taken right after creation are recorded
        // while the file is still empty.
        if (stamp.key.isBlank() || stamp.bytes !in 0..MAX_FILE ||
            stamp.modified.isBlank() || stamp.changed.isBlank()) {
            throw RommCloudSaveException("invalid")
        }
        return stamp
    }

    internal data class CleanupFile(val file: File, val stamp: Stamp, val hash: String)
    /**
     * Every directory entry must be journal.json, a consistent journal.pending, or "index.role"
     * for an index in range; anything else throws. Each file must match its recorded stamp: a
     * zero-byte stamp by key only, a removed file not yet recorded as sameObject with the old
     * stamp, and otherwise by full equality. It must also match any expected digest. The verified
     * stamp and digest of each file are returned for cleanup.
     */
    private fun preflight(journal: Journal): List<CleanupFile> {
        val seen = mutableMapOf<String, CleanupFile>()
        val files = journal.directory.listFiles() ?: throw IOException("云存档WAL不可读")
        files.forEach { file ->
            val stamp = regular(file) ?: throw IOException("云存档WAL文件消失")
            val owned: Stamp?
            val expectedHash: String?
            var objectOnly = false
            when (file.name) {
                "journal.json" -> {
                    owned = journal.owner
                    expectedHash = journal.hash
                }
                "journal.pending" -> {
                    val bytes = RommCloudSaveStore.read(file, 1024L * 1024) ?: throw IOException("云日志暂存缺失")
                    val root = JSONObject(bytes.toString(Charsets.UTF_8))
                    root.exact("schema", "phase", "binding", "changes", "journalOwner")
                    val changes = root.optJSONArray("changes")
                        ?: throw IOException("云日志暂存结构未知")
                    // A pending journal is accepted only if its journalOwner is its own inode key
                    // and its binding and change count match the loaded journal.
                    if (root.getInt("schema") != 1 ||
                        root.getString("phase") !in setOf(
                            "pending", "committed", "rolledBack", "conflict") ||
                        root.optString("journalOwner") != owner(file) ||
                        root.optString("binding") != journal.binding ||
                        changes.length() != journal.changes.size || changes.length() !in 1..68
                    ) throw IOException("云日志暂存归属或版本未知；保留原件")
                    (0 until changes.length()).forEach { index ->
                        val item = changes.getJSONObject(index)
                        item.exact("target", "old", "oldHash", "nextHash", "next",
                            "rollback", "ready", "removedNew", "backup", "removed")
                        if (item.getString("target") != journal.changes[index].target.path ||
                            (if (item.isNull("oldHash")) null else item.getString("oldHash")) !=
                            journal.changes[index].oldHash ||
                            (if (item.isNull("nextHash")) null else item.getString("nextHash")) !=
                            journal.changes[index].nextHash) {
                            throw IOException("云日志暂存计划未知；保留原件")
                        }
                    }
                    // The pending file is checked by its own stamp here; its ownership rests on
                    // the journalOwner comparison above.
                    owned = stamp
                    expectedHash = RommCloudSaveClient.sha(bytes)
                }
                else -> {
                    val suffix = Regex("([0-9]+)\\.(backup|incoming|removed|restore)")
                        .matchEntire(file.name) ?: throw IOException("云存档WAL含未知文件")
                    // toIntOrNull also rejects digit strings too long for an Int.
                    val index = suffix.groupValues[1].toIntOrNull()?.takeIf { it in journal.changes.indices }
                        ?: throw RommCloudSaveException("invalid")
                    val change = journal.changes[index]
                    val role = suffix.groupValues[2]
                    owned = when (role) {
                        "backup" -> change.backup
                        "incoming" -> change.next
                        "removed" -> change.removed ?: change.old
                        "restore" -> change.rollback
                        else -> null
                    }
                    // A stamp taken right after creation has no content yet, so there is no hash to check.
                    expectedHash = when (role) {
                        "backup" -> change.oldHash.takeUnless { owned?.bytes == 0L }
                        "incoming" -> change.nextHash.takeUnless { owned?.bytes == 0L }
                        "removed" -> change.oldHash
                        "restore" -> change.oldHash.takeUnless { owned?.bytes == 0L }
                        else -> null
                    }
                    // Before the removal is recorded, the moved file still carries the target's identity.
                    objectOnly = role == "removed" && change.removed == null
                }
            }
            if (owned == null || if (owned.bytes == 0L) owned.key != stamp.key
                    else if (objectOnly) !owned.sameObject(stamp) else owned != stamp) {
                throw IOException("云存档WAL私有文件被独立采用；全部原件保留")
            }
            val actualHash = hash(file, maximum = if (file.name.startsWith("journal.")) {
                1024L * 1024
            } else MAX_FILE)
            if ((expectedHash != null && actualHash != expectedHash) || regular(file) != stamp) {
                throw IOException("云存档WAL私有文件内容已变化")
            }
            seen[file.name] = CleanupFile(file, stamp, actualHash)
        }
        /**
         * Without journal.json, the directory's other files are not trusted.
         */
        if (!seen.containsKey("journal.json")) throw IOException("云存档日志被独立删除；原件保留")
        return seen.values.toList()
    }

    /**
     * Deletes the verified files with journal.json last; sortedBy on false before true orders it
     * that way. Before each deletion, journal.json must still be the recorded version and the file
     * must still have its preflight stamp and digest. If cleanup stops partway, journal.json
     * remains and a later recover can finish; an emptied directory left behind is removed by
     * recover.
     */
    private fun cleanup(
        journal: Journal,
        observer: (String) -> Unit = {}
    ) {
        val files = preflight(journal)
        observer("afterCleanupPreflight")
        files.sortedBy { it.file.name == "journal.json" }.forEach { cleanup ->
            val journalFile = File(journal.directory, "journal.json")
            if (regular(journalFile) != journal.owner ||
                hash(journalFile, maximum = 1024L * 1024) != journal.hash ||
                regular(journalFile) != journal.owner) {
                throw IOException("云日志在清理前被替换，任何后续副本均保留")
            }
            if (regular(cleanup.file) != cleanup.stamp ||
                hash(
                    cleanup.file,
                    maximum = if (cleanup.file.name.startsWith("journal.")) 1024L * 1024 else MAX_FILE
                ) != cleanup.hash ||
                regular(cleanup.file) != cleanup.stamp
            ) {
                throw IOException("清理前云存档文件已被替换；保留日志")
            }
            if (!cleanup.file.delete()) throw IOException("云存档WAL清理未完成")
        }
        if (!journal.directory.delete()) throw IOException("云存档WAL日志保留待清理")
        journal.directory.parentFile!!.syncDirectory()
    }

    /**
     * For example, index 3 with role "backup" names the file "3.backup" in this directory.
     */
    private fun File.part(index: Int, role: String) = File(this, "$index.$role")

    /**
     * Maps a path into the first root that contains it, either as written or in canonical form.
     * The path is rebuilt under the canonical root, and its canonical form must equal that rebuilt
     * path. For example, under a root /r, a.sav passes, but a saves directory that links elsewhere
     * changes the canonical path and throws. An existing file must also be a regular file.
     */
    private fun allowed(file: File, roots: List<File>): File {
        val absolute = file.absoluteFile.normalize()
        for (candidate in roots) {
            var root = candidate.absoluteFile.normalize()
            val canonicalRoot = candidate.canonicalFile
            if (!absolute.isInside(root)) {
                if (!absolute.isInside(canonicalRoot)) continue
                root = canonicalRoot
            }
            val relative = absolute.path.removePrefix(root.path + File.separator)
            val canonical = File(canonicalRoot, relative)
            if (absolute.canonicalFile != canonical) {
                throw IOException("云存档路径包含链接；原件已保留")
            }
            if (absolute.exists()) regular(absolute)
            return canonical
        }
        throw IOException("云存档恢复路径超出允许的私有目录；原件已保留")
    }

    /**
     * The allowed check runs again after directories are created, so the new parents are checked
     * too.
     */
    private fun ensureParents(file: File, roots: List<File>) {
        val parent = file.parentFile!!
        if (!parent.isDirectory && !parent.mkdirs()) {
            throw IOException("无法创建云存档目标目录")
        }
        allowed(file, roots)
    }

    private fun File.ensureDirectory() {
        if (!directoryNoFollow() && !mkdirs()) throw IOException("无法创建持久云存档日志目录")
        if (!directoryNoFollow()) throw IOException("云存档日志目录不能是链接")
    }

    /**
     * lstat does not follow links. The result is true for a real directory and false when the path
     * is absent; any other file type, including a link, throws.
     */
    private fun File.directoryNoFollow(): Boolean = try {
        val stat = Os.lstat(path)
        if (!OsConstants.S_ISDIR(stat.st_mode)) {
            throw IOException("云存档恢复目录不是普通目录")
        }
        true
    } catch (error: ErrnoException) {
        if (error.errno == OsConstants.ENOENT) false
        else throw IOException("无法读取云存档目录身份", error)
    }

    /**
     * Returns null only when the path is absent; a non-regular file throws. The native identity
     * string must have seven fields whose first three equal the lstat device, inode and size, so
     * both views describe the same file.
     */
    private fun regular(file: File): Stamp? {
        val meta = try {
            Os.lstat(file.path)
        } catch (error: ErrnoException) {
            if (error.errno == OsConstants.ENOENT) return null
            throw IOException("无法读取云存档身份", error)
        }
        if (!OsConstants.S_ISREG(meta.st_mode)) throw IOException("云存档不是普通文件；原件已保留")
        val fields = NativeArchiveTransport.identity(file.absolutePath).split(':')
        if (fields.size != 7 || fields[0] != meta.st_dev.toString() ||
            fields[1] != meta.st_ino.toString() || fields[2] != meta.st_size.toString()) {
            throw IOException("云存档文件身份变化")
        }
        return Stamp("${fields[0]}:${fields[1]}", meta.st_size, "${fields[3]}:${fields[4]}",
            "${fields[5]}:${fields[6]}")
    }

    /**
     * Streams SHA-256 through a descriptor that is proven to belong to the stamped file. Reading
     * past the stamped size, ending short of it, or any stamp change afterwards throws. The result
     * is 64 lowercase hex characters, the form sha() accepts.
     */
    private fun hash(
        file: File,
        checkpoint: () -> Unit = {},
        maximum: Long = MAX_FILE
    ): String {
        val first = regular(file) ?: throw IOException("云存档校验文件缺失")
        if (first.bytes !in 0..maximum) {
            throw IOException("云存档校验文件超过预算")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        var observed = 0L
        openInput(file, first).use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                checkpoint()
                val count = input.read(buffer)
                if (count < 0) break
                observed += count
                if (observed > first.bytes) throw IOException("云存档在读取时发生变化")
                digest.update(buffer, 0, count)
            }
        }
        if (observed != first.bytes || regular(file) != first) {
            throw IOException("云存档在校验时发生变化")
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * O_NOFOLLOW refuses a link as the final component, and O_NONBLOCK keeps the open from waiting
     * if a FIFO has taken the path. fstat then ties the descriptor to the expected inode and size.
     * On success the returned stream takes over the descriptor; on failure the descriptor is
     * closed here.
     */
    private fun openInput(file: File, expected: Stamp): InputStream {
        val descriptor = Os.open(
            file.absolutePath,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or
                OsConstants.O_NONBLOCK or OsConstants.O_CLOEXEC,
            0
        )
        try {
            val current = Os.fstat(descriptor)
            if (!OsConstants.S_ISREG(current.st_mode) ||
                "${current.st_dev}:${current.st_ino}" != expected.key ||
                current.st_size != expected.bytes) {
                throw IOException("云存档读FD不属于所核文件")
            }
            return FileInputStream(descriptor)
        } catch (error: Throwable) {
            Os.close(descriptor)
            throw error
        }
    }

    /**
     * Copies into an exclusively created file and reports its empty stamp through onCreated before
     * any data is written. The source is read through a verified descriptor, must produce exactly
     * its stamped size and must not change. The copy is then fsynced and checked to be still the
     * created inode.
     */
    private fun copy(
        input: File,
        output: File,
        checkpoint: () -> Unit,
        onCreated: (Stamp) -> Unit = {}
    ) {
        val expected = regular(input) ?: throw IOException("云存档副本源缺失")
        OwnedOutput.open(output).use { target ->
            onCreated(regular(output) ?: throw IOException("新副本身份缺失"))
            openInput(input, expected).use { source ->
                val buffer = ByteArray(64 * 1024)
                var copied = 0L
                while (true) {
                    checkpoint()
                    val count = source.read(buffer)
                    if (count < 0) break
                    copied += count
                    if (copied > expected.bytes || copied > MAX_FILE) {
                        throw IOException("云存档副本超过预算")
                    }
                    target.stream.write(buffer, 0, count)
                }
                if (copied != expected.bytes || regular(input) != expected) {
                    throw IOException("云存档复制期间源变化")
                }
            }
            target.sync()
            if (!target.matches()) throw IOException("云存档副本被独立替换")
        }
    }

    /**
     * A write handle that remembers the "device:inode" key of the file it created, so later checks
     * can tell whether the path still names that file.
     */
    private class OwnedOutput(
        val file: File,
        val stream: OutputStream,
        val expectedOwner: String,
        val channel: FileChannel? = null,
        val descriptor: FileDescriptor? = null
    ) : Closeable {
        companion object {
            /**
             * O_CREAT with O_EXCL fails if anything already exists at the path, and O_NOFOLLOW
             * also covers a link. Mode 0600 limits access to the owner. The new inode must be
             * regular, have one link and be the file now at the path. On any failure the
             * descriptor is closed, and the path is deleted only if it still names the inode that
             * was just created.
             */
            fun open(file: File): OwnedOutput {
                var completed = false
                var opener: String? = null
                val descriptor = Os.open(
                    file.absolutePath,
                    OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or
                        OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
                    384 // 0600: owner read/write only
                )
                try {
                    val opened = Os.fstat(descriptor)
                    val current = "${opened.st_dev}:${opened.st_ino}"
                    opener = current
                    if (!OsConstants.S_ISREG(opened.st_mode) ||
                        opened.st_nlink != 1L || owner(file) != current) {
                        throw IOException("云存档WAL独占输出在创建时变化")
                    }
                    val output = OwnedOutput(
                        file,
                        FileOutputStream(descriptor),
                        current,
                        descriptor = descriptor
                    )
                    completed = true
                    return output
                }
                finally {
                    if (!completed) {
                        Os.close(descriptor)
                        if (opener != null) {
                            val owned = try {
                                owner(file) == opener
                            } catch (_: Exception) {
                                false
                            }
                            if (owned) file.delete()
                        }
                    }
                }
            }
        }

        fun sync() {
            if (channel != null) channel.force(true) else requireNotNull(descriptor).sync()
        }

        /**
         * The open inode must keep its key, stay regular and have exactly one link, so no hard
         * link elsewhere shares it, and path must name it. path is the creation path by default,
         * or the rename destination after publishing. Any error counts as no match.
         */
        fun matches(path: File = file): Boolean {
            try {
                when {
                    descriptor != null -> {
                        val opened = Os.fstat(descriptor)
                        if ("${opened.st_dev}:${opened.st_ino}" != expectedOwner ||
                            !OsConstants.S_ISREG(opened.st_mode) || opened.st_nlink != 1L) return false
                    }
                    channel != null && channel.isOpen ->
                        if (Files.getAttribute(path.toPath(), "unix:nlink", LinkOption.NOFOLLOW_LINKS)
                                .let { it as Number }.toLong() != 1L) return false
                    else -> return false
                }
                return owner(path) == expectedOwner
            } catch (_: Exception) {
                return false
            }
        }

        /**
         * Deletes the path only while it still names the inode this handle created; a file put
         * there by someone else is left alone.
         */
        fun removeIfOwned() {
            val owned = try {
                owner(file) == expectedOwner
            } catch (_: Exception) {
                false
            }
            if (owned) file.delete()
        }

        override fun close() = stream.close()
    }

    /**
     * Fsyncs a real directory so that the creations, renames and deletions in it survive a crash.
     * A link or any other file type is refused.
     */
    private fun File.syncDirectory() {
        val descriptor = Os.open(
            path,
            OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW,
            0
        )
        try {
            if (!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) {
                throw IOException("云存档日志同步目标不是普通目录")
            }
            Os.fsync(descriptor)
        } finally {
            Os.close(descriptor)
        }
    }

    /**
     * The key set must equal the expected names exactly, so both extra and missing keys throw.
     */
    private fun JSONObject.exact(vararg names: String) {
        val observed = keys().asSequence().toSet()
        if (observed != names.toSet()) {
            throw IOException("云存档恢复日志包含未知或缺失字段；原件已保留")
        }
    }

    private fun sha(value: String) = Regex("[0-9a-f]{64}").matches(value)
    /**
     * Only the canonical lowercase form round-trips, so an uppercase UUID name is refused.
     */
    private fun uuid(value: String) = try {
        UUID.fromString(value).toString() == value
    } catch (_: Exception) {
        false
    }
    /**
     * A strict descendant test on path strings: /a/b is inside /a, while /a itself and /ab are
     * not.
     */
    private fun File.isInside(root: File) = path.startsWith(root.path + File.separator)
    /**
     * Gives the same "device:inode" key as Stamp.key, and throws for anything that is not a
     * regular file.
     */
    private fun owner(file: File): String {
        val meta = Os.lstat(file.absolutePath)
        if (!OsConstants.S_ISREG(meta.st_mode)) throw IOException("输出不是普通文件")
        return "${meta.st_dev}:${meta.st_ino}"
    }
}
