/*
 * Keeps per-game library state in one private SharedPreferences file, with each value stored under
 * a key made of a field prefix plus the game id. apply copies the stored values onto a Game, and
 * the setters update the Game in memory before writing the matching key with an asynchronous
 * apply. recordFirstSeen stamps arrival times once per id, while markNew and consumeNew keep
 * one-shot new-arrival markers that recordFirstSeen also peeks at. migrateGameID copies every
 * field to a new id without overwriting values already there. The identity, system, runtime and
 * metadata paths lock on the Game instance while changing its fields.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import java.io.IOException

/**
 * App-private per-game library state (favorites, timestamps, categories, metadata edits and
 * identity overrides), keyed by game id.
 */
internal object LibraryState {
    /**
     * Every key lives in this one file, so renaming it leaves all previously stored state
     * unreachable.
     */
    private const val PREFERENCES = "fc-game-library-state-v1"
    private const val FAVORITE_PREFIX = "favorite."
    private const val LAST_PLAYED_PREFIX = "last-played."
    // Arrival timestamp per game id, set when a game is first seen.
    private const val ADDED_AT_PREFIX = "added-at."
    // One-shot marker for newly arrived games, cleared by consumeNew.
    private const val NEW_PREFIX = "new."
    private const val CATEGORY_PREFIX = "category."
    private const val TITLE_PREFIX = "title."
    private const val CHINESE_TITLE_PREFIX = "chinese-title."
    private const val SUMMARY_PREFIX = "summary."
    private const val MAPPER_PREFIX = "mapper."
    private const val SYSTEM_PREFIX = "system."
    private const val DRIVER_PREFIX = "arcade-driver."
    private const val HARDWARE_PREFIX = "hardware."
    private const val LOCAL_COVER_PREFIX = "local-cover."
    private const val DOCUMENTS_PREFIX = "documents."
    private const val METADATA_EDITED_PREFIX = "metadata-edited."

    @JvmStatic
    fun clear(context: Context) {
        // Removes every key in the file, including favorites, arrival times and new markers, and
        // writes asynchronously.
        preferences(context).edit().clear().apply()
    }

    @JvmStatic
    fun apply(context: Context, game: Game) {
        val values = preferences(context)
        // The defaults are false and 0L rather than the Game's current values, so a game with no
        // stored keys ends up not favorite and with zero timestamps.
        game.favorite = values.getBoolean(FAVORITE_PREFIX + game.id, false)
        game.lastPlayed = values.getLong(LAST_PLAYED_PREFIX + game.id, 0L)
        game.addedAt = values.getLong(ADDED_AT_PREFIX + game.id, 0L)
        // The Game's own category is the default, so an unset key keeps it, but the result is
        // always passed through normalize.
        game.category = GameCategory.normalize(
            values.getString(CATEGORY_PREFIX + game.id, game.category)
        )
        val storedSystem = values.getString(SYSTEM_PREFIX + game.id, null)
        val storedDriver = values.getString(DRIVER_PREFIX + game.id, null)
        val storedHardware = values.getString(HARDWARE_PREFIX + game.id, null)
        val metadataEdited = values.getBoolean(METADATA_EDITED_PREFIX + game.id, false)
        // contains is checked because getInt needs a default; null means no stored mapper, which
        // differs from a stored -1.
        val storedMapper = if (values.contains(MAPPER_PREFIX + game.id)) {
            values.getInt(MAPPER_PREFIX + game.id, -1)
        } else {
            null
        }
        // A stored mapper is only applied together with user-edited metadata.
        applyStoredRuntime(
            game,
            system = storedSystem,
            driver = storedDriver,
            hardware = storedHardware,
            mapper = if (metadataEdited) storedMapper else null
        )
        // Only a null result falls back to the Game's value; an empty string stored by
        // setPackageExtras replaces it.
        game.localCoverFile = values.getString(
            LOCAL_COVER_PREFIX + game.id, game.localCoverFile
        ) ?: game.localCoverFile
        game.documents = values.getString(DOCUMENTS_PREFIX + game.id, game.documents)
            ?: game.documents
        // Title, Chinese title and summary are read only when the edited flag is set, which
        // setMetadata writes together with them.
        if (metadataEdited) {
            game.title = values.getString(TITLE_PREFIX + game.id, game.title) ?: game.title
            game.chineseTitle = values.getString(
                CHINESE_TITLE_PREFIX + game.id, game.chineseTitle
            ) ?: game.chineseTitle
            game.summary = values.getString(SUMMARY_PREFIX + game.id, game.summary)
                ?: game.summary
            game.metadataEdited = true
        }
    }

