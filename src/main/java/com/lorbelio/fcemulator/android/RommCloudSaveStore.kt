/*
 * Keeps a per-scope on-disk store of cloud save data: one queued upload per rom and object pair,
 * up to 128 preserved local versions listed in an index, and a map of agreed hashes. Every public
 * operation holds the companion's publicationLock, which is shared by all instances, so these
 * files change under one monitor. Writes first call reserve, which checks the directory's total
 * size, file count and free disk space, and then call atomic to replace the file. Reads go through
 * read, which refuses links and throws if the file's identity or stat changes during the read.
 */
package com.lorbelio.fcemulator.android

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal class RommCloudSaveStore(root: File, val scope: String) {
    /**
     * Each scope gets its own subdirectory, named by a digest of the scope.
     */
    val directory = File(root, "romm-cloud/${RommIdentity.digest(scope)}")
    /**
     * The payload is a ByteArray, so the generated equals compares it by reference; acknowledge
     * compares it with contentEquals for that reason.
     */
    internal data class Pending(val id: String = UUID.randomUUID().toString(), val scope: String,
        val generation: Long, val romID: String, val contentSHA: String, val objectID: String,
        val kind: String, val slot: String, val emulator: String, val fileName: String,
        val payload: ByteArray, val createdAt: Long = System.currentTimeMillis())
    /**
     * json and from must stay key-for-key matched, because the index file is written by one and
     * read back by the other.
     */
    internal data class Preserved(val id: String, val romID: String, val contentSHA: String,
        val objectID: String, val kind: String, val slot: String, val emulator: String,
        val fileName: String, val hash: String, val bytes: Long, val date: Long) {
        fun json() = JSONObject().put("id", id).put("romID", romID).put("contentSHA", contentSHA)
            .put("objectID", objectID).put("kind", kind).put("slot", slot).put("emulator", emulator)
            .put("fileName", fileName).put("hash", hash).put("bytes", bytes).put("date", date)
        companion object {
            fun from(v: JSONObject) = Preserved(v.getString("id"), v.getString("romID"),
                v.getString("contentSHA"), v.getString("objectID"), v.getString("kind"),
                v.getString("slot"), v.getString("emulator"), v.getString("fileName"),
                v.getString("hash"), v.getLong("bytes"), v.getLong("date"))
        }
    }

    /**
     * The name depends only on romID and objectID, so enqueueing the same pair again overwrites
     * the earlier item.
     */
    private fun queueFile(objectID: String, romID: String) = File(directory,
        "queue/${RommIdentity.digest("$romID:$objectID")}.bin")
    /**
     * payloadHash lets pending reject a record whose payload no longer matches what was queued.
     */
    private fun metadata(item: Pending) = JSONObject().put("id", item.id).put("scope", item.scope)
        .put("generation", item.generation).put("romID", item.romID)
        .put("contentSHA", item.contentSHA).put("objectID", item.objectID).put("kind", item.kind)
        .put("slot", item.slot).put("emulator", item.emulator).put("fileName", item.fileName)
        .put("createdAt", item.createdAt).put("payloadHash", RommCloudSaveClient.sha(item.payload))
    /**
     * Reserves the 12 header bytes plus metadata plus payload and excludes the file being replaced
     * from the total. For example, a 1 MiB payload with 300 bytes of metadata reserves 12 + 300 +
     * 1048576 = 1048888 bytes.
     */
    fun enqueue(item: Pending) = synchronized(publicationLock) {
        if (item.scope != scope || !RommCloudSaveClient.isSHA(item.contentSHA) ||
            item.payload.size == 0 || item.payload.size > 32 * 1024 * 1024)
            throw RommCloudSaveException("invalid")
        RommCloudSaveClient.numeric(item.romID)
        val file = queueFile(item.objectID, item.romID); val encoded = metadata(item).toString()
            .toByteArray(Charsets.UTF_8)
        // The 128-item cap applies only when a new queue file would be added, so replacing an
        // existing pair still succeeds when the queue is full.
        if (!file.exists() && (file.parentFile?.listFiles()?.count { it.isFile } ?: 0) >= 128)
            throw IOException("待上传对象超过128项")
        if (encoded.size > 64 * 1024) throw RommCloudSaveException("invalid")
        reserve(12 + encoded.size.toLong() + item.payload.size.toLong(), file)
        // Record layout: magic, metadata length, metadata JSON, payload length, payload.
        ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use {
                // The three writeInt calls make up the 12-byte overhead counted in reserve and in
                // pending's read limit.
                it.writeInt(0x46435231); it.writeInt(encoded.size); it.write(encoded)
                it.writeInt(item.payload.size); it.write(item.payload) }
        }.toByteArray().let { atomic(file, it) } }
    fun pending(objectID: String, romID: String) = synchronized(publicationLock) {
        // The limit is the largest payload plus the largest metadata plus the 12 header bytes. A
        // missing file gives null rather than an error.
        val bytes = read(queueFile(objectID, romID), 32 * 1024 * 1_024 + 64 * 1_024 + 12) ?:
            return@synchronized null
        DataInputStream(ByteArrayInputStream(bytes)).use {
            if (it.readInt() != 0x46435231) throw RommCloudSaveException("invalid")
            val metaSize = it.readInt()
            // Subtracting 4 makes sure the payload length int still fits after the metadata.
            if (metaSize !in 1..65_536 || metaSize > it.available() - 4)
                throw RommCloudSaveException("invalid")
            val meta = JSONObject(ByteArray(metaSize).also(it::readFully).toString(Charsets.UTF_8))
            val payloadSize = it.readInt()
            // The payload must use exactly the bytes that remain, so a record with trailing data
            // is rejected.
            if (payloadSize !in 1..33_554_432 || payloadSize != it.available())
                throw RommCloudSaveException("invalid")
            val payload = ByteArray(payloadSize).also(it::readFully)
            // The file name is only a digest, so the stored scope, key fields and payload hash are
            // checked against the request.
            if (meta.getString("scope") != scope || meta.getString("objectID") != objectID ||
                meta.getString("romID") != romID ||
                !RommCloudSaveClient.isSHA(meta.getString("contentSHA")) ||
                meta.getString("payloadHash") != RommCloudSaveClient.sha(payload))
                throw RommCloudSaveException("invalid")
            Pending(meta.getString("id"), scope, meta.getLong("generation"), romID,
                meta.getString("contentSHA"), objectID, meta.getString("kind"), meta.getString("slot"),
                meta.getString("emulator"), meta.getString("fileName"), payload, meta.getLong("createdAt")) } }
    /**
     * Deletes the queue file only if it still holds this exact item. If a newer enqueue has
     * replaced it, or it is already gone, nothing is deleted and no error is raised.
     */
    fun acknowledge(item: Pending) = synchronized(publicationLock) {
        val current = pending(item.objectID, item.romID)
        if (current != null && current.id == item.id && current.scope == item.scope && current.generation == item.generation &&
            current.payload.contentEquals(item.payload) &&
            !queueFile(item.objectID, item.romID).delete()) throw IOException("无法确认已上传队列") }
    fun versions(): List<Preserved> = synchronized(publicationLock) {
        val bytes = read(File(directory, "preserved/index.json"), 1024 * 1024) ?: return@synchronized emptyList()
        val array = JSONArray(String(bytes, Charsets.UTF_8))
        if (array.length() > 128) throw RommCloudSaveException("invalid")
        val items = List(array.length()) { index -> Preserved.from(array.getJSONObject(index)) }
        // Each id must round-trip as a canonical UUID string because it names the version's .bin
        // file.
        if (!items.all { (try { UUID.fromString(it.id).toString() == it.id } catch (error: Exception) { false }) &&
                RommCloudSaveClient.isSHA(it.contentSHA) && RommCloudSaveClient.isSHA(it.hash) &&
                it.bytes in 1..32 * 1_024L * 1_024L })
            throw RommCloudSaveException("invalid")
        items }
    /**
     * Writes the data file before the index, so the index is only rewritten once the data it will
     * name is in place. reserve gets 2048 extra bytes for index growth, and the old index still
     * counts toward the budget.
     */
    fun preserve(data: ByteArray, romID: String, contentSHA: String, objectID: String, kind: String,
        slot: String, emulator: String, fileName: String) = synchronized(publicationLock) {
        if (data.isEmpty() || data.size > 32 * 1_024 * 1_024 || !RommCloudSaveClient.isSHA(contentSHA))
            throw RommCloudSaveException("invalid")
        val previous = versions()
        if (previous.size >= 128)
            throw IOException("本机云存档版本已达128份；请先管理旧版本")
        val item = Preserved(UUID.randomUUID().toString(), RommCloudSaveClient.numeric(romID), contentSHA,
            objectID, kind, slot, emulator, fileName, RommCloudSaveClient.sha(data), data.size.toLong(),
            System.currentTimeMillis()); reserve(data.size.toLong() + 2_048)
        atomic(File(directory, "preserved/${item.id}.bin"), data)
        atomic(File(directory, "preserved/index.json"), (previous + item).map(Preserved::json)
            .let(::JSONArray).toString().toByteArray(Charsets.UTF_8))
        item }
    /**
     * Data-class equality means every field must match a current index entry, so a stale Preserved
     * is reported as "changed". The stored bytes are then checked against the recorded size and
     * hash.
     */
    fun versionData(version: Preserved) = synchronized(publicationLock) {
        if (version !in versions()) throw RommCloudSaveException("changed")
        val bytes = read(File(directory, "preserved/${version.id}.bin")) ?:
            throw RommCloudSaveException("invalid")
        if (bytes.size.toLong() != version.bytes || RommCloudSaveClient.sha(bytes) != version.hash)
            throw RommCloudSaveException("invalid")
        bytes }
    private fun agreementKey(romID: String, contentSHA: String, objectID: String) =
        RommIdentity.digest("$romID:$contentSHA:$objectID")
    /**
     * A missing file gives an empty map, and more than 4096 entries is treated as invalid.
     */
    private fun agreements(): JSONObject {
        val bytes = read(File(directory, "agreed.json"), 4 * 1024 * 1024) ?: return JSONObject()
        return JSONObject(String(bytes, Charsets.UTF_8)).also { if (it.length() > 4096) throw RommCloudSaveException("invalid") } }
    /**
     * Returns null when no entry exists. The stored fields are compared with the arguments because
     * the key is only a digest.
     */
    fun agreedHash(romID: String, contentSHA: String, objectID: String) = synchronized(publicationLock) {
        agreements().optJSONObject(agreementKey(romID, contentSHA, objectID))?.let {
        if (it.getString("scope") != scope || it.getString("romID") != romID ||
            it.getString("contentSHA") != contentSHA || it.getString("objectID") != objectID ||
            !RommCloudSaveClient.isSHA(it.getString("hash")))
            throw RommCloudSaveException("invalid"); it.getString("hash") } }
    fun recordAgreement(romID: String, contentSHA: String, objectID: String, hash: String) =
        recordAgreements(romID, contentSHA, mapOf(objectID to hash))
    /**
     * Merges into the existing map, so an entry with the same key is overwritten. The entry and
     * byte budgets are checked after the merge.
     */
    fun recordAgreements(romID: String, contentSHA: String, values: Map<String, String>) =
        synchronized(publicationLock) {
        if (!RommCloudSaveClient.isSHA(contentSHA) || values.any { !RommCloudSaveClient.isSHA(it.value) })
            throw RommCloudSaveException("invalid")
        RommCloudSaveClient.numeric(romID)
        val next = agreements().also { json -> values.forEach { (objectID, hash) ->
            json.put(agreementKey(romID, contentSHA, objectID),
                JSONObject().put("scope", scope).put("romID", romID).put("contentSHA", contentSHA)
                    .put("objectID", objectID).put("hash", hash)) } }
        val bytes = next.toString().toByteArray(Charsets.UTF_8)
        if (next.length() > 4096 || bytes.size > 4 * 1024 * 1024)
            throw IOException("云存档共同版本记录超过预算")
        reserve(bytes.size.toLong(), File(directory, "agreed.json"))
        atomic(File(directory, "agreed.json"), bytes) }
    /**
     * The bytes are validated through versionData before deletion, so they can be written back if
     * rewriting the index fails.
     */
    fun removeVersion(version: Preserved) = synchronized(publicationLock) {
        val previous = versions(); if (version !in previous) throw RommCloudSaveException("changed")
        val data = File(directory, "preserved/${version.id}.bin")
        val validated = versionData(version); val before = identity(data); if (identity(data) != before || !data.delete())
            throw IOException("无法删除所选本机版本")
        // Put the deleted data back if the index could not be rewritten.
        try { atomic(File(directory, "preserved/index.json"),
            previous.filterNot { it.id == version.id }.map(Preserved::json)
                .let(::JSONArray).toString().toByteArray(Charsets.UTF_8)) }
        catch (error: Exception) { if (!exists(data)) atomic(data, validated); throw error } }
    /**
     * Counts every regular file under the directory except the one being replaced. The check fails
     * when the file count passes 385 or when used exceeds MAX_STORED minus additional. For
     * example, 500 MiB used plus a 20 MiB request fails, because 500 > 512 − 20 = 492.
     */
    private fun reserve(additional: Long, replacing: File? = null) {
        if (additional !in 0..MAX_STORED) throw RommCloudSaveException("invalid")
        if (directory.exists()) {
            var count = 0; var used = 0L
            for (file in directory.walkTopDown()) {
                if (!file.isFile || file == replacing) continue
                // Any file that is not a plain regular file stops the reservation as invalid.
                if (!PrivateMediaFile.regular(file)) throw RommCloudSaveException("invalid")
                used += file.length()
                if (++count > 385 || used > MAX_STORED - additional)
                    throw IOException("本账户云存档私有缓存超过512 MiB预算")
            }
        }
        // Walks up to the nearest existing ancestor because the target's directory may not exist
        // yet. That volume must have additional plus 16 MiB usable.
        var space = replacing?.parentFile ?: directory; while (!space.exists()) space = space.parentFile
            ?: break; if (space.usableSpace < additional + 16L * 1024L * 1024L)
            throw IOException("存档空间不足，至少保留16 MiB余量") }
    internal companion object {
        private const val MAX_STORED = 512L * 1024L * 1024L
        @JvmField internal val publicationLock = Any()
        /**
         * lstat does not follow links, so a link counts as existing. ENOENT means absent, and any
         * other errno is rethrown as IOException.
         */
        fun exists(file: File) = try { Os.lstat(file.absolutePath); true } catch (error: ErrnoException) { if (error.errno != OsConstants.ENOENT) throw IOException("无法读取存档身份", error); false }
        fun identity(file: File): String? { if (!exists(file)) return null; val value = file.absolutePath; return NativeArchiveTransport.identity(value) }
        /**
         * Compares the byte arrays by content, and treats two null arrays as a match.
         */
        data class Snapshot(val identity: String?, val bytes: ByteArray?) { fun matches(other: Snapshot) = identity == other.identity && when { bytes == null -> other.bytes == null; else -> other.bytes?.contentEquals(bytes) == true } }
        /**
         * The identity taken before the read must still hold afterwards, or the snapshot is
         * rejected as changed.
         */
        fun snapshot(file: File) = identity(file).let { before -> Snapshot(before, read(file)).also { if (identity(file) != before) throw RommCloudSaveException("changed") } }
        // Reads a regular file only if its identity stays the same before, during and after the read.
        fun read(file: File, maximum: Long = 32L * 1_024L * 1_024L): ByteArray? {
            // O_NOFOLLOW makes opening through a link fail, and O_NONBLOCK keeps the open from
            // blocking on a FIFO. An empty file is rejected rather than returned as null.
            val before = identity(file) ?: return null; val descriptor = Os.open(file.absolutePath, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK, 0)
            return FileInputStream(descriptor).use { input -> val stat = Os.fstat(descriptor); val fields = before.split(':')
                // The first three fields of the seven-part identity must match the opened
                // descriptor's device, inode and size.
                if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_size !in 1..maximum || fields.size != 7 ||
                    fields[0] != stat.st_dev.toString() || fields[1] != stat.st_ino.toString() ||
                    fields[2] != stat.st_size.toString())
                    throw RommCloudSaveException("invalid")
                // A second fstat must show the same inode, size, mtime and ctime, and the number
                // of bytes read must equal the size.
                val bytes = RemoteStore.readBounded(input, maximum.toInt()); val after = Os.fstat(descriptor)
                val inode = after.st_dev == stat.st_dev && after.st_ino == stat.st_ino
                val metadata = after.st_size == stat.st_size && after.st_mtime == stat.st_mtime &&
                    after.st_ctime == stat.st_ctime
                if (!(inode && metadata && bytes.size.toLong() == stat.st_size)) throw RommCloudSaveException("changed")
                bytes }.also { if (identity(file) != before) throw RommCloudSaveException("changed") } }
        /**
         * Every write in this store goes through this one helper.
         */
        fun atomic(file: File, data: ByteArray) = RommCloudPublication.atomicPrivate(file, data) }
}
