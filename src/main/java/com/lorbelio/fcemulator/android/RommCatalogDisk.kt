/*
 * Persists one scope's RomM catalogue as generation directories, each holding JSON shard files of
 * entries plus collections.json, with current.json naming the live generation, scope, entry count,
 * shard count and sync time. A write fills a fresh UUID-named directory and then publishes it by
 * atomically renaming a fsynced temporary manifest over current.json. A read follows that manifest
 * and rejects any generation that breaks a size budget, repeats an id or does not match the
 * recorded count. Every instance opened on the same canonical root shares one lock, so reads and
 * writes on that root are serialized within the process.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The complete RomM catalogue for one scope. Every write first produces a
 * private generation and only then atomically publishes `current.json`, so a
 * crash can never leave a partially applied library.
 */
class RommCatalogDisk(private val root: File) {
    /**
     * Keying by canonical path makes differently spelled paths to one directory share a monitor,
     * and Kotlin's ConcurrentMap.getOrPut uses putIfAbsent, so racing constructors receive the
     * same lock object.
     */
    private val lock = locks.getOrPut(root.canonicalPath) { Any() }

    data class Snapshot(val entries: List<RommEntry>, val collections: JSONArray, val syncedAt: Long)

    fun read(scope: String): Snapshot? = synchronized(lock) { readLocked(scope) }

    private fun readLocked(scope: String): Snapshot? {
        val current = File(root, "current.json")
        if (!current.isFile) return null
        val meta = JSONObject(bounded(current, 64 * 1024))
        // A manifest with another schema or scope is treated as no cache and returns null, while
        // malformed values further down throw instead.
        if (meta.optInt("schemaVersion") != 1 || meta.optString("scope") != scope) return null
        val generation = meta.optString("generation")
        if (!generation.matches(Regex("[a-f0-9-]{36}"))) throw IOException("RomM 缓存世代无效")
        val count = meta.getInt("count")
        val shards = meta.getInt("shards")
        if (count !in 0..100_000 || shards !in 0..1000) throw IOException("RomM 缓存数量无效")
        val files = ArrayList<RommEntry>(count)
        val ids = HashSet<String>()
        val directory = File(root, generation)
        var accumulatedBytes = 0L
        // Each shard may hold up to 4 MiB, but the running total across all shards is capped at 64
        // MiB, so many large shards still fail.
        repeat(shards) { index ->
            val text = bounded(File(directory, "$index.json"), 4 * 1024 * 1024)
            accumulatedBytes += text.toByteArray().size
            if (accumulatedBytes > 64 * 1024 * 1024) throw IOException("RomM 缓存超过累计字节预算")
            val array = JSONArray(text)
            if (array.length() > SHARD_SIZE) throw IOException("RomM 缓存分片过大")
            for (offset in 0 until array.length()) {
                val entry = RommEntry(array.getJSONObject(offset))
                if (!ids.add(entry.id)) throw IOException("RomM 缓存标识重复")
                files += entry
            }
        }
        // Shards can be individually valid yet disagree with the manifest; for example, a count of
        // 300 with shards 2 yields at most 256 entries and throws here.
        if (files.size != count) throw IOException("RomM 缓存分片不完整")
        val collectionsText = bounded(File(directory, "collections.json"), 4 * 1024 * 1024)
        return Snapshot(files, JSONArray(collectionsText), meta.optLong("syncedAt"))
    }

    /**
     * [guard] is invoked before every shard write and before the manifest is
     * published, so callers can abort the write by throwing. The private
     * generation is deleted when any write fails; only a fsynced manifest
     * atomically publishes it.
     */
    fun write(scope: String, entries: List<RommEntry>, collections: JSONArray, guard: () -> Unit = {}) = synchronized(lock) {
        writeLocked(scope, entries, collections, guard)
    }

    private fun writeLocked(scope: String, entries: List<RommEntry>, collections: JSONArray, guard: () -> Unit) {
        require(entries.size <= 100_000)
        if (!root.isDirectory && !root.mkdirs()) throw IOException("无法创建 RomM 私有目录")
        // The previous generation is recorded so that compaction keeps it alongside the new one; a
        // missing or unreadable manifest is tolerated here rather than failing the write.
        val previous = try { JSONObject(bounded(File(root, "current.json"), 64 * 1024)).optString("generation") } catch (_: Exception) { "" }
        val generation = UUID.randomUUID().toString()
        val directory = File(root, generation)
        if (!directory.mkdir()) throw IOException("无法创建 RomM 目录世代")
        var published = false
        try {
            var total = 0L
            // Entries are split into shards of SHARD_SIZE. For example, 300 entries become shards
            // of 128, 128 and 44, and the manifest records shards 3. An empty list writes no shard
            // files and records shards 0.
            val chunks = entries.chunked(SHARD_SIZE)
            chunks.forEachIndexed { index, chunk ->
                guard()
                val text = JSONArray(chunk.map { it.json }).toString()
                total += text.toByteArray().size
                if (total > 64 * 1024 * 1024) throw IOException("RomM 缓存超过累计字节预算")
                val bytes = text.toByteArray().size
                if (bytes > 4 * 1024 * 1024) throw IOException("RomM 缓存分片超过预算")
                File(directory, "$index.json").writeText(text)
            }
            val collectionText = collections.toString()
            if (collectionText.toByteArray().size > 4 * 1024 * 1024) throw IOException("RomM 合集缓存超过预算")
            File(directory, "collections.json").writeText(collectionText)
            val meta = JSONObject()
                .put("schemaVersion", 1).put("scope", scope).put("generation", generation)
                .put("count", entries.size).put("shards", chunks.size).put("syncedAt", System.currentTimeMillis())
            // The last guard call happens after every file is written but before the manifest
            // swap, so an abort here still leaves the old generation live.
            guard()
            atomic(File(root, "current.json"), meta.toString())
            // This flag must be set before compaction, so that the finally block never deletes a
            // directory that current.json already names.
            published = true
            // Best-effort compaction; failures here never affect the published generation.
            root.listFiles()?.filter { it.isDirectory && GENERATION_NAME.matches(it.name) && it.name != generation && it.name != previous }?.forEach { it.deleteRecursively() }
        } finally { if (!published) directory.deleteRecursively() }
    }

    companion object {
        const val SHARD_SIZE = 128
        private val locks = ConcurrentHashMap<String, Any>()
        private val GENERATION_NAME = Regex("[a-f0-9-]{36}")
        fun bounded(file: File, limit: Int): String {
            if (!file.isFile || file.length() > limit) throw IOException("RomM 缓存文件无效或超过预算")
            return file.inputStream().use { String(RemoteStore.readBounded(it, limit)) }
        }
        fun atomic(file: File, text: String) {
            file.parentFile?.mkdirs()
            // The temporary file sits beside the target, so renameTo stays within one directory
            // and replaces the manifest in a single step.
            val temporary = File(file.parentFile, "${file.name}.${UUID.randomUUID()}.tmp")
            try {
                temporary.outputStream().use { it.write(text.toByteArray()); it.fd.sync() }
                // After a successful rename the temporary name no longer exists, so the delete in
                // finally only cleans up after a failed write.
                if (!temporary.renameTo(file)) throw IOException("无法原子发布 RomM 私有记录")
            } finally { temporary.delete() }
        }
    }
}