    /**
     * A null system or driver falls back to the Game's current value. Nothing changes for a game
     * that is both isRomm and rommPrepared. The hardware manifest is skipped for PGM games, and
     * the mapper is set only when non-null.
     */
    internal fun applyStoredRuntime(
        game: Game,
        system: String?,
        driver: String?,
        hardware: String?,
        mapper: Int?
    ) {
        synchronized(game) {
            if (!game.isRomm || !game.rommPrepared) {
                applyStoredIdentity(
                    game,
                    storedSystem = system ?: game.system,
                    storedDriver = driver ?: game.arcadeDriverID
                )
                if (!game.isPGM && hardware != null) {
                    game.hardwareManifest = hardware
                }
                if (mapper != null) {
                    game.mapper = mapper
                }
            }
        }
    }

    @JvmStatic
    fun applyStoredIdentity(
        game: Game,
        storedSystem: String?,
        storedDriver: String?
    ) {
        // The system passes through the accepted-name check below, but the driver is assigned for
        // every non-PGM game.
        synchronized(game) {
            // PGM games keep their identity.
            if (!game.isPGM) {
                // Any other name, including null, leaves game.system unchanged. Atari names count
                // only when AtariBuildGate.ENABLED is true, and "pgm" is accepted here although
                // setSystem rejects it.
                if (
                    storedSystem == "nes" ||
                    storedSystem == "fds" ||
                    storedSystem == "neoGeo" ||
                    storedSystem == "arcade" ||
                    storedSystem == "megaDrive" ||
                    storedSystem == "pgm" ||
                    storedSystem == "snes" ||
                    storedSystem == "masterSystem" ||
                    storedSystem == "gameGear" ||
                    storedSystem == "sg1000" ||
                    storedSystem == "gameBoy" ||
                    storedSystem == "gameBoyColor" ||
                    storedSystem == "gameBoyAdvance" ||
                    storedSystem == "playStation" ||
                    storedSystem == "megaCD" ||
                    storedSystem == "saturn" ||
                    storedSystem == "wonderSwan" ||
                    storedSystem == "neoGeoPocket" ||
                    storedSystem == "sega32x" ||
                    storedSystem == "pcEngine" ||
                    storedSystem == "pcEngineCD" ||
                    (
                        storedSystem != null &&
                            AtariBuildGate.isAtariSystem(storedSystem) &&
                            AtariBuildGate.ENABLED
                    )
                ) {
                    game.system = storedSystem
                }
                // This runs even when the system was rejected, and null becomes empty. For
                // example, storedSystem "x" with storedDriver null leaves system unchanged and
                // sets arcadeDriverID to "".
                game.arcadeDriverID = storedDriver.orEmpty()
            }
        }
    }

    @JvmStatic
    fun recordFirstSeen(context: Context, games: List<Game>) {
        val values = preferences(context)
        val now = System.currentTimeMillis()
        // On the first population, games already marked new are not pushed back to the baseline.
        val firstPopulation = !hasAnyArrivalTime(values)
        val promoted = if (firstPopulation) {
            // New markers are peeked rather than consumed, so consumeNew still returns them later.
            peekNew(values)
        } else {
            emptySet()
        }
        // Created lazily so nothing is written when every game already has a time.
        var editor: SharedPreferences.Editor? = null
        games.forEach { game ->
            val existing = values.getLong(ADDED_AT_PREFIX + game.id, 0L)
            // A stored 0 is treated as absent. On a first run with now=5000, a game marked new
            // gets 5000 and an unmarked one gets 4000.
            if (existing > 0L) {
                game.addedAt = existing
                return@forEach
            }
            game.addedAt = arrivalTime(
                firstRun = firstPopulation,
                unspentPromotion = promoted.contains(game.id),
                now = now
            )
            (editor ?: values.edit().also { editor = it }).putLong(ADDED_AT_PREFIX + game.id, game.addedAt)
        }
        editor?.apply()
    }

