/*
 * Owns a native handle where 0 means closed. ensureOpen throws IllegalStateException once the
 * handle is closed. close is synchronized and repeatable, and destroy runs only for a nonzero
 * handle.
 */
package com.lorbelio.fcemulator.android

abstract class EmulatorSession {
    protected var handle: Long = 0

    protected abstract fun closedMessage(): String
    protected abstract fun destroy(handle: Long)

    protected fun ensureOpen() {
        check(handle != 0L) { closedMessage() }
    }

    @Synchronized
    open fun close() {
        if (handle != 0L) {
            destroy(handle)
            handle = 0
        }
    }
}
