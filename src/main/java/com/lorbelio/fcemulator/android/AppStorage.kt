/*
 * Builds every save, state, battery and media path for a game under the app's private files
 * directory, and moves, writes, publishes, quarantines or deletes those files. Each path goes
 * through child, which sanitizes the file name. Paths keyed by game id also go through
 * localSaveID, so a RomM id can resolve to a local alias. Every method here that renames, writes
 * or deletes a file holds RommCloudSaveStore.publicationLock, so these operations run one at a
 * time with respect to each other. migrateGameID moves files, a history directory and preference
 * entries from one id to another without replacing anything already stored under the new id.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.system.ErrnoException
import android.system.Os
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.use

object AppStorage {
    /**
     * Names of SharedPreferences files whose entries are keyed by game id; migrateGameID copies a
     * game's entry in each of them to the new id.
     */
    internal val CONTENT_DIGEST_PREFERENCES = listOf(
        "fc-mega-drive-content-v1",
        "fc-sega8-content-v1",
        "fc-gameboy-content-v1",
        "fc-gba-content-v1",
        "fc-pce-content-v1",
        "fc-sega32x-content-v1",
        "fc-neogeopocket-content-v1",
        "fc-wonderswan-content-v1",
        "fc-snes-content-v1",
        "fc-n64-content-v1",
        "fc-atari2600-content-v1",
        "fc-atari5200-content-v1",
        "fc-atari7800-content-v1"
    )
    /**
     * Matches one character outside letters, digits, dot, underscore and hyphen; safeName replaces
     * each match, so "a/b c" becomes "a_b_c" and no name can carry a path separator.
     */
    private val UNSAFE_NAME = Regex("[^A-Za-z0-9._-]")

    @JvmStatic
    fun saveFile(context: Context, gameId: String): File =
        child(context, "states", "${localSaveID(context, gameId)}.fcnessave")
    /**
     * Console-specific paths join a content digest and a hardware fingerprint with a hyphen, so a
     * different image or hardware setup gets its own file; these builders do not use localSaveID.
     */
    @JvmStatic
    fun megaDriveSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "mega-drive-states", "$contentSHA256-$hardwareFingerprint.fcmdsave")
    @JvmStatic
    fun sega8SaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "sega8-states", "$contentSHA256-$hardwareFingerprint.fcs8save")

    @JvmStatic
    fun gameBoySaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "gameboy-states", "$contentSHA256-$hardwareFingerprint.fcgbsave")
    @JvmStatic
    fun gbaSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "gba-states", "$contentSHA256-$hardwareFingerprint.fcgasave")
    @JvmStatic
    fun ps1SaveFile(context: Context, discSHA256: String, hardwareFingerprint: String): File =
        child(context, "ps1-states", "$discSHA256-$hardwareFingerprint.fcps1save")

    @JvmStatic
    fun pceSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "pce-states", "$contentSHA256-$hardwareFingerprint.fcpcesave")

    @JvmStatic
    fun megaCDSaveFile(context: Context, discSHA256: String, hardwareFingerprint: String): File =
        child(context, "mega-cd-states", "$discSHA256-$hardwareFingerprint.fcmcdsave")

    @JvmStatic
    fun saturnSaveFile(context: Context, discSHA256: String, hardwareFingerprint: String): File =
        child(context, "saturn-states", "$discSHA256-$hardwareFingerprint.fcsatsave")

    @JvmStatic
    fun mega32XSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "mega-32x-states", "$contentSHA256-$hardwareFingerprint.fc32xsave")

    @JvmStatic
    fun neoGeoPocketSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "neogeopocket-states", "$contentSHA256-$hardwareFingerprint.fcngpsave")

    @JvmStatic
    fun n64StateFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "n64-states", "$contentSHA256-$hardwareFingerprint.fcn64state")

    @JvmStatic
    fun wonderSwanSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "wonderswan-states", "$contentSHA256-$hardwareFingerprint.fcwssave")

    @JvmStatic
    fun snesSaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "snes-states", "$contentSHA256-$hardwareFingerprint.fcsnssave")

    @JvmStatic
    fun atari5200SaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "atari5200-states", "$contentSHA256-$hardwareFingerprint.fcat52save")

    @JvmStatic
    fun atari2600SaveFile(context: Context, contentSHA256: String, hardwareFingerprint: String): File =
        child(context, "atari2600-states", "$contentSHA256-$hardwareFingerprint.fcat26save")

    /**
     * The BIOS digest is also part of the name, so the same cartridge run with a different BIOS
     * gets a separate file.
     */
    @JvmStatic
    fun atari7800SaveFile(context: Context, contentSHA256: String, biosSHA256: String, hardwareFingerprint: String): File =
        child(context, "atari7800-states", "$contentSHA256-$biosSHA256-$hardwareFingerprint.fcat78save")

    /**
     * Uses the game id as given, without localSaveID, although it shares the states directory with
     * saveFile and stateFile.
     */
    @JvmStatic
    fun megaDriveLegacyStateFile(context: Context, gameId: String): File =
        child(context, "states", "$gameId.fcmdstate")

    /**
     * Checks only game-id files: the save, the state and arcade media kinds 3, 4 and 5;
     * digest-keyed console files are not looked at.
     */
    @JvmStatic
    fun hasSave(context: Context, gameId: String): Boolean = saveFile(context, gameId).isFile ||
        stateFile(context, gameId).isFile ||
        (3..5).any { arcadeMediaFile(context, gameId, it).isFile }

    @JvmStatic
    fun stateFile(context: Context, gameId: String): File =
        child(context, "states", "${localSaveID(context, gameId)}.fcnstate")
    @JvmStatic
    fun batteryFile(context: Context, gameId: String): File =
        child(context, "battery", "${localSaveID(context, gameId)}.sav")
    /**
     * The kind is part of the name, so kind 4 for game x gives arcade-media/x-4.bin.
     */
    @JvmStatic
    fun arcadeMediaFile(context: Context, gameId: String, kind: Int): File =
        child(context, "arcade-media", "${localSaveID(context, gameId)}-$kind.bin")

    // RomM games store their saves under a local alias when a valid one is known.
    private fun localSaveID(context: Context, gameId: String): String {
        if (!gameId.startsWith("romm-")) return gameId
        // The catalog store is asked first; the private alias preference file is read only when
        // that returns null.
        val alias = RommCatalogStore.localSaveAlias(context, gameId)
            ?: context.getSharedPreferences("fc-romm-local-save-aliases", Context.MODE_PRIVATE).getString(gameId, null)
        // The whole alias must be "local-" followed by exactly 64 lowercase hex characters; any
        // other value, including an uppercase digest, falls back to the original id.
        return alias?.takeIf { Regex("local-[a-f0-9]{64}").matches(it) } ?: gameId
    }

    @JvmStatic
    fun removeLegacySave(context: Context, gameId: String) {
        // Removes only the state and battery files; the save file and arcade media for the same id
        // stay.
        deleteIfPresent(stateFile(context, gameId))
        deleteIfPresent(batteryFile(context, gameId))
    }

    @JvmStatic
    @Throws(IOException::class)
    fun migrateGameID(context: Context, oldGameId: String, newGameId: String) {
        if (oldGameId == newGameId) return
        // Each move is skipped when the source is missing or the destination already exists, so
        // data under the new id is not replaced and running the migration again only moves what is
        // still left.
        migrateFile(saveFile(context, oldGameId), saveFile(context, newGameId))
        migrateFile(stateFile(context, oldGameId), stateFile(context, newGameId))
        migrateFile(batteryFile(context, oldGameId), batteryFile(context, newGameId))
        migrateFile(megaDriveLegacyStateFile(context, oldGameId), megaDriveLegacyStateFile(context, newGameId))
        for (kind in 3..5) migrateFile(
            arcadeMediaFile(context, oldGameId, kind),
            arcadeMediaFile(context, newGameId, kind)
        )
        val previousPreferenceName = "save-history-migration"
        copyPreferenceIfAbsent(context, previousPreferenceName, oldGameId, newGameId)
        // The history directory moves as a whole, and only when none exists yet for the new id.
        migrateDirectory(
            SaveHistoryStore.historyDirectory(context, oldGameId),
            SaveHistoryStore.historyDirectory(context, newGameId)
        )
        CONTENT_DIGEST_PREFERENCES.forEach { preferenceName ->
            copyPreferenceIfAbsent(context, preferenceName, oldGameId, newGameId)
        }
    }

    @Throws(IOException::class)
    private fun copyPreferenceIfAbsent(
        context: Context,
        preferenceName: String,
        oldGameId: String,
        newGameId: String
    ) {
        val preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        // Copies only when the old key exists and the new one does not; the old entry stays, so
        // both ids then read the same value.
        if (!preferences.contains(oldGameId) || preferences.contains(newGameId)) return
        val editor = preferences.edit()
        // The raw value picks the matching typed put; a string set or any other type reaches else
        // and nothing is written.
        when (val value = preferences.all[oldGameId]) {
            is String -> editor.putString(newGameId, value)
            is Boolean -> editor.putBoolean(newGameId, value)
            is Long -> editor.putLong(newGameId, value)
            is Int -> editor.putInt(newGameId, value)
            is Float -> editor.putFloat(newGameId, value)
            else -> return
        }
        // commit writes synchronously and reports failure; the exception stops migrateGameID
        // before the remaining preference files.
        if (!editor.commit()) throw IOException("游戏状态无法写入本机存储")
    }

    private fun migrateDirectory(source: File, destination: File) {
        synchronized(RommCloudSaveStore.publicationLock) {
            if (!source.isDirectory || destination.exists()) return
            destination.parentFile?.let { parent ->
                if (parent.isDirectory || parent.mkdirs()) source.renameTo(destination)
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readIfPresent(file: File): ByteArray? {
        // A missing path or a directory yields null rather than an error.
        if (!file.isFile) return null
        val size = file.length()
        // 64L shl 20 is 64 MiB; larger files are rejected before the buffer is allocated, which
        // also keeps the size within Int range for toInt.
        if (size < 0 || size > 64L shl 20) throw IOException("存档大小异常")
        val length = size.toInt()
        val bytes = ByteArray(length)
        file.inputStream().use { stream ->
            var offset = 0
            // read can return fewer bytes than asked, so it loops until the buffer is full; end of
            // stream before that means fewer bytes than length() reported.
            while (offset < length) {
                val read = stream.read(bytes, offset, length - offset)
                if (read < 0) throw IOException("存档读取不完整")
                offset += read
            }
        }
        return bytes
    }

    // Writes to a sibling temporary file, syncs it to disk, then renames it over the destination.
    @JvmStatic
    @Throws(IOException::class)
    fun writeAtomically(destination: File, bytes: ByteArray?) {
        synchronized(RommCloudSaveStore.publicationLock) {
            // A null payload does nothing and leaves any existing destination as it was.
            if (bytes == null) return@synchronized
            val directory = destination.parentFile?.takeIf {
                it.isDirectory || it.mkdirs()
            } ?: throw IOException("无法创建存档目录")
            // The temporary sits beside the destination so the rename stays within one directory;
            // a leftover with the same name is overwritten.
            val temporary = File(directory, "${destination.name}.tmp")
            FileOutputStream(temporary).use { stream ->
                stream.channel.use { channel ->
                    stream.write(bytes)
                    stream.flush()
                    // force(true) pushes data and metadata to storage before the rename makes the
                    // new bytes visible under the destination name.
                    channel.force(true)
                }
            }
            try {
                // Os.rename replaces an existing destination in one step and throws ErrnoException
                // on failure, whereas File.renameTo only returns false.
                Os.rename(temporary.absolutePath, destination.absolutePath)
            } catch (error: ErrnoException) {
                throw IOException("无法原子发布新存档", error)
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun publishAtomically(temporary: File, destination: File) {
        synchronized(RommCloudSaveStore.publicationLock) {
            val directory = destination.parentFile?.takeIf {
                it.isDirectory || it.mkdirs()
            } ?: throw IOException("无法创建目标目录")
            // The temporary must already be a regular file in the destination's own directory,
            // otherwise nothing is renamed.
            if (!temporary.isFile || temporary.parentFile != directory) {
                throw IOException("临时文件不在目标目录")
            }
            try {
                Os.rename(temporary.absolutePath, destination.absolutePath)
            } catch (error: ErrnoException) {
                throw IOException("无法原子发布下载文件", error)
            }
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun quarantine(file: File): File? {
        synchronized(RommCloudSaveStore.publicationLock) {
            if (!file.isFile) return null
            // Appends the current time in milliseconds to the name, so quarantines made in
            // different milliseconds keep separate copies beside the original.
            val destination = File(
                file.parentFile,
                "${file.name}.corrupt-${System.currentTimeMillis()}"
            )
            try {
                Os.rename(file.absolutePath, destination.absolutePath)
            } catch (error: ErrnoException) {
                throw IOException("无法隔离损坏文件", error)
            }
            // Returns the renamed path; null means no regular file was there.
            return destination
        }
    }

    private fun child(context: Context, directory: String, name: String): File =
        File(File(context.filesDir, directory), safeName(name))

    private fun deleteIfPresent(file: File) {
        synchronized(RommCloudSaveStore.publicationLock) {
            // A directory at the path is left in place.
            if (file.isFile) file.delete()
        }
    }

    private fun migrateFile(source: File, destination: File) {
        synchronized(RommCloudSaveStore.publicationLock) {
            // A destination that exists in any form, file or directory, blocks the move, and a
            // missing source is skipped.
            if (!source.isFile || destination.exists()) return
            destination.parentFile?.let { parent ->
                if (parent.isDirectory || parent.mkdirs()) source.renameTo(destination)
            }
        }
    }

    private fun safeName(value: String): String =
        UNSAFE_NAME.replace(value, "_")
}
