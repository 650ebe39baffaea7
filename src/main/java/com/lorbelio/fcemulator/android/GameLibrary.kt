/*
 * Builds the game list from one bundled game, the ROM files in the app's roms directory and the
 * cached gateway games, and it reads ROM bytes and covers for a chosen game. load runs transaction
 * recovery first. It then gives each local file an ID from its disc SHA or its content SHA-256,
 * moves any state stored under the older path-based ID to that ID, and drops duplicates and SNES
 * or Atari games that have no hardware manifest. Every byte read goes through readBounded, which
 * enforces MAX_ROM_BYTES, and contentSHA256 checks the same cap against the file length. find
 * rebuilds the whole library on every call.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.HashSet
import java.util.Locale

object GameLibrary {
    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes, which still fits in an Int.
     */
    private const val MAX_ROM_BYTES = 512 * 1024 * 1024

    @JvmStatic
    fun load(context: Context): List<Game> {
        // Recovery runs before the roms directory is listed, so whatever it settles is done before
        // any file is scanned.
        PrivateDependencyTransaction.recover(File(context.filesDir, "configuration/romm-dependency-transactions"), RommRootDependencies.allowedRoots(context))
        val games = ArrayList<Game>()
        games.add(Game.bundled("controller-quest", "Controller Quest: Flight Drill", "控制器教学：飞行训练", "动作"))
        // listFiles returns null if the directory is missing or unreadable, and then the list
        // holds only the bundled and cached games.
        val files = File(context.filesDir, "roms").listFiles { _, name -> isNESFamilyFile(name) }
        if (files != null) {
            val importedIDs = HashSet<String>()
            // Sorting by name without regard to case fixes which file wins when two share a
            // stableID: for identical copies "B.nes" and "a.nes", a.nes is processed first and
            // kept.
            files.sortWith { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.name, b.name) }
            for (file in files) {
                try {
                    var title = file.name
                    val dot = title.lastIndexOf('.')
                    if (dot > 0) {
                        title = title.substring(0, dot)
                    }
                    // The first non-null disc SHA among the three hardware parsers is used, and
                    // when there is one, the file contents are never hashed.
                    val disc = PlayStationHardware.discSHAFromFileName(file.name) ?: MegaCDHardware.discSHAFromFileName(file.name) ?: PCEHardware.discSHAFromFileName(file.name)
                    if (disc != null) {
                        // When a disc SHA was parsed from the name, the last 65 characters are cut
                        // from the extension-less title.
                        title = title.substring(0, title.length - 65)
                    }
                    // The path-based ID uses stableHex, so it changes whenever the file moves. The
                    // content-based stableID does not, and the two migrations carry old path-keyed
                    // state over to it.
                    val filePathID = "local-" + stableHex(file.absolutePath)
                    // contentSHA256 throws IOException for empty or oversized files, and the catch
                    // below then skips only that file.
                    val stableID = "local-" + (disc ?: contentSHA256(file))
                    LibraryState.migrateGameID(context, filePathID, stableID)
                    AppStorage.migrateGameID(context, filePathID, stableID)
                    val game = Game.imported(stableID, title, file.absolutePath)
                    // State is applied before the readiness checks below read hardwareManifest.
                    LibraryState.apply(context, game)
                    val snesReady = (!game.isSNES || game.hardwareManifest.isNotEmpty())
                    val atariReady = (!game.isAtari2600 && !game.isAtari5200 && !game.isAtari7800) || game.hardwareManifest.isNotEmpty()
                    // importedIDs.add returns false for an ID already seen, so a second file with
                    // the same content or disc SHA is dropped.
                    if (snesReady && atariReady && importedIDs.add(stableID)) {
                        games.add(game)
                    }
                } catch (ignored: IOException) {
                    // A malformed file must not block the rest of the library from opening.
                }
            }
        }
        // Cached gateway games are appended without being checked against importedIDs.
        games.addAll(LibraryGatewayRegistry(context).cachedGames())
        // Every game, including those from the gateway, gets saved state and its catalogClassic
        // flag here.
        for (game in games) {
            LibraryState.apply(context, game)
            game.catalogClassic = ClassicCatalog.matches(context, game)
        }
        LibraryState.recordFirstSeen(context, games)
        // Callers receive a read-only view of the list.
        return Collections.unmodifiableList(games)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readRom(context: Context, game: Game): ByteArray {
        return readRom(context, game, null, null)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readRom(context: Context, game: Game, progress: RemoteLibraryClient.ProgressListener?, control: RemoteLibraryClient.DownloadControl?): ByteArray {
        if (game.isBundled) {
            // For bundled games, romAsset is expected to be non-null.
            context.assets.open(game.romAsset!!).use { input -> return readBounded(input) }
        }
        if (game.isRemote) {
            try {
                return RemoteRomStore.readRemoteRom(context, game, progress, control)
            } catch (error: Exception) {
                throw IOException("远程 ROM 下载失败：" + error.message, error)
            }
        }
        // Games that are neither bundled nor remote are read from localFile, which must be
        // non-null.
        FileInputStream(game.localFile!!).use { input -> return readBounded(input) }
    }

    /** Returns the cached remote cover, the local cover file, or the bundled cover asset. */
    @JvmStatic
    fun readCover(context: Context, game: Game): Bitmap? {
        if (game.isRemote) return RemoteCoverStore.cachedCover(context, game)
        // A local cover that fails to decode falls through to the bundled asset.
        if (game.localCoverFile.length > 0) {
            RemoteCoverStore.decodeCoverFile(game.localCoverFile)?.let { return it }
        }
        return game.coverAsset?.let { asset ->
            try {
                // A missing asset gives null through the catch, and decodeStream itself can also
                // return null.
                context.assets.open(asset).use { input -> return BitmapFactory.decodeStream(input) }
            } catch (ignored: IOException) {
                null
            }
        }
    }

    @JvmStatic
    fun find(context: Context, id: String): Game? {
        // Each lookup reruns recovery, rescans the directory and rehashes every local file.
        return load(context).firstOrNull { it.id == id }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun findImportedROMBySHA(context: Context, sha256: String, excluded: File?): File? {
        // Uses the same name filter as load, so only files the library would list are compared.
        val files = File(context.filesDir, "roms").listFiles { _, name -> isNESFamilyFile(name) }
            ?: return null
        for (file in files) {
            // excluded is compared with File equality, which lets a caller leave out the file it
            // is checking.
            if (excluded == null || file != excluded) {
                // An IOException from any one file propagates and ends the whole search.
                if (sha256 == contentSHA256(file)) return file
            }
        }
        return null
    }

    @JvmStatic
    @Throws(IOException::class)
    fun contentSHA256(file: File): String {
        // Non-regular, empty and over-cap files are rejected before any reading starts.
        if (!file.isFile || file.length() <= 0 || file.length() > MAX_ROM_BYTES.toLong()) {
            throw IOException("ROM 大小无效")
        }
        val digest = try { MessageDigest.getInstance("SHA-256") } catch (error: NoSuchAlgorithmException) { throw IOException("系统不支持 SHA-256", error) }
        FileInputStream(file).use { input ->
            val chunk = ByteArray(32 * 1024)
            while (true) {
                val count = input.read(chunk)
                if (count < 0) break
                digest.update(chunk, 0, count)
            }
        }
        val hex = StringBuilder(64)
        // Masking with 0xff turns a signed byte into 0..255, so -1 becomes "ff", and 32 digest
        // bytes give 64 lowercase characters.
        for (value in digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff))
        return hex.toString()
    }

    @JvmStatic
    @Throws(IOException::class)
    fun readContentFile(file: File): ByteArray {
        FileInputStream(file).use { input -> return readBounded(input) }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun sha256(bytes: ByteArray): String {
        // Uses the same hex format as contentSHA256, so the two results can be compared directly.
        val digest = try { MessageDigest.getInstance("SHA-256") } catch (error: NoSuchAlgorithmException) { throw IOException("系统不支持 SHA-256", error) }
        val hex = StringBuilder(64)
        for (value in digest.digest(bytes)) hex.append(String.format(Locale.ROOT, "%02x", value.toInt() and 0xff))
        return hex.toString()
    }

    @Throws(IOException::class)
    private fun readBounded(input: InputStream): ByteArray {
        val output = ByteArrayOutputStream()
        val chunk = ByteArray(32 * 1024)
        var total = 0
        while (true) {
            val count = input.read(chunk)
            if (count < 0) break
            total += count
            // The check runs before write, so output never holds more than the cap: exactly
            // 536,870,912 bytes pass, and one more byte throws.
            if (total > MAX_ROM_BYTES) throw IOException("ROM 超过 512 MiB 安全上限")
            output.write(chunk, 0, count)
        }
        return output.toByteArray()
    }

    /**
     * Matches by suffix after lowercasing with Locale.ROOT, and also accepts disc-SHA names and
     * names that AtariBuildGate lists.
     */
    private fun isNESFamilyFile(name: String): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        return lower.endsWith(".nes") || lower.endsWith(".fds") || lower.endsWith(".qd") ||
            lower.endsWith(".bin") || lower.endsWith(".md") || lower.endsWith(".gen") ||
            lower.endsWith(".sms") || lower.endsWith(".gg") || lower.endsWith(".sg") ||
            lower.endsWith(".32x") || lower.endsWith(".gba") || lower.endsWith(".ws") ||
            lower.endsWith(".wsc") || lower.endsWith(".ngp") || lower.endsWith(".ngc") ||
            lower.endsWith(".gb") || lower.endsWith(".gbc") ||
            lower.endsWith(".sfc") || lower.endsWith(".smc") || lower.endsWith(".pce") ||
            lower.endsWith(".zip") || lower.endsWith(".7z") ||
            PlayStationHardware.discSHAFromFileName(name) != null ||
            MegaCDHardware.discSHAFromFileName(name) != null ||
            PCEHardware.discSHAFromFileName(name) != null ||
            AtariBuildGate.listsLocalFile(name)
    }

    private fun stableHex(value: String): String {
        // This is the 64-bit FNV-1a offset basis written as a signed Long, and multiplying by the
        // FNV prime wraps on overflow.
        var hash = -0x340d631b7bdddcdbL
        for (byte in value.toByteArray(StandardCharsets.UTF_8)) {
            hash = hash xor (byte.toLong() and 0xffL)
            hash *= 0x100000001b3L
        }
        // toHexString leaves out leading zeros, so the result can be shorter than 16 characters.
        return java.lang.Long.toHexString(hash)
    }
}
