/*
 * Runs one quick connection attempt at a time on its own worker thread, through discovery,
 * verification, commit and catalog sync via the backend. Results reach the listener as Events
 * posted through dispatch. Each step re-checks under the instance lock that its ticket is still
 * the active one, so results from a superseded attempt are dropped. An attempt that stops at a
 * supplement, completion or failure clears running, which lets a new start or syncSaved replace
 * it.
 */
package com.lorbelio.fcemulator.android

/**
 * Serializes the quick connection lifecycle. A newer attempt, explicit
 * cancellation or close supersedes all earlier async callbacks.
 */
internal class ServerConnectionQuickAdd(
    private val backend: Backend,
    private val dispatch: ((() -> Unit) -> Unit),
    private val listener: ((Event) -> Unit)
) : AutoCloseable {

    interface Backend {
        fun discover(
            address: ServerConnectionAddress,
            control: ServerConnectionHttp.Control
        ): ServerConnectionDiscoveryResult

        fun verify(
            candidate: ServerConnectionCandidate,
            generation: Long,
            control: ServerConnectionHttp.Control
        ): ServerConnectionVerified

        fun commit(verified: ServerConnectionVerified): ServerConfig
        fun sync(source: ServerConfig, cancellation: RemoteCatalogCancellation): Int
    }

    sealed class Event(val ticket: Long) {
        internal class Working(ticket: Long) : Event(ticket)
        internal class Saved(ticket: Long, val source: ServerConfig) : Event(ticket)
        internal class Supplement(
            ticket: Long,
            val address: String,
            val result: ServerConnectionDiscoveryResult
        ) : Event(ticket)

        internal class Complete(
            ticket: Long,
            val source: ServerConfig,
            val count: Int
        ) : Event(ticket)

        internal class Failed(ticket: Long, val error: Exception, val saved: ServerConfig?) : Event(ticket)
    }

    private class Attempt(val ticket: Long, val raw: String) {
        val coordinator = ServerConnectionCoordinator()
        val cancellation = RemoteCatalogCancellation()
        var thread: Thread? = null
        var saved: ServerConfig? = null
        /**
         * Cleared once the attempt reaches a supplement, completion or failure; while it is true,
         * begin refuses new attempts and busy reports true.
         */
        var running = true
    }

    private var active: Attempt? = null
    /**
     * Bumped by every cancel and by every begin, so tickets never repeat: from 0, the first
     * start's cancel moves revision to 1 and the attempt takes ticket 2, and the next start yields
     * ticket 4.
     */
    private var revision = 0L
    private var closed = false

    @Synchronized
    fun isCurrent(ticket: Long): Boolean = !closed && active?.ticket == ticket

    @Synchronized
    fun busy(): Boolean = active?.running == true

    /**
     * Drops the active attempt so its ticket stops being current, stops its sync and interrupts
     * its worker; the coordinator is closed on a separate daemon thread so the lock isn't held
     * while it closes. Returns that attempt's saved source, or null if there was none.
     */
    @Synchronized
    fun cancel(): ServerConfig? {
        val attempt = active
        active = null
        revision++
        attempt?.cancellation?.cancel()
        attempt?.thread?.interrupt()
        val close = attempt?.coordinator
        if (close != null) {
            Thread({ close.close() }, "FC-Settings-Quick-Cancel").apply {
                isDaemon = true
                start()
            }
        }
        return attempt?.saved
    }

    @Synchronized
    fun start(address: String): Boolean = begin(address, null)

    @Synchronized
    fun syncSaved(address: String, source: ServerConfig): Boolean = begin(address, source)

    private fun begin(address: String, saved: ServerConfig?): Boolean {
        // An attempt paused at a supplement is no longer running, so it passes this check and is
        // replaced by the cancel below.
        if (closed || active?.running == true) return false
        cancel()
        val attempt = Attempt(++revision, address)
        attempt.saved = saved
        active = attempt
        val thread = Thread({ run(attempt) }, "FC-Settings-Quick-Connection")
        attempt.thread = thread
        emit(attempt, Event.Working(attempt.ticket))
        thread.start()
        return true
    }

    private fun emit(attempt: Attempt, event: Event) {
        dispatch {
            // The ticket is checked again when the posted callback runs, so events queued before a
            // cancel, a newer attempt or close never reach the listener.
            if (isCurrent(attempt.ticket)) listener(event)
        }
    }

    private fun requireCurrent(attempt: Attempt) {
        // Interruption counts too, because cancel interrupts the worker thread.
        if (
            !isCurrent(attempt.ticket) ||
            Thread.currentThread().isInterrupted
        ) {
            throw ServerConnectionException(
                ServerConnectionException.Reason.CANCELLED, "连接检查已取消。"
            )
        }
    }

    private fun supplement(
        attempt: Attempt, result: ServerConnectionDiscoveryResult
    ) {
        // Clearing running lets a later start or syncSaved replace this attempt while the
        // supplement is shown.
        synchronized(this) {
            requireCurrent(attempt)
            attempt.running = false
        }
        emit(attempt, Event.Supplement(attempt.ticket, attempt.raw, result))
    }

    private fun run(attempt: Attempt) {
        try {
            if (attempt.saved == null) {
                attempt.coordinator.editAddress(attempt.raw)
                val work = attempt.coordinator.beginDiscovery()
                val result = backend.discover(work.address, work.control)
                requireCurrent(attempt)
                if (!attempt.coordinator.acceptDiscovery(work, result)) return

                // With zero candidates the attempt fails with the discovery's own issue, or with a
                // RESPONSE error if there is none; more than one candidate goes back as a
                // supplement.
                val candidate = result.candidates.singleOrNull()
                if (candidate == null) {
                    if (result.candidates.isEmpty()) {
                        throw result.issue ?: ServerConnectionException(
                            ServerConnectionException.Reason.RESPONSE,
                            "尚未识别到游戏资料库，请检查网址。"
                        )
                    }
                    return supplement(attempt, result)
                }
                // A single RomM candidate, or an unidentified one that isn't SMB, also needs user
                // input instead of automatic verification.
                if (
                    candidate.service == ServerConnectionService.ROMM ||
                    (!candidate.identified &&
                        candidate.service != ServerConnectionService.SMB)
                ) {
                    return supplement(attempt, result)
                }

                val auth = attempt.coordinator.beginVerification()
                val verified = try {
                    backend.verify(candidate, auth.generation, auth.control)
                } catch (error: ServerConnectionException) {
                    if (
                        error.reason != ServerConnectionException.Reason.AUTH &&
                        error.reason != ServerConnectionException.Reason.PERMISSION
                    ) throw error
                    // Authentication and permission failures fall back to a
                    // supplement request instead of failing the attempt.
                    requireCurrent(attempt)
                    return supplement(
                        attempt,
                        ServerConnectionDiscoveryResult(result.candidates, error)
                    )
                }
                if (!attempt.coordinator.acceptVerified(auth, verified)) return
                // Commit runs under the lifecycle lock so a cancellation cannot
                // interleave between the final admission check and the commit.
                synchronized(this) {
                    requireCurrent(attempt)
                    attempt.saved = attempt.coordinator.commit(backend::commit)
                }
                emit(attempt, Event.Saved(attempt.ticket, attempt.saved!!))
            }

            // A syncSaved attempt starts here with the source it was given; a new attempt arrives
            // with the source it just committed.
            requireCurrent(attempt)
            val saved = attempt.saved!!
            val imported = backend.sync(saved, attempt.cancellation)
            synchronized(this) {
                // Completion is considered only while the same ticket is
                // active.
                requireCurrent(attempt)
                attempt.running = false
            }
            emit(attempt, Event.Complete(attempt.ticket, saved, imported))
        } catch (error: Exception) {
            synchronized(this) {
                if (!isCurrent(attempt.ticket)) {
                    return
                }
                attempt.running = false
            }
            emit(attempt, Event.Failed(attempt.ticket, error, attempt.saved))
        } finally {
            attempt.coordinator.close()
        }
    }

    @Synchronized
    override fun close() {
        cancel()
        closed = true
    }
}
