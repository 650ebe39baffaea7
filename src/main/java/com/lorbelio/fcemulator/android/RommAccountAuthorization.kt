/*
 * Captures a server config's account identity as a Work value and decides when to bump its
 * credential generation. It also decides which errors and API paths involve account authorization,
 * and broadcasts changes to registered callbacks. invalidate applies only when the caller's
 * expected Work still equals the current one.
 */
package com.lorbelio.fcemulator.android

import java.util.concurrent.CopyOnWriteArrayList

object RommAccountAuthorization {
    data class Work(
        val source: String,
        val instance: String,
        val address: String,
        val credentials: Long,
        val user: String,
        val epoch: Long
    )

    data class State(val work: Work, val verifiedCredentials: Long)

    /**
     * Copy-on-write lets changed iterate while callbacks are added or removed, even from inside a
     * callback.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    fun work(source: ServerConfig): Work =
        Work(
            source.id,
            source.localInstanceID,
            source.address,
            source.credentialGeneration,
            source.remoteUserID,
            source.accountEpoch
        )

    fun mayInvalidate(current: Work, expected: Work): Boolean =
        current == expected

    fun invalidate(current: State, expected: Work): State =
        if (mayInvalidate(current.work, expected)) {
            // Bumps the generation, for example from 3 to 4, and sets verifiedCredentials to -1 so
            // it no longer matches the new generation.
            State(
                current.work.copy(credentials = current.work.credentials + 1),
                -1L
            )
        } else {
            current
        }

    /**
     * An empty known user never counts as a change.
     */
    fun changedUser(known: String, actual: String): Boolean =
        known.isNotEmpty() && known != actual

    /**
     * A 403 only rejects the account when requiredAccess is set; other statuses never do.
     */
    fun rejects(error: Throwable): Boolean =
        error is RommInvalidAccountException || (
            error is RommHttpException &&
                (error.status == 401 || (error.status == 403 && error.requiredAccess))
        )

    /**
     * Matching is exact on the whole path, so ["roms", "identifiers"] matches but ["roms", "5"]
     * does not.
     */
    fun required(path: List<String>): Boolean =
        listOf(
            listOf("users", "me"),
            listOf("platforms"),
            listOf("roms"),
            listOf("roms", "identifiers")
        ).contains(path)

    fun observe(listener: () -> Unit) {
        listeners.add(listener)
    }

    fun stopObserving(listener: () -> Unit) {
        listeners.remove(listener)
    }

    fun changed() {
        listeners.forEach { it() }
    }
}
