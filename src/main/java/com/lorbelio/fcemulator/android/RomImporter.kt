/*
 * Imports a user-chosen game file into the app's library, picking an import path from the
 * lowercased file name and checking the bytes with native identifiers before anything is stored.
 * importFile tries a single-cartridge ZIP first. It then checks refusals, PC Engine, Atari, the
 * disc package suffixes and cartridge names, and finally the NES, FDS and arcade archive routes
 * chosen by RomImportRoutes. Each path hashes the content, returns the existing library copy with
 * duplicate set if that hash is already imported, and otherwise writes a file under filesDir/roms
 * and records a library entry keyed "local-" plus the hash. ZIP cartridges are extracted into
 * cacheDir/imports and the staged copy is deleted once its import finishes or fails.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipException
import java.util.zip.ZipFile

object RomImporter {
    @JvmField
    @Volatile
    var identifier: ROMIdentification.Identifier = ROMIdentification.Identifier { bytes, name, system, container ->
        NativeROMIdentify.identifyCartridge(bytes, name, system, container)
    }

    /**
     * The file is the library copy. When duplicate is true, the file was already in the library
     * and nothing new was written.
     */
    class Result(@JvmField val file: File, @JvmField val contentSHA256: String, @JvmField val duplicate: Boolean)

    @Throws(Exception::class)
    @JvmStatic
    fun importFile(context: Context, source: File, originalName: String?): Result {
        /**
         * A null, empty or whitespace-only name falls back to a default NES name, and
         * File(...).name keeps only the last path part, so "a/b/Game.nes" becomes "Game.nes".
         */
        var name = if (originalName?.trim()?.isNotEmpty() == true) {
            File(originalName).name
        } else {
            "Imported-Game.nes"
        }
        var lower = name.lowercase(Locale.ROOT)
        /**
         * When extraction returns null (not a readable ZIP, or no single cartridge member), the
         * .zip name keeps flowing through the later routes, where it can still be taken as an
         * arcade archive.
         */
        if (lower.endsWith(".zip")) {
            val staged = extractSingleCartridge(context, source)
            if (staged != null) {
                try {
                    return importCartridge(context, staged.file, staged.name, "zip")
                } finally {
                    // The staged temp file is removed whether the import returns or throws. If it
                    // cannot be deleted now, it is deleted when the process exits.
                    if (!staged.file.delete()) staged.file.deleteOnExit()
                }
            }
        }
        val refusal = UnsupportedLocalSystems.refusal(lower)
        if (refusal != null) throw IOException(refusal)
        if (lower.endsWith(".pce")) return importPCE(context, source, name)
        val atariSystem = AtariBuildGate.systemForFileName(lower)
        when {
            atariSystem != null -> {
                if (!AtariBuildGate.ENABLED) throw IOException("此版本未开放 Atari 2600/5200/7800 游戏")
                return importAtari(context, source, name, atariSystem)
            }
            lower.endsWith(".fcps1") -> return importPlayStation(context, source, name)
            lower.endsWith(".fcmcd") -> return importMegaCD(context, source, name)
            lower.endsWith(".fcpcecd") -> return importPCECD(context, source, name)
            // A .bin file is tried as Atari only in builds that enable Atari. A null result means
            // it was not recognised, and routing continues to the cartridge and NES checks.
            lower.endsWith(".bin") && AtariBuildGate.ENABLED -> {
                knownAtariBin(context, source, name)?.let { return it }
            }
        }
        if (ROMIdentification.isCartridgeName(lower)) {
            return importCartridge(context, source, name, null)
        }
        val route = RomImportRoutes.route(name)
        /**
         * An extensionless or otherwise NES-routed name gets ".nes" appended, so "Game" is stored
         * as "Game.nes".
         */
        if (route == RomImportRoutes.Route.NES_DEFAULT) {
            name = "$name.nes"
            lower = name.lowercase(Locale.ROOT)
        }
        if (route == RomImportRoutes.Route.UNRECOGNISED) return importUnrecognised(context, source, name)
        /**
         * FDS and QD images only need to be non-empty. Other NES files must hold at least the
         * 16-byte iNES header.
         */
        val assumeFDS = lower.endsWith(".fds") || lower.endsWith(".qd")
        /**
         * Here "staged" marks a .zip or .7z archive that is handled as an arcade ROM set rather
         * than a single ROM.
         */
        val staged = lower.endsWith(".zip") || lower.endsWith(".7z")
        val storageName = name.replace(UNSAFE_NAME, "_")
        val sourceBytes = source.length()
        if (sourceBytes > ImportLimits.compressedBytes(false, staged)) throw IOException("Game content exceeds the safety limit for this format")
        val minimum = if (assumeFDS) 1L else 16L
        if (sourceBytes < minimum) throw IOException("ROM file is too short")
        val romData = GameLibrary.readContentFile(source)
        /**
         * A PGM tag from the archive path skips the generic arcade validation and set matching.
         */
        val pgmTag = if (staged) NativePGM.identifyGame(source.absolutePath) else null
        if (!staged) {
            // Plain files must identify as NES, and each failure gets its own message. Archives
            // without a PGM tag are validated by the native arcade code instead.
            val identity = NativeROMIdentify.identify(romData, storageName, "nes")
            if (identity.system != "nes") throw IOException("NES ROM 缺少有效的 iNES/NES 2.0 文件头。")
            if (!identity.isIdentified) throw IOException(ROMIdentifyMessages.nes(identity.errorCode, identity.errorParams, storageName))
        } else if (pgmTag == null) NativeArcade.nativeValidateArchive(romData)
        val arcadeSystem = when {
            staged && pgmTag == null -> {
                // The archive is matched against ROM sets by its name without the extension.
                val dot = storageName.lastIndexOf('.')
                val archiveStem = if (dot > 0) storageName.substring(0, dot) else storageName
                NativeArcade.nativeIdentifyArchive(romData, archiveStem, null) ?: throw IOException("No supported arcade ROM set matches the chips in this archive")
            }
            else -> null
        }
        /**
         * The hash covers the source file as given, unconverted, and the same hash forms the
         * library key below.
         */
        val sha = GameLibrary.contentSHA256(source)
        GameLibrary.findImportedROMBySHA(context, sha, source)?.let { return Result(it, sha, true) }
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        val destination = uniqueFile(directory, storageName)
        if (!copy(source, destination)) throw IOException("Unable to publish the imported file")
        val key = "local-$sha"
        LibraryState.markNew(context, key)
        if (pgmTag != null) LibraryState.setArcadeIdentity(context, key, "pgm", pgmTag)
        else if (arcadeSystem != null) LibraryState.setArcadeIdentity(context, key, if ("@neogeo" == arcadeSystem) "neoGeo" else "arcade", if ("@neogeo" == arcadeSystem) "" else arcadeSystem)
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    private fun importAtari(context: Context, source: File, name: String, requested: String): Result {
        // Size is checked before the whole file is read into memory; the limit is
        // ATARI_MAXIMUM_BYTES, 4 MiB.
        if (source.length() <= 0L || source.length() > ATARI_MAXIMUM_BYTES) throw IOException("Atari ROM 最大为 4 MiB")
        val content = GameLibrary.readContentFile(source)
        return publishAtari(context, content, name, requested, NativeROMIdentify.identify(content, name, requested))
    }

    @Throws(IOException::class)
    private fun publishAtari(context: Context, input: ByteArray, name: String, requested: String, identity: ROMIdentification): Result {
        // The accepted hardware is worked out before anything is written and is stored later as
        // the game's hardware manifest.
        val hardware = AtariLocalImport.acceptedHardware(identity, requested, name)
        val system = identity.system!!
        // The hash is taken over the canonical bytes rather than the raw input, and those
        // canonical bytes are also what gets written to disk.
        val canonical = identity.canonical(input)
        val sha = GameLibrary.sha256(canonical)
        val gameID = "local-$sha"
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        // Duplicates are found by the canonical hash, so two inputs with the same canonical form
        // map to one library entry.
        GameLibrary.findImportedROMBySHA(context, sha, null)?.let { return Result(it, sha, true) }
        val storageName = AtariLocalImport.stem(name).replace(UNSAFE_NAME, "_") + "." + AtariLocalImport.suffix(system)
        val destination = uniqueFile(directory, storageName)
        // The manifest is recorded before the ROM file is written, and the game is marked new only
        // after the write succeeds.
        LibraryState.setHardwareManifest(context, gameID, hardware.toString())
        AppStorage.writeAtomically(destination, canonical)
        LibraryState.markNew(context, gameID)
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    private fun importUnrecognised(context: Context, source: File, name: String): Result {
        val extension = ROMIdentifyMessages.extensionOf(name)
        // Unrecognised files are limited to 16 MiB (16_777_216 bytes) before being read.
        if (source.length() <= 0L || source.length() > 16_777_216L) throw IOException(ROMIdentifyMessages.unsupportedFile(extension))
        val content = GameLibrary.readContentFile(source)
        val identity = NativeROMIdentify.identify(content, name)
        // Auxiliary files get a dedicated message built from the identifier's parameters instead
        // of the generic unsupported-file error.
        if (identity.errorCode == "ROM_AUXILIARY_FILE") throw IOException(ROMIdentifyMessages.auxiliary(identity.errorParams))
        val system = identity.system
        // Only an Atari system in an Atari-enabled build is accepted here. Anything else,
        // including a null system, is reported as unsupported.
        if (system == null || !AtariBuildGate.isAtariSystem(system) || !AtariBuildGate.ENABLED) throw IOException(ROMIdentifyMessages.unsupportedFile(extension))
        return publishAtari(context, content, name, system, identity)
    }

    @Throws(IOException::class)
    private fun knownAtariBin(context: Context, source: File, name: String): Result? {
        // Returning null instead of throwing lets importFile keep routing a .bin that is too large
        // or not Atari.
        if (source.length() <= 0L || source.length() > ATARI_MAXIMUM_BYTES) return null
        val content = GameLibrary.readContentFile(source)
        val identity = NativeROMIdentify.identify(content, name)
        val system = identity.system ?: return null
        return if (!AtariBuildGate.isAtariSystem(system)) null else publishAtari(context, content, name.replace(UNSAFE_NAME, "_"), system, identity)
    }

    @Throws(Exception::class)
    @JvmStatic
    fun importCartridgeUpload(context: Context, source: File, originalName: String): Result {
        val name = File(originalName).name
        val lower = name.lowercase(Locale.ROOT)
        if (lower.endsWith(".zip")) {
            val staged = extractSingleCartridge(context, source) ?: throw IOException("ZIP 必须只含一个卡带文件；游戏包请以 .fcgame.zip 结尾")
            try {
                return importCartridge(context, staged.file, staged.name, "zip")
            } finally {
                if (!staged.file.delete()) staged.file.deleteOnExit()
            }
        }
        if (!ROMIdentification.isCartridgeName(name)) throw IOException("$name 不是可导入的卡带 ROM。")
        return importCartridge(context, source, name, null)
    }

    @Throws(IOException::class)
    private fun importCartridge(context: Context, source: File, originalName: String, format: String?): Result {
        val sourceBytes = source.length()
        // 33_554_432 bytes is 32 MiB, the same cap used when extracting from ZIP.
        if (sourceBytes > 33_554_432) throw IOException("卡带 ROM 最大为 32 MB")
        val input = GameLibrary.readContentFile(source)
        val dot = originalName.lastIndexOf('.')
        val displayName = if (dot > 0) originalName.substring(0, dot) else originalName
        val inputSHA = GameLibrary.sha256(input)
        // The first duplicate check uses the raw input hash and refreshes the library entry under
        // the current display name. It returns early unless the game is SNES with an empty
        // hardware manifest, in which case identification runs again through SNESLocalImport.
        var duplicate = GameLibrary.findImportedROMBySHA(context, inputSHA, null)
        if (duplicate != null) {
            val gameID = "local-$inputSHA"
            val game = Game.imported(gameID, displayName, duplicate.absolutePath)
            LibraryState.apply(context, game)
            if (!game.isSNES || game.hardwareManifest.isNotEmpty()) return Result(duplicate, inputSHA, true)
        }
        // Identification may return bytes that differ from the input, so the converted hash is
        // checked for duplicates again below.
        val converted = ROMIdentification.identify(identifier, input, originalName, format)
        if (converted.system == "snes") {
            val result = SNESLocalImport.publish(context, converted, displayName)
            return Result(result.file, result.contentSHA256, result.duplicate)
        }
        val sha = converted.sha256
        duplicate = GameLibrary.findImportedROMBySHA(context, sha, null)
        if (duplicate != null) return Result(duplicate, sha, true)
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        val storageName = displayName.replace(UNSAFE_NAME, "_") + "." + converted.extension
        val destination = uniqueFile(directory, storageName)
        val gameID = "local-$sha"
        // The display name comes from the final file name, so a uniqueFile suffix is kept:
        // "Game-2.nes" is listed as "Game-2".
        val importedName = destination.name.substring(0, destination.name.lastIndexOf('.'))
        LibraryState.setSystem(context, Game.imported(gameID, importedName, destination.absolutePath), converted.system)
        LibraryState.setHardwareManifest(context, gameID, converted.hardware?.toString().orEmpty())
        AppStorage.writeAtomically(destination, converted.bytes)
        LibraryState.markNew(context, gameID)
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    private fun importPlayStation(context: Context, source: File, name: String): Result {
        // 4_294_967_296 bytes is 4 GiB.
        if (source.length() <= 0L || source.length() > 4_294_967_296L) throw IOException("PlayStation 光盘包最大为 4 GiB")
        DiscIdentity.require(source.absolutePath, "playStation")
        val sha = PlayStationHardware.sha256(source)
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        // Disc packages are deduplicated by the hash embedded in existing file names, and the
        // first match is returned.
        directory.listFiles { _, fileName -> sha == PlayStationHardware.discSHAFromFileName(fileName) }
            ?.takeIf { it.isNotEmpty() }?.let { return Result(it[0], sha, true) }
        // Drops the 6-character ".fcps1" suffix, so "Game.fcps1" becomes "Game".
        val displayName = name.substring(0, name.length - 6).replace(UNSAFE_NAME, "_")
        // The hash in the name keeps it distinct, so uniqueFile is not used. The result looks like
        // "Game.<sha>.fcps1".
        val destination = File(directory, "$displayName.$sha.fcps1")
        if (!copy(source, destination)) throw IOException("Unable to publish the imported file")
        val gameID = "local-$sha"
        LibraryState.markNew(context, gameID)
        LibraryState.setSystem(context, Game.imported(gameID, displayName, destination.absolutePath), "playStation")
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    private fun importPCE(context: Context, source: File, name: String): Result {
        // 2_621_952 bytes is 2.5 MiB (2_621_440) plus 512 bytes.
        if (source.length() <= 0L || source.length() > 2_621_952L) throw IOException("PC Engine HuCard 最大为 2.5 MiB")
        // The identification result is not kept. This call is the content check made before
        // anything is stored.
        PCEHardware.identify(GameLibrary.readContentFile(source), name)
        val displayName = name.replace(UNSAFE_NAME, "_")
        val sha = GameLibrary.contentSHA256(source)
        GameLibrary.findImportedROMBySHA(context, sha, source)?.let { return Result(it, sha, true) }
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        // The stored name keeps the original ".pce" suffix, made safe and numbered if it is
        // already taken.
        val destination = uniqueFile(directory, displayName)
        if (!copy(source, destination)) throw IOException("Unable to publish the imported file")
        val gameID = "local-$sha"
        LibraryState.markNew(context, gameID)
        LibraryState.setSystem(context, Game.imported(gameID, displayName, destination.absolutePath), "pcEngine")
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    private fun importPCECD(context: Context, source: File, name: String): Result {
        if (source.length() <= 0L || source.length() > 4_294_967_296L) throw IOException("PC Engine CD 光盘包最大为 1 GiB")
        DiscIdentity.require(source.absolutePath, "pcEngineCD")
        // The whole-file hash comes from PlayStationHardware, but existing copies are matched by
        // name through PCEHardware.
        val sha = PlayStationHardware.sha256(source)
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        directory.listFiles { _, fileName -> sha == PCEHardware.discSHAFromFileName(fileName) }
            ?.takeIf { it.isNotEmpty() }?.let { return Result(it[0], sha, true) }
        // Drops the 8-character ".fcpcecd" suffix.
        val displayName = name.substring(0, name.length - 8).replace(UNSAFE_NAME, "_")
        val destination = File(directory, "$displayName.$sha.fcpcecd")
        if (!copy(source, destination)) throw IOException("Unable to publish the imported file")
        val gameID = "local-$sha"
        LibraryState.markNew(context, gameID)
        LibraryState.setSystem(context, Game.imported(gameID, displayName, destination.absolutePath), "pcEngineCD")
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    private fun importMegaCD(context: Context, source: File, name: String): Result {
        if (source.length() <= 0L || source.length() > 4_294_967_296L) throw IOException("Mega CD 光盘包最大为 1 GiB")
        DiscIdentity.require(source.absolutePath, "megaCD")
        val sha = PlayStationHardware.sha256(source)
        val directory = File(context.filesDir, "roms")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the ROM directory")
        directory.listFiles { _, fileName -> sha == MegaCDHardware.discSHAFromFileName(fileName) }
            ?.takeIf { it.isNotEmpty() }?.let { return Result(it[0], sha, true) }
        // Drops the 6-character ".fcmcd" suffix.
        val displayName = name.substring(0, name.length - 6).replace(UNSAFE_NAME, "_")
        val destination = File(directory, "$displayName.$sha.fcmcd")
        if (!copy(source, destination)) throw IOException("Unable to publish the imported file")
        val gameID = "local-$sha"
        LibraryState.markNew(context, gameID)
        LibraryState.setSystem(context, Game.imported(gameID, displayName, destination.absolutePath), "megaCD")
        return Result(destination, sha, false)
    }

    @Throws(IOException::class)
    @JvmStatic
    fun extractSingleCartridge(context: Context, zipFile: File): StagedCartridge? {
        // A file that cannot be opened as a ZIP yields null, not an error, so callers can decide
        // what to do next.
        val zip = try {
            ZipFile(zipFile)
        } catch (error: ZipException) {
            return null
        }
        zip.use { source ->
            val names = ArrayList<String>()
            try {
                val entries = source.entries()
                while (entries.hasMoreElements()) {
                    val entry = entries.nextElement()
                    // Directory members are listed with a trailing slash.
                    names.add(if (entry.isDirectory && !entry.name.endsWith("/")) "${entry.name}/" else entry.name)
                }
            } catch (error: ZipException) {
                return null
            }
            // Null unless the member list selects exactly one cartridge, or if the chosen entry
            // cannot be looked up.
            val selection = ROMIdentification.singleCartridgeMember(names) ?: return null
            val entry = source.getEntry(selection) ?: return null
            // The declared size is checked first, but it can be -1 when unknown, so the copy loop
            // also counts the bytes actually read.
            if (entry.size > 33_554_432) throw IOException("卡带 ROM 最大为 32 MB")
            // Only the member's base name is kept, with unsafe characters replaced, so
            // "roms/Game.sfc" stages as "Game.sfc".
            val fileName = selection.substring(selection.lastIndexOf('/') + 1).replace(UNSAFE_NAME, "_")
            val directory = File(context.cacheDir, "imports")
            if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Unable to create the import directory")
            // The random UUID prefix keeps concurrent imports of members with the same name from
            // colliding in the cache directory.
            val destination = File(directory, "${UUID.randomUUID()}-$fileName")
            try {
                source.getInputStream(entry).use { input ->
                    destination.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        var copied = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copied += read
                            // Extraction stops once more than 32 MiB has been read, whatever size
                            // the entry declared.
                            if (copied > 33_554_432) throw IOException("卡带 ROM 最大为 32 MB")
                            output.write(buffer, 0, read)
                        }
                    }
                }
            } catch (failure: Exception) {
                // The partial staged file is removed on any failure. Plain IOExceptions, including
                // the size limit, are rethrown unchanged, while ZipException and other errors
                // become a "damaged member" IOException that keeps the original cause.
                destination.delete()
                if (failure is IOException && failure !is ZipException) throw failure
                throw IOException("ZIP 里的卡带 $fileName 已损坏，无法解压", failure)
            }
            return StagedCartridge(destination, fileName)
        }
    }

    class StagedCartridge(@JvmField val file: File, @JvmField val name: String)

    /**
     * Streams the source in 64 KiB chunks and syncs the descriptor so the data reaches storage
     * before success is reported. Any IOException deletes the partial destination and returns
     * false; other exceptions propagate.
     */
    private fun copy(source: File, destination: File): Boolean {
        return try {
            source.inputStream().use { input ->
                destination.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                    output.fd.sync()
                }
            }
            true
        } catch (error: IOException) {
            destination.delete()
            false
        }
    }

    /**
     * Returns the name as given if it is free, then tries "Game-2.nes" through "Game-999.nes", and
     * finally falls back to a millisecond timestamp suffix. A name whose only dot is at index 0,
     * such as ".nes", counts as having no extension and becomes ".nes-2".
     */
    private fun uniqueFile(directory: File, name: String): File {
        val first = File(directory, name)
        if (!first.exists()) return first
        val dot = name.lastIndexOf('.')
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        for (index in 2 until 1000) {
            val candidate = File(directory, "$stem-$index$ext")
            if (!candidate.exists()) return candidate
        }
        return File(directory, "$stem-${System.currentTimeMillis()}$ext")
    }

    /**
     * Characters replaced with "_" in stored names: backslash, slash, colon, asterisk, question
     * mark, double quote, angle brackets and vertical bar.
     */
    private val UNSAFE_NAME = Regex("[\\\\/:*?\"<>|]")
    private const val ATARI_MAXIMUM_BYTES = 4L * 1024L * 1024L
}
