/*
 * Builds a game catalog from an SMB share. It can also test or preview a connection and download
 * single ROM files into local storage. Each catalog, test and download operation runs inside
 * withShare, which opens a signed SMB client whose sockets and connection are registered with the
 * current cancellation, authenticates, connects the disk share and runs a lambda against it. Sync
 * first looks for a root library.json. If one exists, the index, per-game manifests, BIOS and
 * NVRAM files are read through PathSafetyCache and size-capped reads. Otherwise the share is
 * walked breadth-first and games are inferred from file extensions. Either way, the sorted list
 * replaces the source's catalog through RemoteLibraryClient.replaceCatalog.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import com.hierynomus.msdtyp.AccessMask
import com.hierynomus.msfscc.FileAttributes
import com.hierynomus.msfscc.fileinformation.FileIdBothDirectoryInformation
import com.hierynomus.mssmb2.SMB2CreateDisposition
import com.hierynomus.mssmb2.SMB2CreateOptions
import com.hierynomus.mssmb2.SMB2ShareAccess
import com.hierynomus.smbj.SMBClient
import com.hierynomus.smbj.SmbConfig
import com.hierynomus.smbj.auth.AuthenticationContext
import com.hierynomus.smbj.share.DiskShare

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.ArrayDeque
import java.util.EnumSet
import java.util.Locale
import java.util.concurrent.TimeUnit

import javax.net.SocketFactory

import kotlin.text.Regex

import org.json.JSONObject

object SmbLibraryClient {
    /**
     * Caps the manifest mode's games array, which is rejected above 5000 entries. It also caps the
     * directory scan, which throws once the 5001st game is added, so exactly 5000 is still
     * accepted.
     */
    private const val MAX_GAMES = 5_000
    /**
     * The root directory has depth 0, and a subdirectory is queued only while its parent's depth
     * is below 16. Directories at depth 16 are still listed, but their own subdirectories are
     * ignored.
     */
    private const val MAX_DEPTH = 16
    /**
     * Removes every character outside lowercase letters, digits and underscore. Applied to a
     * lowercased title, "Metal Slug-2" becomes "metalslug2".
     */
    private val DRIVER_SANITIZE = Regex("[^a-z0-9_]")
    /**
     * Used with matches(), so the whole string must be exactly 64 lowercase hex digits. Declared
     * hashes are lowercased before this test.
     */
    private val SHA256_HEX = Regex("[0-9a-f]{64}")

    @JvmStatic
    fun supports(source: ServerConfig?): Boolean {
        return source != null &&
            source.address.regionMatches(0, "smb://", 0, 6, ignoreCase = true)
    }

    /**
     * Public entry point that treats an empty scan result as an error rather than clearing the
     * catalog.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun sync(context: Context, source: ServerConfig): Int = sync(context, source, false)

    /**
     * allowEmpty lets an empty directory scan replace the catalog with nothing. metadataOnly and
     * includeDependencies only affect manifest mode. The returned count comes from replaceCatalog.
     * The checkpoint runs before any connection is opened, so an already-cancelled request does no
     * network work.
     */
    @Throws(IOException::class)
    internal fun sync(
        context: Context,
        source: ServerConfig,
        allowEmpty: Boolean,
        metadataOnly: Boolean = false,
        includeDependencies: Boolean = false
    ): Int {
        RemoteCatalogCancellation.checkpoint()
        val location = SmbLocation.parse(source.address)
        return withShare(source, location) { share ->
            val index = rootFileNamed(share, location.rootPath, "library.json")
            // A root file named library.json in any case, and not a directory, switches to
            // manifest mode. Without one, the share is scanned by file extension.
            if (index != null) {
                syncManifestLibrary(
                    context,
                    source,
                    location,
                    share,
                    index,
                    metadataOnly,
                    includeDependencies
                )
            } else {
                val games = scan(source, location, share)
                if (games.isEmpty() && !allowEmpty) throw IOException("SMB 目录中没有可运行的 ROM")
                // Sorted case-insensitively by title before replacing, so "apple" and "Apple" sort
                // together regardless of server listing order.
                games.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
                RemoteCatalogCancellation.checkpoint()
                RemoteLibraryClient.replaceCatalog(context, source, games)
            }
        }
    }

    /**
     * Checks connectivity without changing any state. Without an index, a successful root listing
     * is enough. With one, up to 8 MiB is read and must declare schemaVersion 1 and contain a
     * games array. The lambda returns null only because withShare requires a value.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun test(source: ServerConfig) {
        val location = SmbLocation.parse(source.address)
        withShare(source, location) { share ->
            val index = rootFileNamed(share, location.rootPath, "library.json")
            if (index == null) {
                share.list(location.rootPath)
            } else {
                val bytes = readBounded(share, join(location.rootPath, index), 8 * 1024 * 1024)
                val manifest = JSONObject(String(bytes, StandardCharsets.UTF_8))
                if (manifest.optInt("schemaVersion", 0) != 1 || manifest
                        .optJSONArray("games") == null
                ) throw IOException("SMB 资料库索引格式无效")
            }
            null
        }
    }

    /**
     * Uses its own client with 6-second timeouts instead of withShare. Cancellation here goes
     * through control, which is attached to the client and checked between steps, rather than
     * through RemoteCatalogCancellation. The result is either a preview decoded from a root
     * library.json or up to 12 entry names with account details.
     */
    @Throws(IOException::class, ServerConnectionException::class)
    internal fun preview(
        source: ServerConfig,
        control: ServerConnectionHttp.Control
    ): ServerConnectionPreview {
        val location = SmbLocation.parse(source.address)
        // Rejected before any socket is opened, so a bearer configuration never reaches the
        // server.
        if (source.authentication == "bearer") throw IOException("SMB 不支持Token登录")
        val config = SmbConfig.builder()
            .withSigningEnabled(true)
            .withTimeout(6, TimeUnit.SECONDS)
            .withSoTimeout(6, TimeUnit.SECONDS)
            .build()
        val client = SMBClient(config)
        // The client is attached so control can act on it while the blocking calls below run. The
        // finally block always detaches it and then closes it, even when connecting or
        // authentication fails.
        control.attach(client)
        try {
            control.check()
            return client.connect(location.host, location.port).use { connection ->
                connection.authenticate(authentication(source)).use { session ->
                    val authenticatedUser = when {
                        session.isGuest -> "guest"
                        session.isAnonymous -> "anonymous"
                        source.username.isNotEmpty() -> source.username
                        else -> null
                    }
                    // Display text for the account: fixed labels for guest and anonymous sessions,
                    // otherwise the same value as authenticatedUser.
                    val publicLocation = when {
                        session.isGuest -> "访客（服务器以访客身份接入）"
                        session.isAnonymous -> "匿名访问"
                        else -> authenticatedUser
                    }
                    (session.connectShare(location.share) as DiskShare).use { disk ->
                        control.check()
                        var indexName: String? = null
                        val entries = ArrayList<String>()
                        var entryCount = 0
                        // Opened with only list and read-attribute rights and every share mode
                        // allowed, so other clients holding the directory open do not block the
                        // listing.
                        disk.openDirectory(
                            location.rootPath,
                            EnumSet.of(
                                AccessMask.FILE_LIST_DIRECTORY,
                                AccessMask.FILE_READ_ATTRIBUTES
                            ),
                            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_DIRECTORY),
                            EnumSet.allOf(SMB2ShareAccess::class.java),
                            SMB2CreateDisposition.FILE_OPEN,
                            EnumSet.of(SMB2CreateOptions.FILE_DIRECTORY_FILE)
                        ).use { directory ->
                            val iterator = directory.iterator()
                            while (iterator.hasNext()) {
                                control.check()
                                val entry = iterator.next()
                                entryCount++
                                if (entryCount > 4096) {
                                    throw ServerConnectionException(
                                        ServerConnectionException.Reason.LIMIT,
                                        "共享目录条目过多，请选择更具体的子目录。"
                                    )
                                }
                                if (!isSafeListedEntry(
                                        entry.fileName,
                                        entry.fileAttributes
                                    )
                                ) continue
                                // Index detection runs for every entry, so library.json is still
                                // found after the 12 sample names have been collected. The entry's
                                // own spelling is kept so the later read uses the server's case.
                                if (entry.fileName.equals(
                                        "library.json",
                                        ignoreCase = true
                                    ) &&
                                    (entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) == 0L
                                ) indexName = entry.fileName
                                // Keeps only the first 12 safe names in server order as a sample
                                // for the preview.
                                if (entries.size < 12) {
                                    entries.add(entry.fileName)
                                }
                            }
                        }
                        control.check()
                        // When an index was found, its path is checked again through
                        // PathSafetyCache, and it is read with control.check() before each chunk.
                        // The decoded preview's account fields are then overwritten with the
                        // values derived from this session.
                        indexName?.let { name ->
                            PathSafetyCache(disk, location.rootPath).assertSafe(name)
                            val indexBytes = readBounded(
                                disk,
                                join(location.rootPath, name),
                                8 * 1024 * 1024
                            ) { control.check() }
                            control.check()
                            val decoded = PortableConnectionIndex.parse(
                                indexBytes,
                                "https://smb-index.invalid/"
                            )
                            decoded.copy(
                                accountID = authenticatedUser,
                                accountName = publicLocation
                            )
                        } ?: ServerConnectionPreview(
                            entries,
                            null,
                            authenticatedUser,
                            publicLocation
                        )
                    }
                }
            }
        } finally {
            control.detach(client)
            client.close()
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun download(
        source: ServerConfig,
        url: String,
        expectedBytes: Long,
        destination: File,
        progress: RemoteLibraryClient.ProgressListener?,
        control: RemoteLibraryClient.DownloadControl?
    ) {
        // Accepts sizes from 1 byte up to 512 MiB inclusive. Zero, negative or larger catalog
        // sizes fail before any network or file work.
        if (expectedBytes <= 0L || expectedBytes > 512L * 1024 * 1024)
            throw IOException("SMB ROM 大小无效")
        val location = SmbLocation.parse(source.address)
        val relative = location.relativePath(url)
        val parent = destination.parentFile
        // The cache directory is created on demand, and a missing parent path fails early instead
        // of failing later when the part file is opened.
        if (parent == null || !parent.isDirectory && !parent.mkdirs())
            throw IOException("无法创建 SMB 缓存目录")
        // Partial data lives next to the destination under a ".part" suffix, so an interrupted
        // download resumes from its current length on the next call.
        val part = File(parent, "${destination.name}.part")
        // A part file longer than the expected size cannot be a prefix of the ROM, so it is
        // deleted and the download restarts from zero.
        if (part.length() > expectedBytes && !part.delete()) throw IOException("无法重置 SMB 部分下载")
        var failure: Exception? = null
        // Up to three attempts, each with a fresh connection that resumes from the current part
        // length. Because repeat is inline, the return after publishing exits download itself.
        repeat(3) {
            if (control?.isCancelled == true) throw IOException("下载已取消")
            // The existing length is both the remote read offset and the reason the output is
            // opened in append mode.
            val existing = if (part.isFile) part.length() else 0L
            progress?.onProgress(existing, expectedBytes)
            try {
                withShare(source, location) { share ->
                    PathSafetyCache(share, location.rootPath).assertSafe(relative)
                    val file = share.openFile(
                        join(location.rootPath, relative),
                        EnumSet.of(AccessMask.GENERIC_READ),
                        EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
                        EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
                        SMB2CreateDisposition.FILE_OPEN,
                        EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
                    )
                    file.use { stream ->
                        FileOutputStream(part, existing > 0L).use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var position = existing
                            while (position < expectedBytes) {
                                if (control?.isCancelled == true) throw IOException("下载已取消")
                                // Reads at the remote offset equal to the local length, never past
                                // expectedBytes. With 100000 of 300000 bytes already present, the
                                // first request asks for 65536 bytes at offset 100000.
                                val read = stream.read(
                                    buffer,
                                    position,
                                    0,
                                    minOf(
                                        buffer.size.toLong(),
                                        expectedBytes - position
                                    ).toInt()
                                )
                                // A short or empty read ends this attempt early. The length check
                                // after the connection closes then decides whether to retry.
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                position += read
                                progress?.onProgress(position, expectedBytes)
                            }
                            // 在原子发布前强制落盘。
                            output.flush()
                            // Flushing the channel to disk ensures the bytes are durable before
                            // the part file is published under its final name.
                            output.channel.force(true)
                        }
                    }
                    null
                }
                // Only a part of exactly the catalog size is published. A shorter part leaves a
                // failure recorded, and the next attempt resumes from where it stopped.
                if (part.length() == expectedBytes) {
                    AppStorage.publishAtomically(part, destination)
                    return
                }
                failure = IOException("SMB ROM 大小与目录信息不匹配")
            } catch (exception: Exception) {
                failure = exception
                if (control?.isCancelled == true) throw exception
            }
        }
        // After three unsuccessful attempts, the last recorded failure is thrown.
        throw failure ?: IOException("SMB ROM 下载失败")
    }

    /**
     * Reads and validates the index, installs dependencies, then reads each game's manifest,
     * falling back to cached games when a manifest fails. It then replaces the catalog, stores
     * collections and records failures. One PathSafetyCache is shared by all reads, so each remote
     * directory is listed at most once per sync.
     */
    @Throws(IOException::class)
    private fun syncManifestLibrary(
        context: Context,
        source: ServerConfig,
        location: SmbLocation,
        share: DiskShare,
        indexName: String,
        metadataOnly: Boolean,
        includeDependencies: Boolean
    ): Int {
        val pathSafety = PathSafetyCache(share, location.rootPath)
        val indexBytes = readRelativeBounded(
            share,
            location.rootPath,
            indexName,
            8 * 1024 * 1024,
            pathSafety
        )
        val index = JSONObject(String(indexBytes, StandardCharsets.UTF_8))
        if (index.optInt("schemaVersion", 0) != 1) {
            throw IOException("资料库索引版本不受支持")
        }
        val manifests = index.optJSONArray("games")
        // A missing games array or one with more than MAX_GAMES entries rejects the whole index
        // before anything is installed.
        if (manifests == null || manifests.length() > MAX_GAMES) {
            throw IOException("资料库游戏清单无效")
        }
        if (metadataOnly) PortableConnectionIndex.validateKnownDeclarations(
            index,
            "https://smb-index.invalid/"
        )
        // includeDependencies hands BIOS handling to PortableDependencySync with a size-capped
        // reader. Otherwise, unless metadataOnly is set, BIOS and Neo Geo Pocket NVRAM are
        // installed here. A metadataOnly sync without dependencies installs nothing.
        if (includeDependencies) {
            PortableDependencySync.sync(
                context,
                source,
                index,
                { RemoteCatalogCancellation.checkpoint() },
                { relative, maximumBytes ->
                    readRelativeBounded(share, location.rootPath, relative, maximumBytes, pathSafety)
                }
            )
        } else if (!metadataOnly) {
            syncManifestBios(
                context,
                location,
                share,
                index.optJSONObject("bios"),
                pathSafety
            )
            syncManifestNeoGeoPocketNvram(
                context,
                location,
                share,
                index.optJSONObject("firmware"),
                pathSafety
            )
        }
        // 同一源的旧缓存：清单读取失败时作为回退条目。
        val cached = HashMap<String, Game>()
        // Only games from this source are candidates for fallback, keyed by their full game id.
        for (game in RemoteLibraryClient.loadCachedGames(context)) {
            if (source.id == game.remoteSourceID) cached[game.id] = game
        }
        val games = ArrayList<Game>()
        val expectedIDs = HashSet<String>()
        val failures = ArrayList<UserMessages.Failure>()
        // This loop's index is an Int that shadows the index JSON object only inside the loop.
        // After the loop, index again refers to the JSON object, as used for collections below.
        for (index in 0 until manifests.length()) {
            RemoteCatalogCancellation.checkpoint()
            val entry = manifests.optJSONObject(index) ?: continue
            val id = RemoteGameIdentity.parse(entry.opt("id"))
            val declaredManifest = entry.optString("manifest", "")
            // Entries without an id or a manifest path are skipped silently and are not recorded
            // as failures.
            if (id.isEmpty() || declaredManifest.isEmpty()) continue
            try {
                // Manifest paths are resolved from the share root, so ".." in them cannot climb
                // above it.
                val manifestPath = resolveRelative("", declaredManifest)
                val manifestBytes = readRelativeBounded(
                    share,
                    location.rootPath,
                    manifestPath,
                    2 * 1024 * 1024,
                    pathSafety
                )
                val manifest = JSONObject(String(manifestBytes, StandardCharsets.UTF_8))
                // Relative references inside a manifest resolve against the manifest's own
                // directory. With "games/m/manifest.json" and "rom.nes", the result is
                // "games/m/rom.nes", which is then turned into a URL.
                val resolver = RemoteLibraryClient.ManifestReferenceResolver { relative ->
                    location.childURL(resolveRelative(manifestPath, relative))
                }
                val game = RemoteManifestParser.parseManifest(
                    context,
                    source,
                    manifest,
                    id,
                    resolver
                )
                // The first game to claim an id wins, and later duplicates are dropped.
                if (game != null && expectedIDs.add(game.id)) games.add(game)
            } catch (exception: Exception) {
                // Checked first so that a cancellation surfacing as a read error is rethrown
                // instead of being recorded as a manifest failure.
                RemoteCatalogCancellation.checkpoint()
                // The failure is recorded whether or not a cached copy exists. The cached game is
                // reused only when the error is not an unsupported system and its id has not been
                // taken.
                val fallback = cached["remote-${source.id}-$id"]
                failures.add(RemoteLibraryClient.manifestFailure(id, declaredManifest, fallback, exception))
                if (fallback != null && exception !is UserMessages.UnsupportedSystemException && expectedIDs.add(fallback.id)) {
                    games.add(fallback)
                }
            }
        }
        games.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
        RemoteCatalogCancellation.checkpoint()
        // The catalog is replaced before collections are read, so a collections read failure
        // throws after the catalog has already changed and before failures are recorded.
        val count = RemoteLibraryClient.replaceCatalog(context, source, games)
        val collections = index.optString("collections", "").trim()
        if (collections.isNotEmpty()) {
            val collectionsPath = resolveRelative("", collections)
            val collectionsBytes = readRelativeBounded(
                share,
                location.rootPath,
                collectionsPath,
                2 * 1024 * 1024,
                pathSafety
            )
            RemoteLibraryClient.saveCollectionsDocument(
                context,
                source,
                JSONObject(String(collectionsBytes, StandardCharsets.UTF_8)),
                games
            )
        }
        // Failures are recorded only once the catalog and collections steps have completed without
        // throwing.
        RemoteSyncState.recordFailures(context, source, failures)
        return count
    }

    /**
     * Each BIOS group is optional. Every file is read with its declared size and SHA-256 verified,
     * and most groups also check that the content identifies as the declared region, slot or role
     * before installing. Any mismatch throws, which aborts the sync before any manifest is
     * processed.
     */
    @Throws(IOException::class)
    private fun syncManifestBios(
        context: Context,
        location: SmbLocation,
        share: DiskShare,
        bios: JSONObject?,
        pathSafety: PathSafetyCache
    ) {
        if (bios == null) return
        bios.optJSONObject("fds")?.let { descriptor ->
            FdsBiosStore.install(context, readDeclared(
                location,
                share,
                descriptor,
                8 * 1024,
                "FDS BIOS",
                pathSafety
            ))
        }
        bios.optJSONObject("neoGeo")?.let { descriptor ->
            NeoGeoBiosStore.install(context, readDeclared(
                location,
                share,
                descriptor,
                16 * 1024 * 1024,
                "Neo Geo BIOS",
                pathSafety
            ))
            // The boot preference is stored only after the BIOS installed successfully, with the
            // option defaulting to empty and the system to "mvs".
            NeoGeoBiosStore.storeBootPreference(
                context,
                descriptor.optString("option", ""),
                descriptor.optString("system", "mvs")
            )
        }
        bios.optJSONObject("pgm")?.let { descriptor ->
            PGMBiosStore.install(context, readDeclared(
                location,
                share,
                descriptor,
                16 * 1024 * 1024,
                "PGM BIOS",
                pathSafety
            ))
        }
        bios.optJSONObject("gba")?.let { descriptor ->
            GbaBiosStore.install(context, readDeclared(
                location,
                share,
                descriptor,
                16 * 1024,
                "Game Boy Advance BIOS",
                pathSafety
            ))
        }
        // Only the region keys listed by the store are read, so any other keys in the descriptor
        // are ignored.
        bios.optJSONObject("playStation")?.let { descriptor ->
            for (region in Ps1BiosStore.REGIONS) {
                descriptor.optJSONObject(region)?.let { declaration ->
                    val data = readDeclared(
                        location,
                        share,
                        declaration,
                        512 * 1024,
                        "PlayStation BIOS",
                        pathSafety
                    )
                    if (region != Ps1BiosStore.regionOf(data)) {
                        throw IOException("资料库发布的 $region 区 PlayStation BIOS 实际属于别的地区")
                    }
                    Ps1BiosStore.install(context, data)
                }
            }
        }
        bios.optJSONObject("saturn")?.let { descriptor ->
            for (slot in SaturnBiosStore.SLOTS) {
                descriptor.optJSONObject(slot)?.let { declaration ->
                    val data = readDeclared(
                        location,
                        share,
                        declaration,
                        512 * 1024,
                        "Sega Saturn BIOS",
                        pathSafety
                    )
                    if (slot != SaturnBiosStore.slotOf(data)) {
                        throw IOException("资料库发布的 $slot Sega Saturn BIOS 实际属于另一个区域")
                    }
                    SaturnBiosStore.install(context, data)
                }
            }
        }
        bios.optJSONObject("megaCD")?.let { descriptor ->
            for (region in MegaCDBiosStore.REGIONS) {
                descriptor.optJSONObject(region)?.let { declaration ->
                    val data = readDeclared(
                        location,
                        share,
                        declaration,
                        128 * 1024,
                        "Mega CD BIOS",
                        pathSafety
                    )
                    // This local descriptor shadows the outer JSON descriptor. A null result means
                    // the data did not identify as any Mega CD BIOS.
                    val descriptor = MegaCDBiosStore.identify(data)
                    if (descriptor == null || region != descriptor.region) {
                        throw IOException("资料库发布的 $region 区 Mega CD BIOS 实际属于别的地区")
                    }
                    MegaCDBiosStore.install(context, data)
                }
            }
        }
        bios.optJSONObject("sega32x")?.let { descriptor ->
            for (role in Mega32XBiosStore.ROLES) {
                descriptor.optJSONObject(role)?.let { declaration ->
                    val data = readDeclared(
                        location,
                        share,
                        declaration,
                        Mega32XBiosStore.sizeOf(role),
                        "Sega 32X BIOS",
                        pathSafety
                    )
                    if (role != Mega32XBiosStore.identify(data)) {
                        throw IOException("资料库发布的 $role 角色 32X BIOS 实际是别的角色")
                    }
                    Mega32XBiosStore.install(context, data)
                }
            }
        }
        bios.optJSONObject("neoGeoPocket")?.let { descriptor ->
            for (role in NeoGeoPocketBiosStore.ROLES) {
                descriptor.optJSONObject(role)?.let { declaration ->
                    val data = readDeclared(
                        location,
                        share,
                        declaration,
                        64 * 1024,
                        "Neo Geo Pocket BIOS",
                        pathSafety
                    )
                    if (role != NeoGeoPocketBiosStore.identifyBios(data)) {
                        throw IOException("资料库发布的 $role 型 Neo Geo Pocket BIOS 实际是别的型号")
                    }
                    NeoGeoPocketBiosStore.installBios(context, data)
                }
            }
        }
        bios.optJSONObject("pcEngineCD")?.let { descriptor ->
            for (region in PCESystemCardStore.REGIONS) {
                descriptor.optJSONObject(region)?.let { declaration ->
                    val data = readDeclared(
                        location,
                        share,
                        declaration,
                        256 * 1024,
                        "PC Engine System Card",
                        pathSafety
                    )
                    val card = PCESystemCardStore.identify(data)
                    // 只接受已识别为该区的卡，且镜像长度必须与文件一致。
                    if (card == null || region != card.regionName || card.image.size != data.size) {
                        throw IOException("资料库发布的 $region 区 System Card 不是 MAME 记录的该区官方卡")
                    }
                    PCESystemCardStore.install(context, data)
                }
            }
        }
    }

    /**
     * Reads firmware.neoGeoPocket.nvram and installs one image per known role, capped at 12320
     * bytes. Unlike the BIOS files, only size and hash are checked here, not content identity.
     */
    private fun syncManifestNeoGeoPocketNvram(
        context: Context,
        location: SmbLocation,
        share: DiskShare,
        firmware: JSONObject?,
        pathSafety: PathSafetyCache
    ) {
        val nvram = firmware?.optJSONObject("neoGeoPocket")?.optJSONObject("nvram") ?: return
        for (role in NeoGeoPocketBiosStore.ROLES) {
            nvram.optJSONObject(role)?.let { declaration ->
                NeoGeoPocketBiosStore.installNvram(context, role, readDeclared(
                    location,
                    share,
                    declaration,
                    12320,
                    "Neo Geo Pocket 引导 NVRAM",
                    pathSafety
                ))
            }
        }
    }

    /**
     * The declaration must carry a path, a byte count from 1 to maximumBytes and a 64-digit
     * SHA-256. A declared "bytes" of 8193 against an 8 KiB cap is rejected before any read. The
     * read is capped at the maximum, then must match the declared size and hash exactly.
     */
    @Throws(IOException::class)
    private fun readDeclared(
        location: SmbLocation,
        share: DiskShare,
        declaration: JSONObject,
        maximumBytes: Int,
        label: String,
        pathSafety: PathSafetyCache
    ): ByteArray {
        val path = declaration.optString("path", "")
        val expectedBytes = declaration.optLong("bytes", -1L)
        val expectedSHA = declaration.optString("sha256", "").lowercase(Locale.ROOT)
        if (expectedBytes <= 0L || expectedBytes > maximumBytes ||
            !SHA256_HEX.matches(expectedSHA)
        ) throw IOException("${label}描述无效")
        val resolvedPath = resolveRelative("", path)
        val data = readRelativeBounded(
            share,
            location.rootPath,
            resolvedPath,
            maximumBytes,
            pathSafety
        )
        if (data.size.toLong() != expectedBytes || expectedSHA != sha256(data)) {
            throw IOException("${label}大小或 SHA-256 校验失败")
        }
        return data
    }

    /**
     * Returns the server's own spelling of the first non-directory entry matching the name in any
     * case, or null. A match that is a reparse point throws instead of being skipped, and a
     * directory with that name is ignored.
     */
    @Throws(IOException::class)
    private fun rootFileNamed(
        share: DiskShare,
        rootPath: String,
        expectedName: String
    ): String? {
        for (entry in share.list(rootPath)) {
            RemoteCatalogCancellation.checkpoint()
            if (expectedName.equals(
                    entry.fileName,
                    ignoreCase = true
                ) &&
                (entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) == 0L
            ) {
                if ((entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value) != 0L)
                    throw IOException("SMB 资料库索引不能是重解析点")
                return entry.fileName
            }
        }
        return null
    }

    /**
     * Reads the whole file up to maximumBytes inclusive. Each request is limited to the room left
     * plus one byte. With a maximum of 10 and 10 bytes already read, one more byte is requested;
     * receiving it makes the size 11 and throws. checkpoint runs before every read.
     */
    @Throws(IOException::class)
    private fun readBounded(
        share: DiskShare,
        remotePath: String,
        maximumBytes: Int,
        checkpoint: () -> Unit = {}
    ): ByteArray {
        val file = share.openFile(
            remotePath,
            EnumSet.of(AccessMask.GENERIC_READ),
            EnumSet.of(FileAttributes.FILE_ATTRIBUTE_NORMAL),
            EnumSet.of(SMB2ShareAccess.FILE_SHARE_READ),
            SMB2CreateDisposition.FILE_OPEN,
            EnumSet.of(SMB2CreateOptions.FILE_NON_DIRECTORY_FILE)
        )
        file.use { stream ->
            ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(32 * 1024)
                var position = 0L
                while (true) {
                    checkpoint()
                    // Reads at the running offset, so each request continues where the previous
                    // one ended.
                    val read = stream.read(
                        buffer,
                        position,
                        0,
                        minOf(buffer.size, maximumBytes + 1 - output.size())
                    )
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    position += read
                    if (output.size() > maximumBytes) throw IOException("SMB 文件超过安全上限")
                }
                return output.toByteArray()
            }
        }
    }

    /**
     * Every path read through here must pass the component-by-component checks in PathSafetyCache
     * before it is converted to backslashes and joined to the root.
     */
    @Throws(IOException::class)
    internal fun readRelativeBounded(
        share: DiskShare,
        rootPath: String,
        relativePath: String,
        maximumBytes: Int,
        pathSafety: PathSafetyCache
    ): ByteArray {
        pathSafety.assertSafe(relativePath)
        val remotePath = join(rootPath, toServerPath(relativePath))
        return readBounded(share, remotePath, maximumBytes)
    }

    /**
     * Returns a forward-slash path relative to the share root. Base "a/b/m.json" with "../c/r.bin"
     * keeps [a, b], pops b and yields "a/c/r.bin". Absolute paths, backslashes, NUL, colons, "."
     * or empty components, and any ".." that climbs above the root all throw.
     */
    @Throws(IOException::class)
    @JvmStatic
    fun resolveRelative(baseFile: String?, relative: String?): String {
        if (relative.isNullOrEmpty() || relative.startsWith("/") || relative.startsWith("\\") ||
            relative.contains('\\') || relative.contains('\u0000') || relative.contains(":")
        ) throw IOException("SMB 资料库路径必须是安全的相对路径")
        val parts = ArrayDeque<String>()
        // Only the base file's directory components are used. Its last component, the file name,
        // and any empty components are dropped.
        baseFile?.takeIf { it.isNotEmpty() }?.split("/")?.let { baseParts ->
            for (index in 0 until baseParts.size - 1) {
                if (baseParts[index].isNotEmpty()) parts.addLast(baseParts[index])
            }
        }
        for (component in relative.split("/")) {
            when {
                component.isEmpty() || component == "." ->
                    throw IOException("SMB 资料库路径无效")

                component == ".." -> {
                    if (parts.isEmpty()) throw IOException("SMB 资料库路径越出根目录")
                    parts.removeLast()
                }

                else -> parts.addLast(component)
            }
        }
        // Rejects paths that cancel out completely, such as "a/..", so the result always names
        // something below the root.
        if (parts.isEmpty()) throw IOException("SMB 资料库路径无效")
        return parts.joinToString("/")
    }

    /**
     * SMB paths use backslashes, while manifests use forward slashes.
     */
    private fun toServerPath(normalized: String): String = normalized.replace('/', '\\')

    /**
     * Returns 64 lowercase hex digits, matching the lowercased hashes accepted by SHA256_HEX.
     */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        return buildString(64) {
            for (byte in digest) append("%02x".format(Locale.ROOT, byte.toInt() and 0xff))
        }
    }

    /**
     * Walks a relative path from the root one component at a time. Every component must exist in
     * its parent's listing and must not be a reparse point, every intermediate must be a directory
     * and the last must not be. Each directory is listed once per instance, and the cache is never
     * invalidated.
     */
    internal class PathSafetyCache(private val share: DiskShare, private val rootPath: String) {
        private val listings = HashMap<String, Map<String, FileIdBothDirectoryInformation>>()

        fun assertSafe(relativePath: String) {
            // Accepts either slash, so both normalized manifest paths and backslash-joined scan
            // paths can be checked.
            val components = relativePath.replace('/', '\\').split("\\")
            var parent = rootPath
            for ((index, component) in components.withIndex()) {
                // The cache key is built from the server's own spellings of names, so paths
                // differing only in case share one listing.
                val entries = listings.getOrPut(parent) {
                    buildMap {
                        for (entry in share.list(parent))
                            // Names are lowercased with Locale.ROOT for case-insensitive matching.
                            // If two entries lowercase to the same name, the later one replaces
                            // the earlier.
                            put(entry.fileName.lowercase(Locale.ROOT), entry)
                    }
                }
                val entry = entries[component.lowercase(Locale.ROOT)]
                    ?: throw IOException("SMB 资料库文件不存在")
                if ((entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value) != 0L)
                    throw IOException("SMB 资料库路径包含重解析点")
                val isDirectory = (entry.fileAttributes and
                    FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L
                when {
                    index + 1 < components.size && !isDirectory ->
                        throw IOException("SMB 资料库路径不是目录")

                    index + 1 == components.size && isDirectory ->
                        throw IOException("SMB 资料库文件指向目录")
                }
                // The next parent is joined from the listed name rather than the requested one, so
                // the path follows the server's actual spelling.
                parent = join(parent, entry.fileName)
            }
        }
    }

    /**
     * Walks the share breadth-first from the root. Unsafe entries are skipped, subdirectories are
     * queued up to MAX_DEPTH, and files are classified by extension, filtered by size and turned
     * into remote Game entries. Paths relative to the root are joined with backslashes.
     */
    @Throws(IOException::class)
    private fun scan(
        source: ServerConfig,
        location: SmbLocation,
        share: DiskShare
    ): MutableList<Game> {
        val results = ArrayList<Game>()
        val queue = ArrayDeque<Directory>()
        queue.add(Directory(location.rootPath, "", 0))
        while (queue.isNotEmpty()) {
            // 每个目录之间检查取消请求。
            RemoteCatalogCancellation.checkpoint()
            val directory = queue.removeFirst()
            for (entry in share.list(directory.remotePath)) {
                // 每个目录项也检查取消请求。
                RemoteCatalogCancellation.checkpoint()
                if (!isSafeListedEntry(entry.fileName, entry.fileAttributes)) continue
                val relativePath = if (directory.relativePath.isEmpty()) entry.fileName
                else "${directory.relativePath}\\${entry.fileName}"
                if ((entry.fileAttributes and FileAttributes.FILE_ATTRIBUTE_DIRECTORY.value) != 0L) {
                    if (directory.depth < MAX_DEPTH)
                        queue.addLast(
                            Directory(
                                join(directory.remotePath, entry.fileName),
                                relativePath,
                                directory.depth + 1
                            )
                        )
                    continue
                }
                val name = entry.fileName.lowercase(Locale.ROOT)
                // FDS files also count as NES so they pass the extension filter, and they are
                // given the "fds" platform because that case is tested first below.
                val isFds = name.endsWith(".fds") || name.endsWith(".qd")
                val isNes = name.endsWith(".nes") || isFds
                val is32X = name.endsWith(".32x")
                val isMegaDrive = name.endsWith(".bin") || name.endsWith(".md") ||
                    name.endsWith(".gen")
                val isMasterSystem = name.endsWith(".sms") || name.endsWith(".gg") ||
                    name.endsWith(".sg")
                val isGameBoy = name.endsWith(".gb") || name.endsWith(".gbc")
                val isGBA = name.endsWith(".gba")
                val isWonderSwan = name.endsWith(".ws") || name.endsWith(".wsc")
                val isNeoGeoPocket = name.endsWith(".ngp") || name.endsWith(".ngc")
                val isPCEngine = name.endsWith(".pce")
                val isArcade = name.endsWith(".zip") || name.endsWith(".7z")
                val fileSize = entry.endOfFile
                // Per-file size caps: 512 MiB for arcade archives, 32 MiB for GBA and 16 MiB for
                // everything else. Empty files are skipped on the next check.
                val maxBytes = when {
                    isArcade -> 512 * 1024 * 1024
                    isGBA -> 32 * 1024 * 1024
                    else -> 16 * 1024 * 1024
                }
                if (!isNes && !is32X && !isMegaDrive && !isMasterSystem &&
                    !isGameBoy && !isGBA && !isWonderSwan && !isNeoGeoPocket &&
                    !isPCEngine && !isArcade
                ) continue
                if (fileSize <= 0L || fileSize > maxBytes) continue
                // An archive named neogeo.zip is never listed as a game, whatever directory it is
                // in.
                if (isArcade && name == "neogeo.zip") continue
                val relativeURL = location.childURL(relativePath)
                // Hashes the source id, URL, size and last-write time with NUL separators, so a
                // change in size or timestamp yields a new version for the same path.
                val version = GameLibrary.sha256(
                    (source.id + "\u0000" + relativeURL + "\u0000" + fileSize + "\u0000" +
                        entry.lastWriteTime.windowsTimeStamp)
                        .toByteArray(StandardCharsets.UTF_8)
                )
                // Uses the first 24 hex digits of a hash of the lowercased relative path. The id
                // is therefore stable across case changes and rescans, and the source id is added
                // in the full game id below.
                val id = GameLibrary.sha256(
                    relativePath.lowercase(Locale.ROOT).toByteArray(StandardCharsets.UTF_8))
                    .substring(0, 24)
                // Strips only the last extension, and only when the dot is not the first
                // character. "Super.Mario.nes" becomes "Super.Mario", while ".hidden" stays whole.
                val extensionIndex = entry.fileName.lastIndexOf('.')
                val title = if (extensionIndex > 0)
                    entry.fileName.substring(0, extensionIndex) else entry.fileName
                // Order matters: fds is tested before the final fallback, so only plain .nes files
                // reach "nes".
                val platform = when {
                    isFds -> "fds"
                    is32X -> "sega32x"
                    isMegaDrive -> "megaDrive"
                    isMasterSystem -> when {
                        name.endsWith(".gg") -> "gameGear"
                        name.endsWith(".sg") -> "sg1000"
                        else -> "masterSystem"
                    }

                    isGameBoy -> if (name.endsWith(".gbc")) "gameBoyColor"
                    else "gameBoy"

                    isGBA -> "gameBoyAdvance"
                    isWonderSwan -> "wonderSwan"
                    isNeoGeoPocket -> "neoGeoPocket"
                    isPCEngine -> "pcEngine"
                    // An archive is "arcade" when any of these substrings appears anywhere in its
                    // lowercased path, directory or file name. "MAME\\sf2.zip" is therefore
                    // arcade, while "roms\\mslug.zip" becomes neoGeo.
                    isArcade -> {
                        val lower = relativePath.lowercase(Locale.ROOT)
                        if (listOf(
                                "arcade",
                                "mame",
                                "fbneo",
                                "cps"
                            ).any { it in lower }
                        ) "arcade" else "neoGeo"
                    }

                    else -> "nes"
                }
                val game = Game.remote(
                    "remote-${source.id}-smb-$id",
                    title,
                    "",
                    if (isArcade) "街机" else "其他",
                    false,
                    source.id,
                    source.name,
                    relativeURL,
                    fileSize,
                    version,
                    null,
                    0L,
                    null,
                    platform,
                    if (isArcade) DRIVER_SANITIZE.replace(
                        title.lowercase(Locale.ROOT),
                        ""
                    ) else "",
                    -1,
                    "",
                    0,
                    0,
                    ""
                )
                // Scanned entries carry no published content hash, so they are marked unverified.
                game.remoteContentHashVerified = false
                results.add(game)
                if (results.size > MAX_GAMES) throw IOException("SMB ROM 数量超过 $MAX_GAMES")
            }
        }
        return results
    }

    /**
     * Rejects null or empty names, "." and "..", names containing either slash or NUL, and reparse
     * points. The scan and the preview both use it before trusting a listed name.
     */
    @JvmStatic
    fun isSafeListedEntry(name: String?, attributes: Long): Boolean =
        !name.isNullOrEmpty() && name != "." && name != ".." &&
            !name.contains('/') && !name.contains('\\') && !name.contains('\u0000') &&
            (attributes and FileAttributes.FILE_ATTRIBUTE_REPARSE_POINT.value) == 0L

    /**
     * Wraps one authenticated share session for an operation. All sockets the library opens are
     * tracked and registered with the current cancellation, along with a closer for the
     * connection, so cancelling can break blocking I/O. Everything is detached and closed in the
     * finally blocks, whether the operation succeeds or fails.
     */
    @Throws(IOException::class)
    private fun <T> withShare(
        source: ServerConfig,
        location: SmbLocation,
        operation: ShareOperation<T>
    ): T {
        if (source.authentication == "bearer")
            throw IOException("SMB 不支持 Bearer Token 认证")
        // Without an active cancellation, sockets are still tracked and closed, but nothing can
        // interrupt them from outside.
        val cancellation = RemoteCatalogCancellation.current()
        val sockets = ArrayList<Socket>()
        // 记录 SMBJ 创建的 Socket，取消时可直接关闭底层传输。
        val socketFactory = object : SocketFactory() {
            // Every socket the factory hands out passes through here, so the finally block can
            // close each one even if the library does not.
            private fun track(socket: Socket): Socket {
                sockets.add(socket)
                cancellation?.attach(socket)
                return socket
            }

            override fun createSocket(): Socket = track(Socket())

            override fun createSocket(host: String?, port: Int): Socket = track(Socket(host, port))

            override fun createSocket(
                host: String?,
                port: Int,
                localHost: InetAddress?,
                localPort: Int
            ): Socket = track(Socket(host, port, localHost, localPort))

            override fun createSocket(host: InetAddress?, port: Int): Socket = track(Socket(host, port))

            override fun createSocket(
                address: InetAddress?,
                port: Int,
                localAddress: InetAddress?,
                localPort: Int
            ): Socket = track(Socket(address, port, localAddress, localPort))
        }
        val config = SmbConfig.builder()
            .withSocketFactory(socketFactory)
            .withSigningEnabled(true)
            .withTimeout(30, TimeUnit.SECONDS)
            .withSoTimeout(30, TimeUnit.SECONDS)
            .build()
        val client = SMBClient(config)
        // Declared outside the try because the closer is created inside the connection's use block
        // but must be detached in the outer finally.
        var closeIdle: AutoCloseable? = null
        try {
            try {
                RemoteCatalogCancellation.checkpoint()
                return client.connect(location.host, location.port).use { connection ->
                    val idleCloser = AutoCloseable {
                        try {
                            connection.close(true)
                        } finally {
                            connection.handleError(
                                InterruptedIOException("资料同步已取消")
                            )
                        }
                    }
                    closeIdle = idleCloser
                    cancellation?.attach(idleCloser)
                    connection.authenticate(authentication(source)).use { session ->
                        (session.connectShare(location.share) as DiskShare).use { share ->
                            RemoteCatalogCancellation.checkpoint()
                            // The extra checkpoint after the operation keeps a result from being
                            // returned once cancellation was requested during the operation.
                            operation.run(share).also { RemoteCatalogCancellation.checkpoint() }
                        }
                    }
                }
            } finally {
                // The client is closed before the outer finally runs, so tracked sockets are
                // closed only after the library has finished its own shutdown.
                client.close()
            }
        } catch (exception: Exception) {
            // Runs the cancellation checkpoint before the original exception is rethrown, so a
            // cancelled operation can be reported through that checkpoint instead.
            RemoteCatalogCancellation.checkpoint()
            throw exception
        } finally {
            val closer = closeIdle
            if (cancellation != null && closer != null) cancellation.detach(closer)
            // Each socket is detached in a finally, so detaching happens even when closing that
            // socket throws.
            sockets.forEach {
                try {
                    it.close()
                } finally {
                    cancellation?.detach(it)
                }
            }
        }
    }

    /**
     * An authentication value of "none" produces an anonymous context. A username like
     * "CORP\\reader" is split at its first backslash into domain "CORP" and user "reader". A
     * leading backslash leaves the whole username and an empty domain.
     */
    private fun authentication(source: ServerConfig): AuthenticationContext {
        if (source.authentication == "none") return AuthenticationContext.anonymous()
        var username = source.username
        var domain = ""
        val slash = username.indexOf('\\')
        if (slash > 0) {
            domain = username.substring(0, slash)
            username = username.substring(slash + 1)
        }
        return AuthenticationContext(
            username,
            source.password.toCharArray(),
            domain
        )
    }

    /**
     * Joins with a backslash unless one side is null or empty. An empty root with child "a" gives
     * "a", and both sides empty give "".
     */
    private fun join(parent: String?, child: String?): String = when {
        parent.isNullOrEmpty() -> child ?: ""
        child.isNullOrEmpty() -> parent
        else -> "$parent\\$child"
    }

    /**
     * A queued scan entry holding the server path used for listing, the root-relative path used
     * for ids and URLs, and its depth for the MAX_DEPTH limit.
     */
    private class Directory(
        val remotePath: String,
        val relativePath: String,
        val depth: Int
    )

    /**
     * A fun interface so callers can pass lambdas that throw checked exceptions through withShare.
     */
    private fun interface ShareOperation<T> {
        @Throws(Exception::class)
        fun run(share: DiskShare): T
    }
}
