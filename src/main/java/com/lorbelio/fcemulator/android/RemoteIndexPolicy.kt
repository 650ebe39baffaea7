package com.lorbelio.fcemulator.android

import kotlin.jvm.JvmStatic

/** Proof required before a remote index can be trusted as unchanged. */
object RemoteIndexPolicy {
    /**
     * Null becomes "", so isEmpty means neither validator is known.
     */
    class Validators(eTag: String?, lastModified: String?) {
        @JvmField val eTag: String = eTag ?: ""
        @JvmField val lastModified: String = lastModified ?: ""
        val isEmpty: Boolean get() = eTag.isEmpty() && lastModified.isEmpty()
    }

    @JvmField val NONE = Validators("", "")

    @JvmStatic
    fun conditionalValidators(
        catalogUsable: Boolean,
        storedETag: String?,
        storedLastModified: String?,
        catalogETag: String?,
        catalogLastModified: String?,
        catalogClient: String?,
        currentClient: String?
    ): Validators {
        // Validators are sent only for a usable catalog built by the same non-empty client. The
        // stored validators must also exactly match the catalog's. Otherwise NONE is returned.
        if (!catalogUsable) return NONE
        val client = catalogClient.orEmpty()
        if (client.isEmpty() || client != currentClient.orEmpty()) return NONE
        val etag = storedETag.orEmpty()
        val lastModified = storedLastModified.orEmpty()
        if (etag.isEmpty() && lastModified.isEmpty()) return NONE
        if (etag != catalogETag.orEmpty() || lastModified != catalogLastModified.orEmpty()) return NONE
        return Validators(etag, lastModified)
    }

    /**
     * A null or empty sent set never accepts not-modified, even for a usable catalog.
     */
    @JvmStatic
    fun acceptsNotModified(sent: Validators?, catalogUsable: Boolean): Boolean =
        catalogUsable && sent?.isEmpty == false

    /** A skipped entry is reused only for the same client at the same positive index revision. */
    @JvmStatic
    fun reusesSkippedEntry(
        sameClient: Boolean,
        indexRevision: Long,
        skippedRevision: Long?
    ): Boolean = sameClient && indexRevision > 0 && skippedRevision == indexRevision

    /** Identifies the client by build and the sorted list of accepted systems. */
    @JvmStatic
    fun clientFingerprint(
        build: String?,
        acceptedSystems: Collection<String>
    ): String = buildString {
        // This fixed prefix is part of every fingerprint, so changing it makes all stored
        // fingerprints differ. Systems are sorted, so collection order doesn't matter. For
        // example, build "7" with {"nes","fc"} ends in "build=7;systems=fc,nes".
        append("client-v3;manifest=unicode-game-id-disc-set-alias-v2;build=")
        append(build.orEmpty())
        append(";systems=")
        append(acceptedSystems.sorted().joinToString(","))
    }

    /** Reports whether the records or the collections differ. */
    @JvmStatic
    fun catalogChanged(
        previousRecords: String?,
        nextRecords: String?,
        previousCollections: ByteArray?,
        nextCollections: ByteArray?
    ): Boolean = previousRecords.orEmpty() != nextRecords.orEmpty() ||
        !previousCollections.contentEquals(nextCollections)

    /** A record is reused only for the same build at the current index revision with its side effects present. */
    @JvmStatic
    fun reusesRecord(
        sameBuild: Boolean,
        hasRecord: Boolean,
        recordRevision: Long,
        indexRevision: Long,
        sideEffectsPresent: Boolean
    ): Boolean = sameBuild && hasRecord && indexRevision > 0 &&
        recordRevision == indexRevision && sideEffectsPresent
}
