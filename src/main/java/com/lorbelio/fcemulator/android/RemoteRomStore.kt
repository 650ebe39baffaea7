package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads, verifies and keeps the content of portable library games (ROMs, discs and the SNES
 * firmware their manifests declare) over HTTP(S) or SMB. RomM games keep their prepared files in
 * the RomM offline store, so pin, remove and cache questions about them are passed there.
 */
object RemoteRomStore {
    /** One lock per content hash, so two launches never write the same partial file at once. */
    private val locks = ConcurrentHashMap<String, Any>()

    @JvmStatic
    @Throws(Exception::class)
    fun readRemoteRom(
        context: Context,
        game: Game,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?
    ): ByteArray {
        if (game.isRomm) return readRommRuntime(game)
        var file = contentFile(context, game, progress, control, RemoteLibraryClient.MAX_ROM_BYTES.toLong())
        var bytes = RemoteStore.readFile(file, RemoteLibraryClient.MAX_ROM_BYTES)
        if (game.remoteContentHashVerified && GameLibrary.sha256(bytes) != game.remoteRomSHA256) {
            // A cached copy damaged after it was published is fetched once more before failing.
            file.delete()
            file = contentFile(context, game, progress, control, RemoteLibraryClient.MAX_ROM_BYTES.toLong())
            bytes = RemoteStore.readFile(file, RemoteLibraryClient.MAX_ROM_BYTES)
            if (GameLibrary.sha256(bytes) != game.remoteRomSHA256) {
                file.delete()
                throw IOException("ROM 大小或 SHA-256 校验失败")
            }
        }
        return bytes
    }

    @JvmStatic
    @Throws(Exception::class)
    fun verifiedRemoteRomFile(
        context: Context,
        game: Game,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?
    ): File {
        if (game.isRomm) return rommRuntimeFile(game)
        return contentFile(context, game, progress, control, RemoteLibraryClient.MAX_ROM_BYTES.toLong())
    }

    @JvmStatic
    @Throws(Exception::class)
    fun verifiedRemoteDiscFile(
        context: Context,
        game: Game,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?
    ): File {
        if (!game.isDisc) throw IOException("此游戏不是光盘游戏")
        if (game.isRomm) return rommRuntimeFile(game)
        return contentFile(context, game, progress, control, RemoteLibraryClient.MAX_DISC_BYTES)
    }

