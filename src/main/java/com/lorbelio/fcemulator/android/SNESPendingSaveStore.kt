/*
 * Keeps one pending save upload per source and ROM on disk as a small JSON record, together with
 * the server version tag it was based on and a flag for an unresolved conflict. Callers enqueue
 * payloads, acknowledge uploads by generation, mark or resolve conflicts, and adopt downloaded or
 * server versions. Every read and write runs under one process-wide lock shared by all instances.
 * Each write goes through a synced temporary file that is renamed over the record, and each read
 * re-checks the record's identity, sizes and payload hash. Removing a source deletes its bucket
 * and blocks further access to it for the rest of the process.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Arrays
import java.util.Base64
import java.util.HashSet
import java.util.UUID
import kotlin.jvm.JvmStatic
import kotlin.text.Regex
import org.json.JSONObject

class SNESPendingSaveStore @Throws(IOException::class) @JvmOverloads constructor(
    privateContainer: File,
    private val sourceID: String,
    private val romSHA: String,
    directoryName: String = SNES_DIRECTORY
) {
    private val container = privateContainer.absoluteFile
    private val file: File

    init {
        // romSHA must be exactly 64 lowercase hex digits, and sourceID must be 1 to 512
        // characters; anything else fails before any path is built.
        if (sourceID.isEmpty() || sourceID.length > 512 || !SHA256_HEX.matches(romSHA)) {
            throw IOException("SNES 同步身份无效")
        }
        // The bucket directory is named from MegaDriveHardware.sha256 of the UTF-8 sourceID, not
        // from the raw ID.
        val sourceHash = MegaDriveHardware.sha256(sourceID.toByteArray(Charsets.UTF_8))
        // The name must start with a lowercase letter, have 2 to 32 alphanumerics in all, and end
        // in "-sync-v1". For example, "snes-sync-v1" passes, so a name made by directoryFor is
        // still checked here.
        if (!DIRECTORY_NAME.matches(directoryName)) {
            throw IOException("同步目录无效")
        }
        file = File(File(File(container, directoryName), sourceHash), "$romSHA.json")
    }

    @Throws(IOException::class)
    fun read(): Snapshot? = synchronized(LOCK) { readLocked() }

    internal fun enqueueIfUnchanged(
        expected: Snapshot?,
        payload: ByteArray,
        initialETag: String?
    ): Snapshot = synchronized(LOCK) {
        // This is a compare-and-swap: the enqueue only happens if the stored record still equals
        // what the caller read. Nested synchronized on the same LOCK is reentrant, so calling
        // enqueue inside it is fine.
        if (!sameSnapshot(readLocked(), expected)) {
            throw IOException("本机待上传副本已变化，未替换较新的进度")
        }
        enqueue(payload, initialETag)
        readLocked() ?: throw IOException("待上传副本未完成发布")
    }

    internal fun requireSnapshot(expected: Snapshot?) {
        synchronized(LOCK) {
            if (!sameSnapshot(readLocked(), expected)) {
                throw IOException("本机待上传副本已变化，请重新读取")
            }
        }
    }

    @Throws(IOException::class)
    internal fun requireChoiceIfUnchanged(expected: Snapshot) {
        synchronized(LOCK) {
            // The check and the flag change happen under one hold of the lock, so no write can
            // land between them.
            requireSnapshot(expected)
            requireChoice()
        }
    }

    @Throws(IOException::class)
    fun enqueue(payload: ByteArray?, initialETag: String?) {
        if (payload == null || payload.isEmpty() || payload.size > MAX_PAYLOAD_BYTES) {
            throw IOException("SNES 同步载荷大小无效")
        }
        synchronized(LOCK) {
            val current = readLocked()
            // Each enqueue gets a fresh generation, so an acknowledgement for an upload started
            // before this call cannot clear this payload.
            val selectedGeneration = UUID.randomUUID().toString()
            // The stored eTag is kept when a record already exists, and initialETag is then
            // ignored. A null initialETag becomes "".
            val selectedETag = if (current == null) validETag(initialETag) else current.eTag
            // A pending conflict survives new local progress until it is explicitly resolved.
            val preserveConflict = current?.requiresChoice == true
            writeLocked(Snapshot(payload, selectedGeneration, selectedETag, preserveConflict))
        }
    }

    @Throws(IOException::class)
    fun acknowledge(generation: String?, eTag: String?) =
        acknowledge(generation, eTag, explicitChoice = false)

    @Throws(IOException::class)
    fun acknowledgeExplicitChoice(generation: String?, eTag: String?) =
        acknowledge(generation, eTag, explicitChoice = true)

    private fun acknowledge(generation: String?, eTag: String?, explicitChoice: Boolean) {
        // Both the generation and the eTag must be non-empty, and the eTag must pass validETag.
        if (generation.isNullOrEmpty() || validETag(eTag).isEmpty()) {
            throw IOException("SNES 同步确认无效")
        }
        synchronized(LOCK) {
            val current = readLocked()
            if (current?.payload == null) {
                throw IOException("SNES 待同步记录已不存在")
            }
            // Suppose gen A is uploading, gen B is enqueued, then acknowledge(A, "e2") arrives.
            // The record keeps B's payload but takes eTag "e2", so B's next upload builds on the
            // version just confirmed.
            val cleared = generation == current.generation
            writeLocked(
                Snapshot(
                    payload = if (cleared) null else current.payload,
                    generation = if (cleared) "" else current.generation,
                    eTag = eTag!!,
                    // 新进度保留冲突标记；普通/失败确认不能静默取消用户选择。
                    requiresChoice = current.requiresChoice && !explicitChoice
                )
            )
        }
    }

    @Throws(IOException::class)
    fun requireChoice() {
        synchronized(LOCK) {
            val current = readLocked()
            if (current?.payload == null) throw IOException("SNES 待同步记录已不存在")
            // Payload, generation and eTag are kept; only the conflict flag is set.
            writeLocked(Snapshot(current.payload, current.generation, current.eTag, true))
        }
    }

    /** 本机仍有待同步进度或待选择的冲突时，拒绝采纳下载版本。 */
    @Throws(IOException::class)
    fun acceptDownloadedVersion(eTag: String?) {
        if (validETag(eTag).isEmpty()) {
            throw IOException("SNES 下载版本无效")
        }
        synchronized(LOCK) {
            val current = readLocked()
            // A record with no payload and no conflict flag, or no record at all, is the only
            // state that may take a downloaded eTag.
            if (current?.payload != null || current?.requiresChoice == true) {
                throw IOException("本机仍有待同步进度，不能采纳下载版本")
            }
            writeLocked(Snapshot(null, "", eTag!!, false))
        }
    }

    /** 仅在用户明确选择服务器冲突版本时调用；本机待上传与恢复状态必须可原子回滚。 */
    @Throws(IOException::class)
    fun adoptServer(confirmedGeneration: String?, eTag: String?, installation: Installation) {
        if (validETag(eTag).isEmpty()) throw IOException("SNES 下载版本无效")
        synchronized(LOCK) {
            val current = readLocked()
            // The generation check makes sure the user chose the server version against the exact
            // local payload that is still stored.
            if (current == null || current.payload == null || !current.requiresChoice ||
                current.generation != confirmedGeneration) {
                throw IOException("本机待同步进度已变化，请重新确认")
            }
            try {
                installation.install()
                // If this write fails after install succeeded, the catch below still rolls the
                // installation back, so the installed data never runs ahead of the record.
                writeLocked(Snapshot(null, "", eTag!!, false))
            } catch (error: IOException) {
                try {
                    installation.rollback()
                } catch (rollback: IOException) {
                    // The install error stays the cause and the rollback error is attached as
                    // suppressed, so both show up in the trace.
                    throw IOException("服务器进度采纳失败，且本机进度无法回滚；请勿继续覆盖存档", error).also {
                        it.addSuppressed(rollback)
                    }
                }
                throw error
            }
        }
    }

    private fun readLocked(): Snapshot? {
        // 来源已移除后不再读取其同步文件。
        if (sourceDirectoryKey() in REMOVED_SOURCES) return null
        requirePrivatePath()
        if (!file.exists()) return null
        // MAX_RECORD_BYTES is 24 MiB / 3 * 4 + 1 MiB = 34,603,008 bytes. That is room for the
        // Base64 text of the largest payload plus 1 MiB for the other fields.
        if (!file.isFile || file.length() <= 0 || file.length() > MAX_RECORD_BYTES) {
            throw IOException("SNES 同步文件大小或类型无效")
        }
        return try {
            val text = file.inputStream().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    // The cap is checked again while reading because the file can grow after the
                    // length check. The test is written as size > MAX - read so the sum is never
                    // computed and cannot overflow.
                    if (output.size() > MAX_RECORD_BYTES - read) throw IOException("SNES 同步文件过大")
                    output.write(buffer, 0, read)
                }
                output.toByteArray().toString(Charsets.UTF_8)
            }
            val json = JSONObject(text)
            if (json.getInt("version") != 1 || sourceID != json.getString("sourceID") ||
                romSHA != json.getString("romSHA")) {
                throw IOException("SNES 同步文件身份无效")
            }
            val encoded = json.getString("payload")
            val generation = json.getString("generation")
            val payload = if (encoded.isEmpty()) null else Base64.getDecoder().decode(encoded)
            // An empty payload string must go with an empty generation and vice versa. A decoded
            // payload must be 1 byte to 24 MiB, and its hash must match payloadSHA.
            if ((payload == null) != generation.isEmpty() ||
                payload != null && (payload.isEmpty() || payload.size > MAX_PAYLOAD_BYTES) ||
                json.getString("payloadSHA") !=
                    (if (payload == null) "" else MegaDriveHardware.sha256(payload)) ||
                json.get("requiresChoice") !is Boolean) {
                throw IOException("SNES 同步文件内容无效")
            }
            Snapshot(payload, generation, validETag(json.getString("eTag")), json.getBoolean("requiresChoice"))
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            throw IOException("SNES 同步文件损坏", error)
        }
    }

    private fun writeLocked(snapshot: Snapshot) {
        // A removed source cannot be recreated by any later write in this process.
        if (sourceDirectoryKey() in REMOVED_SOURCES) {
            throw IOException("资料库来源已移除，未重建同步队列")
        }
        requirePrivatePath()
        val parent = file.parentFile
        if (parent == null || !parent.isDirectory && !parent.mkdirs()) {
            throw IOException("无法创建 SNES 同步目录")
        }
        // The path is checked again after mkdirs, because directories may have been created
        // between the two checks.
        requirePrivatePath()
        // The temporary name has the form "<romSHA>.json.tmp-<uuid>", which matches SYNC_FILE, so
        // leftovers are still removable by removeSource.
        val temporary = File(parent, "${file.name}.tmp-${UUID.randomUUID()}")
        try {
            val json = JSONObject()
                .put("version", 1)
                .put("sourceID", sourceID)
                .put("romSHA", romSHA)
                .put("payload", snapshot.payload?.let { Base64.getEncoder().encodeToString(it) }.orEmpty())
                .put("payloadSHA", snapshot.payload?.let(MegaDriveHardware::sha256).orEmpty())
                .put("generation", snapshot.generation)
                .put("eTag", validETag(snapshot.eTag))
                .put("requiresChoice", snapshot.requiresChoice)
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            if (bytes.size > MAX_RECORD_BYTES) throw IOException("SNES 同步文件过大")
            temporary.outputStream().use {
                it.write(bytes)
                it.flush()
                // Syncing before the rename makes sure the published record already holds the
                // complete bytes.
                it.fd.sync()
            }
            if (file.exists() && !file.isFile) throw IOException("SNES 同步路径不是普通文件")
            // On POSIX file systems the rename replaces the old record in one step, so readers see
            // either the old or the new JSON.
            if (!temporary.renameTo(file)) throw IOException("SNES 同步记录发布失败")
        } catch (error: IOException) {
            if (temporary.exists()) temporary.delete()
            throw error
        } catch (error: Exception) {
            if (temporary.exists()) temporary.delete()
            throw IOException("SNES 同步记录保存失败", error)
        } finally {
            if (temporary.exists()) temporary.delete()
        }
    }

    private fun requirePrivatePath() {
        var current: File? = file
        // The walk covers the record and every directory below container, but not container
        // itself. Each level must not be a link, and each directory level that exists must really
        // be a directory.
        while (current != null && current != container) {
            if (current.isSymbolicLink()) throw IOException("SNES 同步路径不允许符号链接")
            if (current != file && current.exists() && !current.isDirectory) {
                throw IOException("SNES 同步目录无效")
            }
            current = current.parentFile
        }
    }

    /**
     * The canonical path is used as the REMOVED_SOURCES key, so different spellings of the same
     * container map to one entry.
     */
    private fun sourceDirectoryKey(): String = file.parentFile!!.canonicalPath

    class Snapshot(
        payload: ByteArray?,
        @JvmField val generation: String,
        @JvmField val eTag: String,
        @JvmField val requiresChoice: Boolean
    ) {
        @JvmField
        val payload = payload?.clone()
    }

    /**
     * install is run by adoptServer under LOCK; rollback is called only when install or the
     * following record write throws IOException.
     */
    interface Installation {
        @Throws(IOException::class)
        fun install()

        @Throws(IOException::class)
        fun rollback()
    }

    companion object {
        const val SNES_DIRECTORY = "snes-sync-v1"
        private val DIRECTORY_NAME = Regex("[a-z][A-Za-z0-9]{1,31}-sync-v1")
        private val SHA256_HEX = Regex("[0-9a-f]{64}")
        private val SYNC_FILE = Regex("[0-9a-f]{64}\\.json(?:\\.tmp-[0-9a-f-]{36})?")
        private const val MAX_PAYLOAD_BYTES = 24 * 1024 * 1024
        /**
         * This adds 1 MiB to the Base64 size of the largest payload; see readLocked for the worked
         * number.
         */
        private const val MAX_RECORD_BYTES = MAX_PAYLOAD_BYTES / 3 * 4 + 1024 * 1024
        /**
         * One lock is shared by every store, whatever its directory or source, and localWriteLock
         * hands it out so other code can take part in the same ordering.
         */
        private val LOCK = Any()
        /**
         * Entries are only ever added, so a removed bucket stays blocked until the process ends.
         */
        private val REMOVED_SOURCES: MutableSet<String> = HashSet<String>()

        @JvmStatic
        fun directoryFor(system: String): String = if (system == "snes") SNES_DIRECTORY else "$system-sync-v1"

        @JvmStatic
        fun localWriteLock(): Any = LOCK

        /**
         * 仅删除该来源同步身份自己的桶目录，不递归删除同步根目录。
         */
        @JvmStatic
        @JvmOverloads
        @Throws(IOException::class)
        fun removeSource(privateContainer: File, sourceID: String, directoryName: String = SNES_DIRECTORY) {
            // Only the store's bucket directory is used here, and that directory does not depend
            // on romSHA.
            val store = SNESPendingSaveStore(
                privateContainer,
                sourceID,
                "0".repeat(64),
                directoryName
            )
            synchronized(LOCK) {
                // The source is marked removed before deletion, so it stays blocked even if the
                // cleanup below fails. A missing directory only records the mark.
                REMOVED_SOURCES += store.sourceDirectoryKey()
                store.requirePrivatePath()
                val directory = store.file.parentFile ?: return@synchronized
                if (!directory.exists()) return@synchronized
                val children = directory.listFiles() ?: throw IOException("无法读取SNES同步目录")
                // 删除前先整体确认来源桶形状；多余/目录/链接停止清理，不能被半清空。
                children.forEach { child ->
                    if (!child.name.matches(SYNC_FILE) || child.isSymbolicLink() || !child.isFile) {
                        throw IOException("SNES同步目录含非预期文件，未清理")
                    }
                }
                // Deletion starts only after every child has passed the check above. The root
                // named by directoryName is never deleted.
                children.forEach { child ->
                    if (!child.delete()) throw IOException("无法清理 SNES 同步文件")
                }
                if (!directory.delete()) throw IOException("无法清理 SNES 同步目录")
            }
        }

        private fun File.isSymbolicLink(): Boolean {
            // The parent is resolved first, so a differing canonical path can only come from the
            // last name component being a link. Links in the parents are caught when the walk in
            // requirePrivatePath reaches them.
            val realParent = parentFile?.let { File(it.canonicalPath) }
            val normalized = if (realParent == null) this else File(realParent, name)
            return normalized.canonicalFile != normalized.absoluteFile
        }

        internal fun sameSnapshot(left: Snapshot?, right: Snapshot?): Boolean {
            // Two nulls count as equal; one null and one record do not. Payloads are compared by
            // content with Arrays.equals.
            if (left == null || right == null) return left == null && right == null
            return left.generation == right.generation &&
                left.eTag == right.eTag &&
                left.requiresChoice == right.requiresChoice &&
                Arrays.equals(left.payload, right.payload)
        }

        private fun validETag(value: String?): String {
            // A null eTag becomes "", which callers treat as missing. Values longer than 512
            // characters, or containing CR or LF, are rejected before they reach the JSON record.
            if (value == null) return ""
            if (value.length > 512 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
                throw IOException("SNES 同步版本无效")
            }
            return value
        }
    }
}
