/*
 * Caps temporary disk writes during one preparation. withRoot installs a per-thread ledger tied to
 * a root directory's usable space, and nested calls on the same thread share it. reserve charges
 * bytes against a 12 GiB total while keeping 16 MiB free, and does nothing outside withRoot.
 * preparing reports whether any thread is inside withRoot.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

object RommPreparationBudget {
    const val MAX_TEMPORARY_BYTES: Long = 12L * 1024L * 1024L * 1024L
    private const val FREE_MARGIN: Long = 16L * 1024L * 1024L
    private val local = ThreadLocal<Ledger>()
    private val active = AtomicInteger()

    val preparing: Boolean get() = active.get() > 0

    class Ledger(private val available: () -> Long) {
        var allocated: Long = 0L
            private set

        @Throws(IOException::class)
        fun reserve(bytes: Long) {
            // Comparing against the remaining budget, rather than summing allocated and bytes,
            // cannot overflow.
            if (bytes < 0 || bytes > MAX_TEMPORARY_BYTES - allocated) throw IOException("本次准备累计临时写入超过12 GiB预算")
            if (available() < FREE_MARGIN + bytes) throw IOException("磁盘剩余空间不足，需保留16 MiB余量；尚未发布运行内容")
            allocated += bytes
        }
    }

    fun <T> withRoot(root: File, operation: () -> T): T {
        if (local.get() != null) return operation()
        local.set(Ledger { root.usableSpace })
        active.incrementAndGet()
        try {
            return operation()
        } finally {
            local.remove()
            active.decrementAndGet()
        }
    }

    @Throws(IOException::class)
    fun reserve(bytes: Long) { local.get()?.reserve(bytes) }
}
