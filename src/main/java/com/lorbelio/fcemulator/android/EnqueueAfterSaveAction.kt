/*
 * Runs after a save ticket is produced. If cloud saving is on and the game's server config exists,
 * it confirms the account is current. It then hands the ticket to the automatic executor, with
 * lookups that re-find the game, re-check enablement and build a session.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal class EnqueueAfterSaveAction(
    private val application: Context,
    private val game: Game,
    private val mediaOnly: Boolean,
) : (RommCloudSaveProducer.Ticket) -> Unit {
    override fun invoke(ticket: RommCloudSaveProducer.Ticket) {
        if (!RommCloudSaveSession.enabled(application, game)) return
        val config = ServerConfig.find(application, game.remoteSourceID) ?: return
        // Captured before queuing so the background task can tell whether the account's
        // authorization changed in the meantime.
        val work = RommAccountAuthorization.work(config)
        ServerConfig.requireCurrentRomm(application, config)
        RommCloudSaveSession.automatic.execute {
            try {
                RommCloudSaveProducer.enqueue(
                    ticket,
                    { GameLibrary.find(application, ticket.gameID) },
                    { RommCloudSaveSession.enabled(application, it) },
                    { fresh ->
                        ServerConfig.requireCurrentRomm(application, config)
                        val current = ServerConfig.find(application, fresh.remoteSourceID)
                        // A missing config or different authorization for the refreshed game
                        // aborts session creation.
                        if (current == null || RommAccountAuthorization.work(current) != work) {
                            throw RommCloudSaveException("changed")
                        }
                        // The account check runs again after the session is built, so a switch
                        // during creation is still caught.
                        RommCloudSaveSession.create(application, fresh).also {
                            ServerConfig.requireCurrentRomm(application, config)
                        }
                    },
                    mediaOnly,
                )
            } catch (_: Exception) {
                // Failures are ignored here.
            }
        }
    }
}