    private fun hasAnyArrivalTime(values: SharedPreferences): Boolean {
        // Scans every stored key, so the cost grows with the whole store, not with the number of
        // games.
        for (key in values.all.keys) {
            if (key.startsWith(ADDED_AT_PREFIX)) return true
        }
        return false
    }

    /** Returns the ids marked new without clearing their markers. */
    private fun peekNew(values: SharedPreferences): Set<String> {
        val result = HashSet<String>()
        for (entry in values.all.entries) {
            // Only a stored boolean true counts; false values or other types under the prefix are
            // ignored.
            if (entry.key.startsWith(NEW_PREFIX) && entry.value == true) {
                result.add(entry.key.substring(NEW_PREFIX.length))
            }
        }
        return result
    }

    @JvmStatic
    fun markPlayed(context: Context, game: Game) {
        // Wall-clock milliseconds, so a clock change can reorder last-played times.
        game.lastPlayed = System.currentTimeMillis()
        preferences(context)
            .edit()
            .putLong(LAST_PLAYED_PREFIX + game.id, game.lastPlayed)
            .apply()
    }

    @JvmStatic
    fun setFavorite(context: Context, game: Game, favorite: Boolean) {
        game.favorite = favorite
        preferences(context)
            .edit()
            .putBoolean(FAVORITE_PREFIX + game.id, favorite)
            .apply()
    }

    @JvmStatic
    fun isFavorite(context: Context, game: Game?): Boolean {
        if (game == null) return false
        // Refreshes the Game's cached flag from storage, using the in-memory value when no key is
        // stored.
        game.favorite = preferences(context)
            .getBoolean(FAVORITE_PREFIX + game.id, game.favorite)
        return game.favorite
    }

    @JvmStatic
    fun setCategory(context: Context, game: Game, category: String?) {
        // The normalized value is the one persisted, not the raw argument.
        game.category = GameCategory.normalize(category)
        preferences(context).edit().putString(CATEGORY_PREFIX + game.id, game.category).apply()
    }

    @JvmStatic
    fun setMetadata(
        context: Context,
        game: Game,
        title: String?,
        chineseTitle: String?,
        summary: String?,
        mapper: Int
    ) {
        // -1 through 0xFFF (4095) inclusive; anything else throws IllegalArgumentException before
        // any field changes.
        require(mapper >= -1 && mapper <= 0xFFF) { "Mapper must be -1 or 0–4095" }
        val metadata = synchronized(game) {
            // A null or blank title keeps the old one. The Chinese title falls back to the
            // just-set title, so title " " with old "X" and chineseTitle null gives "X" for both.
            game.title = title.normalizedTitle(game.title)
            game.chineseTitle = chineseTitle.normalizedTitle(game.title)
            // Null or blank input clears the summary to an empty string instead of keeping the old
            // one.
            game.summary = summary?.trim().orEmpty()
            game.mapper = mapper
            game.metadataEdited = true
            // Snapshot the fields under the lock before persisting them.
            Triple(game.title, game.chineseTitle, game.summary)
        }
        // Written after the lock is released, with the mapper argument itself; apply reads these
        // keys back only because the edited flag is true.
        preferences(context)
            .edit()
            .putString(TITLE_PREFIX + game.id, metadata.first)
            .putString(CHINESE_TITLE_PREFIX + game.id, metadata.second)
            .putString(SUMMARY_PREFIX + game.id, metadata.third)
            .putInt(MAPPER_PREFIX + game.id, mapper)
            .putBoolean(METADATA_EDITED_PREFIX + game.id, true)
            .apply()
    }

