/*
 * Decides whether a RomM game's newly committed media may start a cloud save upload, and then runs
 * that upload. afterCommittedMedia snapshots the game's RomM fields and the current media
 * generation into a Ticket, and dispatches it only if the snapshot still holds. enqueue later
 * resolves the game again and re-checks the ticket before and after opening a session and while
 * capturing. A change to the game or to the media generation in between drops the work without an
 * error. Game fields are read inside synchronized(game).
 */
package com.lorbelio.fcemulator.android

import java.util.Locale
import org.json.JSONObject

object RommCloudSaveProducer {
    class Ticket(
        val gameID: String,
        val sha: String,
        private val runtime: List<Any?>,
        private val mediaGeneration: () -> String,
        private val committedGeneration: String
    ) {
        /**
         * The game fields are compared under the game lock, but the media generation is read after
         * the lock is released; a null runtime(game) never equals the stored non-null list.
         */
        fun matches(game: Game): Boolean {
            return synchronized(game) {
                game.isRomm &&
                    game.rommPrepared &&
                    sha == game.canonicalContentSHA256 &&
                    runtime == runtime(game)
            } && mediaGeneration() == committedGeneration
        }
    }

    internal fun runtime(game: Game): List<Any?>? {
        return synchronized(game) {
            val entry = runCatching { RommEntry(JSONObject(game.rommEntryJSON)) }.getOrNull()
            // Unparsable entry JSON, a missing entry or content that cannot be reused gives null,
            // which aborts afterCommittedMedia and makes any existing ticket stop matching.
            if (entry == null || entry.missing || !RommContentIdentity.canReuse(entry)) return null
            val stableIdentity = runCatching { RommContentIdentity.of(entry) }.getOrNull() ?: return null
            // List equality compares element by element, so a change to any one of these fields
            // invalidates a ticket.
            listOf(
                game.id,
                game.remoteSourceID,
                game.rommScope,
                entry.id,
                stableIdentity,
                game.rommPackageGameID,
                game.system,
                game.mapper,
                game.hardwareManifest,
                game.arcadeDriverID,
                game.arcadeRuntimeDescriptor,
                game.localFile,
                game.canonicalContentSHA256,
                game.remoteRomSHA256,
                game.rommPrepared,
                game.manifestKey,
                game.neoGeoBootPreference,
                game.snesFirmwareSHA256,
                game.snesCoprocessorFirmwareSHA256
            )
        }
    }

    fun afterCommittedMedia(
        game: Game,
        actualSHA: String?,
        mediaGeneration: () -> String,
        dispatch: (Ticket) -> Unit
    ) {
        // The generation is captured before the game checks, so a media commit that happens after
        // this point makes the ticket fail matches.
        val generation = mediaGeneration()
        val ticket = synchronized(game) {
            // The SHA is lowercased only for the format check; the comparison with the canonical
            // SHA ignores case anyway.
            if (!game.isRomm || !game.rommPrepared || actualSHA == null ||
                !RommCloudSaveClient.isSHA(actualSHA.lowercase(Locale.ROOT)) ||
                !actualSHA.equals(game.canonicalContentSHA256, ignoreCase = true)
            ) return
            Ticket(
                game.id,
                game.canonicalContentSHA256,
                runtime(game) ?: return,
                mediaGeneration,
                generation
            )
        }
        if (ticket.matches(game)) dispatch(ticket)
    }

    fun enqueue(
        ticket: Ticket,
        resolve: () -> Game?,
        enabled: (Game) -> Boolean,
        open: (Game) -> RommCloudSaveSession,
        mediaOnly: Boolean
    ) {
        val game = resolve() ?: return
        if (!ticket.matches(game) || !enabled(game)) return
        val session = open(game)
        // The same checks repeat after open, so a change made while the session was opening still
        // stops the upload.
        if (!ticket.matches(game) || !enabled(game)) return
        session.checkCurrent()
        val captured = session.captureProducerObjects(mediaOnly) { ticket.matches(game) }
        if (!enabled(game)) return
        // Every captured object is queued before any upload starts.
        val queued = captured.map { it to session.queueCaptured(it.objectValue, it.payload) }
        queued.forEach { (snapshot, pending) -> session.uploadQueued(snapshot.objectValue, pending) }
    }
}
