/*
 * Persists write-back tasks as a JSON array file capped at 128 entries and 16 MiB. Every read and
 * write holds a lock shared by every queue on the same canonical path. run stores the task as
 * pending and executes it through the client between currency checks. It then settles the task as
 * confirmed, conflict or pending with the error message, only if the stored entry is still the
 * pending copy it wrote.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray

internal class RommWritebackQueue(private val file: File) {
    // One lock per canonical path, shared by every queue on the same file
    private val lock = locks.computeIfAbsent(file.canonicalPath) { Any() }
    /**
     * A null file read yields an empty list, and an oversized array throws instead of being
     * truncated.
     */
    fun read() = synchronized(lock) { RommCloudSaveStore.read(file, 16L shl 20)?.let { JSONArray(it.toString(Charsets.UTF_8)) }?.let { values ->
        if (values.length() > 128) throw IOException("写回任务超过128项")
        (0 until values.length()).map { RommWritebackOperation.from(values.getJSONObject(it)) } } ?: emptyList() }
    fun put(operation: RommWritebackOperation) = synchronized(lock) {
        // A task with the same id is replaced and moved to the end.
        val values = read().filterNot { it.id == operation.id } + operation
        if (values.size > 128) throw IOException("写回任务超过128项，请移除旧任务"); save(values)
    }
    fun remove(id: String) = synchronized(lock) { save(read().filterNot { it.id == id }) }
    private fun save(values: List<RommWritebackOperation>) {
        val encoded = JSONArray(values.map(RommWritebackOperation::json)).toString().toByteArray(Charsets.UTF_8)
        if (encoded.size > 16 shl 20) throw IOException("写回队列超过16 MiB"); RommCloudSaveStore.atomic(file, encoded)
    }
    fun run(operation: RommWritebackOperation, client: RommWritebackClient) {
        client.requireCurrent(operation); val pending = operation.copy(state = "pending", issue = "")
        synchronized(lock) {
            val current = read().singleOrNull { it.id == operation.id }
            // Differences in state and issue alone are ignored, so a failed task can be rerun.
            // Changed contents under the same id abort the run.
            if (current != null && current.copy(state = "pending", issue = "") != pending)
                throw RommWritebackConflict("原写回任务已更换，请重新选择")
            put(pending)
        }
        try { client.requireCurrent(); client.execute(operation); client.requireCurrent(); settle(pending, operation.copy(state = "confirmed", issue = "")) }
        catch (exception: Exception) {
            val state = if (exception is RommWritebackConflict) "conflict" else "pending"
            settle(pending, operation.copy(state = state, issue = exception.message ?: "写回未确认")); throw exception
        }
    }
    private fun settle(expected: RommWritebackOperation, replacement: RommWritebackOperation) = synchronized(lock) {
        // Writes only if the entry is unchanged, so a concurrent removal or replacement is not
        // overwritten.
        if (read().singleOrNull { it.id == expected.id } == expected) put(replacement)
    }
    companion object { private val locks = ConcurrentHashMap<String, Any>() }
}