    @JvmStatic
    fun setArcadeIdentity(
        context: Context,
        gameID: String,
        system: String?,
        driverID: String?
    ) {
        // Only persists the values and touches no Game; they take effect through apply, subject to
        // applyStoredIdentity's name check. A null driver is stored as an empty string.
        preferences(context).edit()
            .putString(SYSTEM_PREFIX + gameID, system)
            .putString(DRIVER_PREFIX + gameID, driverID.orEmpty())
            .apply()
    }

    @JvmStatic
    fun setSystem(context: Context?, game: Game, system: String?) {
        // PGM games keep their system; the check is repeated under the lock below.
        if (game.isPGM) return
        // Null, "pgm", Atari names and any other unlisted name return without a change or a write.
        if (
            system != "nes" &&
            system != "fds" &&
            system != "neoGeo" &&
            system != "arcade" &&
            system != "megaDrive" &&
            system != "snes" &&
            system != "masterSystem" &&
            system != "gameGear" &&
            system != "sg1000" &&
            system != "gameBoy" &&
            system != "gameBoyColor" &&
            system != "gameBoyAdvance" &&
            system != "playStation" &&
            system != "megaCD" &&
            system != "saturn" &&
            system != "pcEngine" &&
            system != "pcEngineCD" &&
            system != "sega32x" &&
            system != "wonderSwan" &&
            system != "neoGeoPocket"
        ) return
        synchronized(game) {
            if (game.isPGM) return
            game.system = system
        }
        // context must be non-null whenever the system passes the checks, or this throws after the
        // Game has already been changed.
        preferences(context!!).edit()
            .putString(SYSTEM_PREFIX + game.id, system)
            .apply()
    }

    @JvmStatic
    fun setPackageExtras(
        context: Context,
        gameID: String,
        localCoverFile: String?,
        documents: String?
    ) {
        // Nulls are stored as empty strings, which apply then uses in place of the Game's own
        // values.
        preferences(context).edit()
            .putString(LOCAL_COVER_PREFIX + gameID, localCoverFile.orEmpty())
            .putString(DOCUMENTS_PREFIX + gameID, documents.orEmpty())
            .apply()
    }

    @JvmStatic
    fun setHardwareManifest(
        context: Context,
        gameID: String,
        hardwareManifest: String?
    ) {
        // An empty string is stored for null, and applyStoredRuntime applies it to non-PGM games
        // because it is not null.
        preferences(context).edit()
            .putString(HARDWARE_PREFIX + gameID, hardwareManifest.orEmpty())
            .apply()
    }

    /** Marks a game as newly arrived until [consumeNew] is called. */
    @JvmStatic
    fun markNew(context: Context, gameID: String) {
        // Each call sets the same key, so marking a game twice still yields one entry from
        // consumeNew.
        preferences(context).edit().putBoolean(NEW_PREFIX + gameID, true).apply()
    }

    /** Returns the set of newly-arrived game ids and clears their markers (one-shot consumption). */
    @JvmStatic
    fun consumeNew(context: Context): Set<String> {
        // Collects every true marker from a snapshot of all entries and removes them in one
        // editor, so a second call returns an empty set until markNew runs again.
        val values = preferences(context)
        val result = HashSet<String>()
        val editor = values.edit()
        for (entry in values.all.entries) {
            if (entry.key.startsWith(NEW_PREFIX) && entry.value == true) {
                result.add(entry.key.substring(NEW_PREFIX.length))
                editor.remove(entry.key)
            }
        }
        editor.apply()
        return result
    }

