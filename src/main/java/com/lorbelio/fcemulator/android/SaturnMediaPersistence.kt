/*
 * Polls a backup-media Source at most once per POLL_MILLIS, unless the flush is forced, and passes
 * changed images to a Writer. committedRevision and committedImage hold the last saved write count
 * and content. flush skips the copy when the count is unchanged and skips the write when the
 * content matches. flush and snapshot share this state under the instance lock.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

/**
 * 定期把核心的 Saturn 备份介质镜像写回存档；内容未变化时不重复写入。
 */
class SaturnMediaPersistence(
    private val bytes: Int,
    private val source: Source,
    private val writer: Writer,
    restored: ByteArray?,
    restoredPersisted: Boolean = true
) {
    interface Source {
        /** 备份介质的写入计数。 */
        fun writeCount(): Long

        /** 返回当前备份介质的副本；不可用时返回 null。 */
        fun copy(): ByteArray?
    }

    interface Writer {
        /** 把备份镜像写入存档。 */
        @Throws(Exception::class)
        fun write(bytes: ByteArray)
    }

    private var committedRevision: Long = -1
    private var committedImage: ByteArray? = null
    private var nextPollAt = 0L

    /**
     * For example, an image that was restored but not yet persisted gives revision -1 and no
     * committed image, so a write count of 0 still differs and the next flush writes it.
     */
    init {
        // 恢复的镜像尚未持久化时以 -1 让首次 flush 写回；
        // 只有已持久化的镜像才作为已提交内容。
        committedRevision = if (restored == null || restoredPersisted) 0 else -1
        committedImage = if (restoredPersisted) restored?.clone() else null
    }

    @Synchronized
    fun flush(nowMillis: Long, force: Boolean): Throwable? {
        // Errors are returned, not thrown. On failure the committed state stays as it was, so the
        // next poll retries.
        if (!force && nowMillis < nextPollAt) return null
        nextPollAt = nowMillis + POLL_MILLIS
        return try {
            // 写入计数未变时无需复制镜像。
            val revision = source.writeCount()
            if (revision == committedRevision) return null
            val committed = source.copy()
                ?: throw IOException("Sega Saturn 备份介质不可用")
            if (committed.size != bytes) {
                throw IOException("Sega Saturn 备份介质大小无效")
            }
            if (committedImage == null || !committedImage!!.contentEquals(committed)) {
                writer.write(committed)
            }
            committedImage = committed.clone()
            committedRevision = revision
            null
        } catch (error: Exception) {
            error
        }
    }

    @Synchronized
    fun snapshot(): ByteArray? = committedImage?.clone()

    companion object {
        /** 两次非强制 flush 之间的最短间隔。 */
        const val POLL_MILLIS = 500L
    }
}
