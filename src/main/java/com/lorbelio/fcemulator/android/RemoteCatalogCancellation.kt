/*
 * A cooperative cancellation token for catalogue sync work, made of a one-way flag and a registry
 * of cleanup actions keyed by object identity. A thread installs a token with withControl, and
 * code running under it then calls checkpoint, publish and await, or wraps streams with input, so
 * that a cancel or a thread interrupt shows up as InterruptedIOException. cancel runs every
 * registered action once, on a daemon thread. Callers attach a connection, stream or future before
 * blocking on it and detach it afterwards, so that finished resources are not closed later.
 */
package com.lorbelio.fcemulator.android

import java.io.FilterInputStream
import java.io.InputStream
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.util.IdentityHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class RemoteCatalogCancellation {
    /**
     * Only cancel sets this, and nothing clears it, so a cancelled instance stays cancelled for
     * good.
     */
    private val cancelled = AtomicBoolean(false)
    private val lock = Any()
    /**
     * Keyed by identity, so two resources that are equal() still get separate entries, and detach
     * must pass the same object that was attached.
     */
    private val actions = IdentityHashMap<Any, () -> Unit>()

    fun check() {
        // An interrupted thread counts as cancelled even if cancel was never called.
        if (cancelled.get() || Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("资料同步已取消")
        }
    }

    fun cancel() {
        // compareAndSet lets only the first call run the cleanup; later calls return at once.
        if (!cancelled.compareAndSet(false, true)) {
            return
        }
        // Cleanup runs off the caller's thread, so cancel does not wait on disconnect or close
        // calls that may block.
        Thread({
            // The actions are copied and cleared under the lock and then run outside it, so a slow
            // action cannot block attach, detach or publication.
            val actions = synchronized(lock) {
                val values = actions.values.toList()
                actions.clear()
                values
            }
            for (action in actions) {
                // 单个清理动作失败时忽略，其余动作继续执行。
                try {
                    action()
                } catch (ignored: Exception) {
                }
            }
        }, "FC-Catalogue-Cancel").apply {
            isDaemon = true
        }.start()
    }

    private fun <T> publication(block: () -> T): T {
        // 检查与发布动作在同一把锁内执行，取消动作无法插入其间。
        synchronized(lock) {
            check()
            return block()
        }
    }

    private fun attach(key: Any, action: () -> Unit) {
        synchronized(lock) {
            // Attaching the same key again replaces its earlier action.
            this.actions[key] = action
        }
        try {
            // 注册完成后再检查一次，彻底关闭“检查通过后、资源尚未登记、取消请求刚好到达”的时间窗口。
            check()
        } catch (error: Exception) {
            // 已取消时立即执行清理动作，并抛出原始错误。
            detach(key)
            try {
                // Here the cleanup runs on the caller's thread, because cancel's thread has
                // already emptied the map or will not see this entry.
                action()
            } catch (ignored: Exception) {
            }
            throw error
        }
    }

    fun attach(connection: HttpURLConnection) {
        attach(connection) { connection.disconnect() }
    }

    fun attach(resource: AutoCloseable) {
        attach(resource) { resource.close() }
    }

    fun attach(future: Future<*>) {
        attach(future) { future.cancel(true) }
    }

    /**
     * Removes the action without running it.
     */
    fun detach(key: Any) {
        synchronized(lock) {
            actions.remove(key)
        }
    }

    /**
     * Checks run before each read, after each read and when a read fails, so bytes read just as
     * cancel arrives are discarded by a throw. FilterInputStream's read(ByteArray) delegates to
     * the three-argument form, so it is covered too.
     */
    fun input(input: InputStream): InputStream {
        return object : FilterInputStream(input) {
            override fun read(): Int {
                check()
                return try {
                    super.read()
                } catch (error: Exception) {
                    // 读取失败时若已取消，改为抛出统一的取消错误。
                    check()
                    throw error
                }.also { check() }
            }

            override fun read(bytes: ByteArray, offset: Int, length: Int): Int {
                check()
                return try {
                    super.read(bytes, offset, length)
                } catch (error: Exception) {
                    check()
                    throw error
                }.also { check() }
            }
        }
    }

    companion object {
        /**
         * Per thread, so a nested withControl on the same thread replaces the outer token until it
         * returns.
         */
        private val active = ThreadLocal<RemoteCatalogCancellation?>()

        fun current(): RemoteCatalogCancellation? = active.get()

        fun checkpoint() {
            current()?.check()
        }

        /**
         * With no token installed, the block runs directly with no check.
         */
        fun <T> publish(block: () -> T): T {
            val control = current()
            return if (control == null) block() else control.publication(block)
        }

        fun <T> withControl(control: RemoteCatalogCancellation?, block: () -> T): T {
            val previous = active.get()
            active.set(control)
            try {
                control?.check()
                return block().also { control?.check() }
            } finally {
                // A null previous is removed rather than stored, which leaves the ThreadLocal
                // empty as it was before.
                if (previous == null) active.remove() else active.set(previous)
            }
        }

        @Throws(InterruptedException::class, ExecutionException::class)
        fun <T> await(future: Future<T>): T {
            val control = current()
            control?.attach(future)
            return try {
                control?.check()
                future.get().also { control?.check() }
            } catch (interrupted: InterruptedException) {
                if (control == null) throw interrupted
                // Restores the interrupt flag that get cleared, so later checks on this thread
                // also fail.
                Thread.currentThread().interrupt()
                InterruptedIOException("资料同步已取消").also { it.initCause(interrupted) }
                    .let { throw it }
            } catch (error: Exception) {
                control?.check()
                throw error
            } finally {
                control?.detach(future)
            }
        }
    }
}