    @JvmStatic
    @Throws(IOException::class)
    fun migrateGameID(context: Context, oldGameId: String, newGameId: String) {
        migrateGameID(context, oldGameId, newGameId, durable = false)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun migrateGameID(
        context: Context,
        oldGameId: String,
        newGameId: String,
        durable: Boolean
    ) {
        // The same id returns at once, since copying a key onto itself would do nothing.
        if (oldGameId == newGameId) return
        val values = preferences(context)
        val editor = values.edit()
        // Never overwrite settings already stored for the new identity.
        copyBoolean(values, editor, FAVORITE_PREFIX, oldGameId, newGameId)
        copyLong(values, editor, LAST_PLAYED_PREFIX, oldGameId, newGameId)
        copyLong(values, editor, ADDED_AT_PREFIX, oldGameId, newGameId)
        copyString(values, editor, CATEGORY_PREFIX, oldGameId, newGameId)
        copyString(values, editor, TITLE_PREFIX, oldGameId, newGameId)
        copyString(values, editor, CHINESE_TITLE_PREFIX, oldGameId, newGameId)
        copyString(values, editor, SUMMARY_PREFIX, oldGameId, newGameId)
        copyInt(values, editor, MAPPER_PREFIX, oldGameId, newGameId)
        copyBoolean(values, editor, METADATA_EDITED_PREFIX, oldGameId, newGameId)
        copyString(values, editor, SYSTEM_PREFIX, oldGameId, newGameId)
        copyString(values, editor, DRIVER_PREFIX, oldGameId, newGameId)
        copyString(values, editor, LOCAL_COVER_PREFIX, oldGameId, newGameId)
        copyString(values, editor, DOCUMENTS_PREFIX, oldGameId, newGameId)
        copyString(values, editor, HARDWARE_PREFIX, oldGameId, newGameId)
        // Old keys are never removed, so the old id keeps its state next to the copy.
        copyBoolean(values, editor, NEW_PREFIX, oldGameId, newGameId)
        // Without durable the write is asynchronous and failures go unreported; with durable,
        // commit writes synchronously and a false result becomes an IOException.
        if (!durable) {
            editor.apply()
        } else if (!editor.commit()) {
            throw IOException("游戏状态无法写入本机存储")
        }
    }

    private fun copyBoolean(
        values: SharedPreferences,
        editor: SharedPreferences.Editor,
        prefix: String,
        oldId: String,
        newId: String
    ) {
        val oldKey = prefix + oldId
        val newKey = prefix + newId
        // The getter's default is never used, because the old key is known to exist.
        if (values.contains(oldKey) && !values.contains(newKey)) {
            editor.putBoolean(newKey, values.getBoolean(oldKey, false))
        }
    }

    private fun copyLong(
        values: SharedPreferences,
        editor: SharedPreferences.Editor,
        prefix: String,
        oldId: String,
        newId: String
    ) {
        val oldKey = prefix + oldId
        val newKey = prefix + newId
        if (values.contains(oldKey) && !values.contains(newKey)) {
            editor.putLong(newKey, values.getLong(oldKey, 0L))
        }
    }

    private fun copyInt(
        values: SharedPreferences,
        editor: SharedPreferences.Editor,
        prefix: String,
        oldId: String,
        newId: String
    ) {
        val oldKey = prefix + oldId
        val newKey = prefix + newId
        if (values.contains(oldKey) && !values.contains(newKey)) {
            editor.putInt(newKey, values.getInt(oldKey, -1))
        }
    }

    private fun copyString(
        values: SharedPreferences,
        editor: SharedPreferences.Editor,
        prefix: String,
        oldId: String,
        newId: String
    ) {
        val oldKey = prefix + oldId
        val newKey = prefix + newId
        if (values.contains(oldKey) && !values.contains(newKey)) {
            editor.putString(newKey, values.getString(oldKey, ""))
        }
    }

    private fun String?.normalizedTitle(fallback: String): String {
        // "  Foo " gives "Foo", while null, "" or "   " gives the fallback.
        return this?.trim().orEmpty().ifEmpty { fallback }
    }

    private fun preferences(context: Context): SharedPreferences {
        // Returns the same private file on each call, so readers and writers here share one store.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    /**
     * On a first run, games not marked new get a baseline one second in the past;
     * marked games and later arrivals get the current time.
     */
    @JvmStatic
    fun arrivalTime(firstRun: Boolean, unspentPromotion: Boolean, now: Long): Long =
        if (firstRun && !unspentPromotion) now - 1000L else now
}
