/*
 * Keeps a JSON array of source records in one versioned file under a root directory, and every
 * public call holds a lock shared by all instances whose root has the same canonical path. load
 * returns the decoded current file. If that file is missing, load creates it, either empty or by
 * upgrading the caller's v2 text after first storing that text in its own backup file. Every
 * publish validates the new text and copies the existing file aside. It then calls beforeCommit,
 * writes the new text, reads it back, and restores the old text if the two differ.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONArray
import org.json.JSONException

/** 持久化权威；成功返回前一定已重读校验。 */
class ServerSourceDocument(
    private val root: File,
    private val beforeCommit: () -> Unit = {}
) {
    companion object {
        private val locks = ConcurrentHashMap<String, Any>()
    }

    private val current = File(root, "sources-v3.json")
    // Keyed by canonical path, so two spellings of the same directory still share one lock;
    // entries are never removed from the map.
    private val lock = locks.getOrPut(root.canonicalPath) { Any() }

    fun load(currentV2: () -> String?): JSONArray = synchronized(lock) {
        if (current.isFile) return ServerSourceSchema.decode(read(current))

        if (!root.isDirectory && !root.mkdirs()) throw IOException("无法创建私有来源配置目录")
        val previous = currentV2()
        if (previous == null) publish(ServerSourceSchema.encode(JSONArray()))
        else {
            val original = File(root, "sources-v2-original-${RommIdentity.digest(previous)}.json")
            // 原件若已完整存在，即使后续读取/解析失败，也绝不覆盖它作为升级重试入口。
            if (!original.isFile) RommCatalogDisk.atomic(original, previous)
            else if (read(original) != previous) throw IOException("来源升级备份不一致；原件已保留")
            publish(ServerSourceSchema.upgradeCurrentV2(previous))
        }
        ServerSourceSchema.decode(read(current))
    }

    @Throws(IOException::class, JSONException::class)
    fun write(records: JSONArray) = synchronized(lock) { publish(ServerSourceSchema.encode(records)) }

    fun clear() = synchronized(lock) {
        val empty = ServerSourceSchema.encode(JSONArray())
        RommCatalogDisk.atomic(current, empty)
        if (read(current) != empty) throw IOException("来源清理写入读回不一致")
        // Runs only after the empty document reads back unchanged, so backups and other files in
        // root are deleted only once the cleared state is in place.
        root.listFiles()?.filterNot { it == current }?.forEach { it.deleteRecursively() }
    }

    private fun publish(encoded: String) {
        // Decoding the new text first throws on invalid records before anything on disk changes.
        ServerSourceSchema.decode(encoded)
        val old = if (current.isFile) read(current) else null
        if (old != null) {
            // The old text must also decode, so a corrupt current file is never copied into the
            // previous-version slot.
            ServerSourceSchema.decode(old)
            RommCatalogDisk.atomic(File(root, "sources-v3.previous.json"), old)
        }
        beforeCommit(); RommCatalogDisk.atomic(current, encoded)
        if (read(current) != encoded) {
            if (old != null) RommCatalogDisk.atomic(current, old)
            throw IOException("资料库来源写入读回不一致；原件保留")
        }
    }

    private fun read(file: File): String = RommCatalogDisk.bounded(file, ServerSourceSchema.MAX_BYTES)
}
