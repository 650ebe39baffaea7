package com.lorbelio.fcemulator.android

import java.io.IOException

/**
 * Writes the memory card image only when its content changed since the last commit.
 * The write revision is recorded only after a successful write, so a failed write is
 * retried on the next flush.
 */
internal class PlayStationCardPersistence @JvmOverloads constructor(
    private val source: Source,
    private val writer: Writer,
    restoredCard: ByteArray?,
    restoredPersisted: Boolean = true,
) {
    interface Source {
        fun writeCount(): Long
        fun copyCard(): ByteArray?
    }

    fun interface Writer {
        @Throws(Exception::class)
        fun write(bytes: ByteArray)
    }

    /**
     * An unpersisted restored card starts at -1, so a source revision of 0 still gets written.
     */
    private var committedRevision = if (restoredCard == null || restoredPersisted) 0L else -1L
    private var committedImage: ByteArray? = if (restoredPersisted) restoredCard?.copyOf() else null
    private var nextPollAt = 0L

    @Synchronized
    fun flush(nowMillis: Long, force: Boolean): Throwable? {
        // Unforced flushes run at most once per 500 ms: a flush at 1000 skips calls until 1500.
        if (!force && nowMillis < nextPollAt) return null
        // The window advances even when this flush then fails.
        nextPollAt = nowMillis + POLL_MILLIS
        return try {
            val revision = source.writeCount()
            if (revision == committedRevision) return null
            val observed = source.copyCard()
                ?: throw IOException("Memory card image unavailable")
            if (observed.size != 128 * 1024)
                throw IOException("Memory card must be 128 KiB")

            // Identical content skips the write but still records the revision.
            if (committedImage == null || !committedImage.contentEquals(observed)) {
                writer.write(observed)
            }
            committedImage = observed.copyOf()
            committedRevision = revision
            null
        } catch (e: Exception) {
            e
        }
    }

    /** Saves the current card before its full-card image leaves the persistence owner. */
    @Synchronized
    @Throws(SaveFailure::class)
    fun <T> capture(nowMillis: Long, checkpoint: (ByteArray?) -> T): T {
        // A forced flush ignores the poll window, and any failure stops the checkpoint.
        flush(nowMillis, true)?.let { throw SaveFailure(it) }
        return checkpoint(snapshot())
    }

    @Synchronized
    fun snapshot(): ByteArray? = committedImage?.copyOf()

    class SaveFailure(cause: Throwable) : IOException("Memory card save failed", cause)

    companion object { const val POLL_MILLIS = 500L }
}