    /**
     * Obtains the disc and builds its runtime, then refuses the pair if the game's runtime fields
     * changed meanwhile (a sync replaced the record), so a disc is never started with the BIOS or
     * hardware of another version.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun <T> prepareDiscRuntime(game: Game, disc: () -> File, runtime: () -> T): Pair<File, T> {
        val stamp = LibraryGatewayRuntimeStamp(game)
        val file = disc()
        if (!file.isFile) throw IOException("光盘文件缺失")
        val value = runtime()
        stamp.requireUnchanged()
        return file to value
    }

    @JvmStatic
    fun isRemoteRomCached(context: Context, game: Game): Boolean {
        if (game.isRomm) {
            return game.rommPrepared && game.localFile?.let { File(it).isFile } == true
        }
        val sha = game.remoteRomSHA256 ?: return false
        if (!RemoteContentVerify.validSHA256(sha)) return false
        // Only the size is compared here; content was hashed before the file was published.
        return RemoteContentVerify.sizedFile(RemoteStore.romFile(context, sha), game.remoteRomBytes)
    }

    @JvmStatic
    fun isRemoteRomPinned(context: Context, game: Game): Boolean =
        if (game.isRomm) RommOfflinePolicy.isPinned(context, game)
        else RemoteCachePolicy.isPinned(context, game.remoteRomSHA256)

    @JvmStatic
    fun isSourceImported(context: Context, game: Game): Boolean {
        if (game.isRomm) {
            return game.rommPrepared &&
                ServerConfig.find(context, game.remoteSourceID)?.importsLocally() == true
        }
        return RemoteCachePolicy.isSourceImportedROM(context, game.remoteSourceID, game.remoteRomSHA256)
    }

    @JvmStatic
    fun setRemoteRomPinned(context: Context, game: Game, keep: Boolean) {
        if (game.isRomm) {
            RommOfflinePolicy.setPinned(context, game, keep)
            return
        }
        RemoteCachePolicy.setPinned(context, game.remoteRomSHA256, keep)
        // An unpinned file may now be over the limit, so the cache is trimmed at once.
        if (!keep) RemoteCachePolicy.trim(context, null)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun removeRemoteRom(context: Context, game: Game) {
        if (game.isRomm) {
            RommOfflinePolicy.remove(context, game)
            return
        }
        val sha = game.remoteRomSHA256 ?: return
        if (!RemoteContentVerify.validSHA256(sha)) return
        if (ServerConfig.find(context, game.remoteSourceID)?.importsLocally() == true) {
            throw IOException("此来源已导入到本机，请先调整来源存储方式")
        }
        RemoteCachePolicy.setPinned(context, sha, false)
        // Another source that imports the same content still needs the shared file.
        val imported = ServerConfig.loadAll(context).any {
            RemoteCachePolicy.isSourceImportedROM(context, it.id, sha)
        }
        if (imported) return
        synchronized(lock(sha)) {
            val file = RemoteStore.romFile(context, sha)
            File(file.parentFile, file.name + ".part").delete()
            if (file.exists() && !file.delete()) throw IOException("无法删除缓存的 ROM")
        }
    }

    /**
     * Import-locally mode: downloads every ROM and cover of the source, marks them as belonging to
     * it so trimming skips them, and forgets the marks of content no longer in the catalogue.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun materializeSource(context: Context, source: ServerConfig, games: List<Game>) {
        val members = games.filter { !it.isRomm && it.remoteSourceID == source.id && it.remoteRomURL != null }
        val roms = members.mapNotNull { it.remoteRomSHA256 }.filter(RemoteContentVerify::validSHA256).toSet()
        val covers = members.mapNotNull { it.remoteCoverSHA256 }.filter(RemoteContentVerify::validSHA256).toSet()
        var failures = 0
        var firstError: Exception? = null
        for (game in members) {
            RemoteCatalogCancellation.checkpoint()
            try {
                // Marked before the download, so the trim after it already protects the file.
                RemoteCachePolicy.setSourceImportedROM(context, source.id, game.remoteRomSHA256)
                val limit = if (game.isDisc) RemoteLibraryClient.MAX_DISC_BYTES
                else RemoteLibraryClient.MAX_ROM_BYTES.toLong()
                contentFile(context, game, null, null, limit, source)
                if (game.remoteCoverURL != null && game.remoteCoverSHA256 != null) {
                    RemoteCachePolicy.setSourceImportedCover(context, source.id, game.remoteCoverSHA256)
                    RemoteCoverStore.downloadCover(context, game)
                }
            } catch (error: Exception) {
                RemoteCatalogCancellation.checkpoint()
                failures += 1
                if (firstError == null) firstError = error
            }
        }
        RemoteCachePolicy.retainSourceImports(context, source.id, roms, covers)
        if (firstError != null) {
            throw IOException("部分游戏未能导入本机（$failures）：${firstError.message}", firstError)
        }
    }

    /** The 64-byte SPC700 IPL the game's manifest declares, from the private store or its URL. */
    @JvmStatic
    @Throws(Exception::class)
    fun readSNESFirmware(context: Context, game: Game): ByteArray {
        val sha = game.snesFirmwareSHA256
        val store = SNESFirmwareStore(context)
        loadFirmware { store.load(sha) }?.let { return it }
        if (game.isRomm || game.snesFirmwareURL.isEmpty()) {
            throw IOException("本机缺少此 manifest 声明的 SPC700 IPL")
        }
        val bytes = fetchFirmware(context, game, game.snesFirmwareURL, SNESFirmwareStore.IPL_BYTES, sha, "SPC700 IPL")
        store.install(bytes, sha)
        return bytes
    }

    /** The coprocessor firmware the manifest declares, or null when the board has none. */
    @JvmStatic
    @Throws(Exception::class)
    fun readSNESCoprocessorFirmware(context: Context, game: Game): ByteArray? {
        val sha = game.snesCoprocessorFirmwareSHA256
        if (sha.isEmpty()) return null
        val expected = game.snesCoprocessorFirmwareBytes
        if (expected <= 0L || expected > SNESFirmwareStore.ST018_BYTES) throw IOException("协处理器固件大小无效")
        val store = SNESFirmwareStore(context)
        loadFirmware { store.load(sha, expected.toInt()) }?.let { return it }
        if (game.isRomm || game.snesCoprocessorFirmwareURL.isEmpty()) {
            throw IOException("本机缺少此 manifest 声明的协处理器固件")
        }
        val bytes = fetchFirmware(context, game, game.snesCoprocessorFirmwareURL, expected.toInt(), sha, "协处理器固件")
        store.install(bytes, sha, expected.toInt())
        return bytes
    }

    // A damaged cached copy counts as missing, so it is fetched again and overwritten.
    private fun loadFirmware(load: () -> ByteArray?): ByteArray? = try {
        load()
    } catch (_: IOException) {
        null
    }

    private fun fetchFirmware(
        context: Context,
        game: Game,
        url: String,
        bytes: Int,
        sha: String,
        label: String
    ): ByteArray {
        val source = RemoteLibraryClient.sourceFor(context, game)
        val value = if (SmbLibraryClient.supports(source)) {
            val temporary = File(File(context.cacheDir, "remote-library/firmware"), "${UUID.randomUUID()}.bin")
            try {
                SmbLibraryClient.download(source, url, bytes.toLong(), temporary, null, null)
                RemoteStore.readFile(temporary, bytes)
            } finally {
                temporary.delete()
                File(temporary.parentFile, temporary.name + ".part").delete()
            }
        } else {
            RemoteTransport.fetch(source, RemoteUrls.validatedStoredURL(source, url), bytes)
        }
        RemoteContentVerify.verify(value, bytes.toLong(), sha, label)
        return value
    }

    private fun lock(sha: String): Any = locks.computeIfAbsent(sha) { Any() }

    /**
     * Returns the cached content file of the game, downloading it when it is missing. Files are
     * published only after their size (and, when the catalogue carries a real content hash, their
     * SHA-256) matched, so a cached file of the right size is reused as it is.
     */
    private fun contentFile(
        context: Context,
        game: Game,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?,
        maximumBytes: Long,
        knownSource: ServerConfig? = null
    ): File {
        val url = game.remoteRomURL ?: throw IOException("此游戏不是远程游戏")
        val sha = game.remoteRomSHA256?.takeIf(RemoteContentVerify::validSHA256)
            ?: throw IOException("远程内容 SHA-256 无效")
        val expected = game.remoteRomBytes
        if (expected <= 0L || expected > maximumBytes) throw IOException("远程内容大小无效")
        val source = knownSource ?: RemoteLibraryClient.sourceFor(context, game)
        if (source.id != game.remoteSourceID) throw IOException("游戏所属资料库来源不匹配")
        val label = if (game.isDisc) "光盘镜像" else "ROM "
        val file = RemoteStore.romFile(context, sha)
        synchronized(lock(sha)) {
            if (!RemoteContentVerify.sizedFile(file, expected)) {
                if (SmbLibraryClient.supports(source)) {
                    SmbLibraryClient.download(source, url, expected, file, progress, control)
                    // SMB only checks the size; a catalogue hash is compared here. Scanned SMB
                    // games carry a version hash instead, so only their size can be checked.
                    if (game.remoteContentHashVerified &&
                        !RemoteContentVerify.verifiedFile(file, expected, sha)
                    ) {
                        file.delete()
                        throw IOException(label + "大小或 SHA-256 校验失败")
                    }
                } else {
                    RemoteTransport.downloadVerified(
                        source,
                        RemoteUrls.validatedStoredURL(source, url),
                        file,
                        expected,
                        sha,
                        label,
                        progress,
                        control
                    )
                }
                RemoteCachePolicy.trim(context, file)
            }
        }
        RemoteCachePolicy.touch(file)
        return file
    }

    private fun rommRuntimeFile(game: Game): File {
        val file = game.localFile?.let(::File)
        if (!game.rommPrepared || file == null || !file.isFile) throw IOException("RomM 内容尚未准备完成")
        return file
    }

    private fun readRommRuntime(game: Game): ByteArray {
        val bytes = RemoteStore.readFile(rommRuntimeFile(game), RemoteLibraryClient.MAX_ROM_BYTES)
        // A prepared runtime carries the digest it was admitted with; a changed file is refused.
        if (RemoteContentVerify.validSHA256(game.canonicalContentSHA256) &&
            GameLibrary.sha256(bytes) != game.canonicalContentSHA256
        ) throw IOException("运行内容 SHA-256 不符")
        return bytes
    }
}
