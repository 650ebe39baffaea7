/*
 * Builds a remote `Game` record from one library manifest JSON object, or returns null when the
 * system or ROM file type is recognised but not handled. Bad or inconsistent fields raise an
 * exception instead. `parseManifest` checks, in order, the identity, the system, the ROM integrity
 * fields, the artwork and the documents. `validateDeclaredReference` bounds each file's size and
 * hash and runs its path through the supplied resolver. Arcade manifests also resolve a native
 * driver and may install CPS2/CPS3 keys, which needs a non-null `Context`. Every check runs before
 * `Game.remote` is called, and the gateway fingerprint is taken last. `siblingURL` and the
 * URL-based `validateDocuments` overload are standalone helpers.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.IOException
import java.net.URL
import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONArray
import org.json.JSONObject

object RemoteManifestParser {
    @JvmStatic
    @Throws(Exception::class)
    fun parseManifest(
        context: Context?,
        config: ServerConfig?,
        manifest: JSONObject,
        expectedID: String,
        resolver: RemoteLibraryClient.ManifestReferenceResolver
    ): Game? {
        // The manifest's own id, normalised by `RemoteGameIdentity.parse`, must equal the id the
        // caller asked for. An empty expected id is always rejected, so an id that is missing and
        // parses to empty can never match.
        if (expectedID.isEmpty() || expectedID != RemoteGameIdentity.parse(manifest.opt("id"))) {
            throw IOException("游戏清单标识不一致")
        }
        val declaredSystem = manifest.optString("system", "")
        // "fds" is accepted here even if `knownSystem` does not list it.
        val hasRecognisedSystem =
            PortableHardwareManifest.knownSystem(declaredSystem) || declaredSystem == "fds"
        if (!hasRecognisedSystem) {
            val title = manifest.optString("title", expectedID)
            throw UserMessages.UnsupportedSystemException(declaredSystem, title)
        }
        PortableHardwareManifest.validate(manifest)
        val system = manifest.optString("system", "")
        // A recognised system that remote libraries don't serve yields null rather than an error,
        // so the caller can skip the entry.
        if (!RemoteLibraryClient.supportsRemoteSystem(system)) {
            return null
        }
        val rom = manifest.optJSONObject("rom") ?: throw IOException("游戏清单缺少 ROM")
        val romPath = rom.optString("path", "")
        val lowerRomPath = romPath.lowercase(Locale.ROOT)
        // FDS is detected by file extension as well as by system. For example, a path "Game.FDS"
        // lowercases to "game.fds", which sets `isFDS`, so `mappedSystem` later becomes "fds" even
        // if `system` names no family below.
        val isFDS =
            lowerRomPath.endsWith(".fds") || lowerRomPath.endsWith(".qd") || system == "fds"
        val isArcade = system == "neoGeo" || system == "arcade"
        val isGenesis = system == "megaDrive"
        val isSega32X = system == "sega32x"
        val isSMS = system == "masterSystem"
        val isGameGear = system == "gameGear"
        val isSG1000 = system == "sg1000"
        val isGameBoy = system == "gameBoy" || system == "gameBoyColor"
        val isGBA = system == "gameBoyAdvance"
        val isPlayStation = system == "playStation"
        val isMegaCD = system == "megaCD"
        val isSaturn = system == "saturn"
        val isWonderSwan = system == "wonderSwan"
        val isNeoGeoPocket = system == "neoGeoPocket"
        val isPCEngine = system == "pcEngine"
        val isPCEngineCD = system == "pcEngineCD"
        val isPGM = system == "pgm"
        val isSNES = system == "snes"
        val isNintendo64 = system == "nintendo64"
        val isAtariSystem =
            AtariBuildGate.isAtariSystem(system) && AtariBuildGate.ENABLED
        // The extension must fit the declared system, except .nes/.fds/.qd, which pass for any
        // system. For example, system "megaDrive" with "x.sms" gives false and the method returns
        // null. Atari extensions count only when the Atari build gate is enabled.
        val isSupportedRomFile =
            lowerRomPath.endsWith(".nes") || lowerRomPath.endsWith(".fds") || lowerRomPath.endsWith(
                ".qd"
            ) || isGenesis && (lowerRomPath.endsWith(".bin") || lowerRomPath.endsWith(".md") || lowerRomPath.endsWith(
                ".gen"
            )) || isSega32X && (lowerRomPath.endsWith(".32x") || lowerRomPath.endsWith(".bin") || lowerRomPath.endsWith(
                ".md"
            ) || lowerRomPath.endsWith(".gen")) || isSMS && lowerRomPath.endsWith(".sms") || isGameGear && lowerRomPath.endsWith(
                ".gg"
            ) || isSG1000 && lowerRomPath.endsWith(".sg") || isGameBoy && (lowerRomPath.endsWith(".gb") || lowerRomPath.endsWith(
                ".gbc"
            )) || isGBA && lowerRomPath.endsWith(".gba") || isPlayStation && lowerRomPath.endsWith(
                ".fcps1"
            ) || isMegaCD && lowerRomPath.endsWith(".fcmcd") || isSaturn && lowerRomPath.endsWith(
                ".fcsat"
            ) || isWonderSwan && (lowerRomPath.endsWith(".ws") || lowerRomPath.endsWith(".wsc")) || isNeoGeoPocket && (lowerRomPath.endsWith(
                ".ngp"
            ) || lowerRomPath.endsWith(".ngc")) || isPCEngine && lowerRomPath.endsWith(".pce") || isPCEngineCD && lowerRomPath.endsWith(
                ".fcpcecd"
            ) || isSNES && (lowerRomPath.endsWith(".sfc") || lowerRomPath.endsWith(".smc")) || isNintendo64 && lowerRomPath.endsWith(
                ".z64"
            ) || isAtariSystem && AtariBuildGate.romExtensionMatches(system, lowerRomPath) || (isArcade || isPGM) && (lowerRomPath.endsWith(
                ".zip"
            ) || lowerRomPath.endsWith(".7z")) || system == "arcade" && lowerRomPath.endsWith(
                ".fcc3"
            )
        if (!isSupportedRomFile) {
            return null
        }
        // A missing "bytes" gives -1, which the check below rejects.
        val bytes = rom.optLong("bytes", -1)
        val sha256 = rom.optString("sha256", "").lowercase(Locale.ROOT)
        // The disc-based systems (PlayStation, Mega CD, PC Engine CD, Saturn) get a 4 GiB ceiling;
        // everything else gets 512 MiB.
        val romLimit: Long = if (isPlayStation || isMegaCD || isPCEngineCD || isSaturn) {
            4L * 1024L * 1024L * 1024L // 4 GiB
        } else {
            512L * 1024L * 1024L // 512 MiB
        }
        // `bytes` must fall in (0, `romLimit`] and the lowercased hash must pass `validSHA256`;
        // otherwise parsing stops before any URL is resolved.
        if (bytes <= 0 || bytes > romLimit || !validSHA256(
                sha256
            )
        ) {
            throw IOException("ROM 完整性字段无效")
        }
        val romURL = resolver.resolve(romPath)
        val artwork: JSONObject? = manifest.optJSONObject("artwork")
        val cover = artwork?.optJSONObject("cover")
        var coverURL: String? = null
        var coverBytes: Long = 0
        var coverSHA256: String? = null
        // The cover fields are read before validation, but `validateDeclaredReference` throws on
        // any invalid value, so only checked values reach `Game.remote`. Without a cover, the URL
        // and hash stay null and the size stays 0.
        if (cover != null) {
            val path = cover.optString("path", "")
            val coverLimit: Long = 32L * 1024L * 1024L
            coverBytes = cover.optLong("bytes", -1)
            coverSHA256 = cover.optString("sha256", "").lowercase(Locale.ROOT)
            validateDeclaredReference(cover, resolver, coverLimit, "封面")
            coverURL = resolver.resolve(path)
        }
        val supportingFileLimit: Long = 32L * 1024L * 1024L
        // The "backdrop" key is preferred and "background" is the fallback. The backdrop is only
        // validated; nothing from it is stored on the `Game`.
        val backdrop =
            artwork?.optJSONObject("backdrop") ?: artwork?.optJSONObject("background")
        if (backdrop != null) {
            validateDeclaredReference(backdrop, resolver, supportingFileLimit, "背景图")
        }
        val documents = validateDocuments(manifest.optJSONArray("documents"), resolver)
        // The title defaults to `expectedID` and is trimmed, so a whitespace-only title is
        // rejected.
        val title = manifest.optString("title", expectedID).trim()
        if (title.isEmpty()) {
            throw IOException("游戏标题不能为空")
        }
        val mapper = manifest.optInt("mapper", 0)
        if (mapper < 0 || mapper > 4095) {
            throw IOException("Mapper 超出 0–4095 范围")
        }
        // `chineseTitle` defaults to the already-trimmed title.
        val chineseTitle = manifest.optString("chineseTitle", title)
        val category = manifest.optString("category", if (isArcade) "街机" else "其他")
        val classic = manifest.optBoolean("classic", false)
        // This default driver may be replaced below by the native resolver or by the CPS2 key
        // installer.
        var driverID = rom.optString("driver", "")
        // Non-arcade games keep these defaults: executable, with no reason, descriptor or
        // manufacturer.
        var arcadeExecutable = true
        var arcadeUnsupportedReason = ""
        var arcadeRuntimeDescriptor = ""
        var arcadeManufacturerID = ""
        var manifestKey = ""
        if (isArcade) {
            val emulation = manifest.optJSONObject("emulation")
            val cps2 = emulation?.optJSONObject("cps2Key")
            val requestedDriver = rom.optString("driver", "")
            val arcade = rom.optJSONObject("arcade")
            // With an "arcade" block, the canonical descriptor is built from the requested driver
            // and the ROM's size and hash. The block's own "executable" flag defaults to false.
            if (arcade != null) {
                arcadeRuntimeDescriptor = ArcadeRuntimeDescriptor.validateAndCanonicalize(
                    arcade,
                    requestedDriver,
                    bytes,
                    sha256
                )
                arcadeManufacturerID =
                    Game.manufacturerForHardware(arcade.optString("hardware", ""))
                arcadeExecutable = arcade.optBoolean("executable", false)
                arcadeUnsupportedReason =
                    arcade.optString("unsupportedReason", "").trim()
            }
            // A driver resolved from the requested name and ROM hash overrides the block: the game
            // is marked executable and any unsupported reason is cleared.
            val resolvedDriver =
                NativeArcade.nativeResolveDriverID(requestedDriver, sha256)
            if (!resolvedDriver.isNullOrEmpty()) {
                driverID = resolvedDriver!!
                arcadeExecutable = true
                arcadeUnsupportedReason = ""
            }
            // Only plain "arcade" (not "neoGeo") with neither an arcade block nor a resolved
            // driver is forced non-executable, with a rescan hint as the reason.
            if (system == "arcade" && arcade == null && resolvedDriver.isNullOrEmpty()) {
                arcadeExecutable = false
                arcadeUnsupportedReason = "ROM 芯片尚未匹配 MAME 驱动；请在资料库重新扫描"
            }
            // A CPS3 key needs a .fcc3 ROM, format "cps3-key-pair" and a natively resolved driver.
            // `context!!` throws if the caller passed null.
            val cps3 = emulation?.optJSONObject("cps3Key")
            if (cps3 != null) {
                val keyBlobUsable =
                    lowerRomPath.endsWith(".fcc3") && cps3.optString("format", "") == "cps3-key-pair" && !resolvedDriver.isNullOrEmpty()
                if (!keyBlobUsable) {
                    throw IOException("CPS3 key 声明无效")
                }
                Cps3KeyStore.installFromHex(context!!, resolvedDriver, cps3.optString("hex", ""))
                manifestKey = "cps3"
            }
            // A CPS2 key is checked against the requested driver, not the resolved one. Its source
            // must be empty, "archive" or "manual". Because CPS3 is handled first, a manifest
            // declaring both ends with `manifestKey` set to "cps2".
            if (cps2 != null) {
                val source = cps2.optString("source", "")
                val keyBlobUsable =
                    system == "arcade" && cps2.optString("format", "") == "cps2-key-20" && requestedDriver.isNotEmpty() && (source.isEmpty() || source == "archive" || source == "manual")
                if (!keyBlobUsable) {
                    throw IOException("CPS2 key 声明无效")
                }
                driverID = Cps2KeyStore.installFromManifest(
                    context!!,
                    requestedDriver,
                    sha256,
                    arcade,
                    cps2.optString("hex", "")
                )
                manifestKey = "cps2"
            }
        }
        // `config` must be non-null here. For example, source id "lib" and expected id "abc" give
        // "remote-lib-abc".
        val gameID = "remote-${config!!.id}-$expectedID"
        val sourceID = config.id
        val sourceName = config.name
        // Any recognised family flag passes `system` through unchanged. Otherwise FDS maps to
        // "fds" and everything else falls back to "nes".
        val mappedSystem = when {
            isArcade || isGenesis || isSega32X || isSMS || isGameGear || isSG1000 || isGameBoy || isGBA || isPlayStation || isMegaCD || isSaturn || isWonderSwan || isNeoGeoPocket || isPCEngine || isPCEngineCD || isPGM || isSNES || isNintendo64 || isAtariSystem -> system
            isFDS -> "fds"
            else -> "nes"
        }
        val game = Game.remote(
            gameID,
            title,
            chineseTitle,
            category,
            classic,
            sourceID,
            sourceName,
            romURL,
            bytes,
            sha256,
            coverURL,
            coverBytes,
            coverSHA256,
            mappedSystem,
            driverID,
            mapper,
            manifest.optString("region", ""),
            manifest.optInt("releaseYear", 0),
            manifest.optInt("players", 0),
            manifest.optString("description", "")
        )
        game.documents = documents
        // Only PlayStation games get a disc-set parent. Without an "emulation" object, `parse`
        // receives null.
        if (isPlayStation) {
            val emulation = manifest.optJSONObject("emulation")
            val parent = RemoteGameIdentity.parse(
                if (emulation != null) emulation.opt("discSetParentID") else null
            )
            game.discSetParentID = parent
        }
        game.arcadeExecutable = arcadeExecutable
        game.arcadeUnsupportedReason = arcadeUnsupportedReason
        game.arcadeRuntimeDescriptor = arcadeRuntimeDescriptor
        // The "hardware" object is kept as JSON text, or as an empty string when absent.
        game.hardwareManifest = manifest.optJSONObject("hardware")?.toString() ?: ""
        if (isSNES) {
            val hardware = SNESHardware.resolve(game)
            game.snesFirmwareURL = resolver.resolve(hardware.firmwarePath)
            // The SNES main firmware is always recorded as 64 bytes. Coprocessor firmware is added
            // only when the resolved hardware declares it.
            game.snesFirmwareBytes = 64L
            game.snesFirmwareSHA256 = hardware.firmwareSHA256
            if (hardware.hasCoprocessorFirmware) {
                game.snesCoprocessorFirmwareURL =
                    resolver.resolve(hardware.coprocessorFirmwarePath)
                game.snesCoprocessorFirmwareBytes =
                    hardware.coprocessorFirmwareBytes.toLong()
                game.snesCoprocessorFirmwareSHA256 =
                    hardware.coprocessorFirmwareSHA256
            }
        }
        game.arcadeManufacturerID = arcadeManufacturerID
        game.manifestKey = manifestKey
        game.remoteContentHashVerified = true
        // The fingerprint is taken after every field above has been assigned, so any field it
        // reads already holds its final value.
        game.gatewayCatalogueIdentity = PortableLibraryGatewayMembership.fingerprint(game)
        return game
    }

    /**
     * Builds a URL for a file in the same directory as a known path by reusing the known URL's
     * directory prefix. For example, known URL ".../roms/a.nes", known path "roms/a.nes" and
     * sibling "roms/a.png": both slashes are at index 4 and the directories "roms/" match, so the
     * result is ".../roms/a.png".
     */
    @JvmStatic
    fun siblingURL(knownURL: String, knownPath: String, siblingPath: String): String? {
        val knownDirectoryEnd = knownPath.lastIndexOf('/')
        val siblingDirectoryEnd = siblingPath.lastIndexOf('/')
        val knownURLDirectoryEnd = knownURL.lastIndexOf('/')
        // Unequal slash positions mean different directories, so null is returned at once. When
        // neither path has a slash, both positions are -1 and both directories are empty, so the
        // sibling lands in the URL's own directory.
        if (knownDirectoryEnd != siblingDirectoryEnd || knownURLDirectoryEnd < 0) {
            return null
        }
        val knownDirectory = knownPath.substring(0, knownDirectoryEnd + 1)
        val siblingDirectory = siblingPath.substring(0, siblingDirectoryEnd + 1)
        if (knownDirectory != siblingDirectory) {
            return null
        }
        val siblingFilename = siblingPath.substring(siblingDirectoryEnd + 1)
        // The sibling filename may contain only letters, digits, '.', '_' and '-', so separators
        // or encoded characters can't be spliced into the URL.
        if (siblingFilename.isEmpty() || !siblingFilename.matches(Regex("[A-Za-z0-9._-]+"))) {
            return null
        }
        return knownURL.substring(
            0,
            knownURLDirectoryEnd + 1
        ) + siblingFilename
    }

    /**
     * Rejects a declaration with an empty path, a size outside (0, `maximumBytes`] or a malformed
     * hash, with an error message built from the label. The resolved URL is discarded; the call is
     * there so that anything `resolve` throws surfaces during validation.
     */
    @Throws(Exception::class)
    private fun validateDeclaredReference(
        declaration: JSONObject,
        resolver: RemoteLibraryClient.ManifestReferenceResolver,
        maximumBytes: Long,
        label: String
    ) {
        val path = declaration.optString("path", "")
        val bytes = declaration.optLong("bytes", -1)
        val sha256 = declaration.optString("sha256", "").lowercase(Locale.ROOT)
        val valid = path.isNotEmpty() && bytes > 0 && bytes <= maximumBytes && validSHA256(sha256)
        if (!valid) {
            throw IOException("${label}描述无效")
        }
        resolver.resolve(path)
    }

    /**
     * Adapts the resolver overload for callers that hold a base and root URL, resolving each path
     * through `RemoteUrls.resolve`.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun validateDocuments(documents: JSONArray?, base: URL, root: URL): String {
        return validateDocuments(
            documents
        ) { RemoteUrls.resolve(base, it, root).toString() }
    }

    /**
     * Validates every document entry and returns their titles joined with "、". For example,
     * "Manual" and "Map" give "Manual、Map". A null array yields an empty string, and more than 64
     * entries throws.
     */
    @JvmStatic
    @Throws(Exception::class)
    fun validateDocuments(
        documents: JSONArray?,
        resolver: RemoteLibraryClient.ManifestReferenceResolver
    ): String {
        if (documents == null) {
            return ""
        }
        if (documents.length() > 64) {
            throw IOException("文档数量超过安全上限")
        }
        val titles: MutableList<String> = ArrayList()
        for (index in 0 until documents.length()) {
            val document = documents.optJSONObject(index)
            if (document == null) {
                throw IOException("文档描述无效")
            }
            val title = document.optString("title", "").trim()
            val path = document.optString("path", "")
            val lowerPath = path.lowercase(Locale.ROOT)
            val validTitle = !title.isEmpty() && title.length <= 255
            // `&&` binds tighter than `||`: an entry fails if its trimmed title is empty or longer
            // than 255 characters, or if its path ends in none of .md, .txt or .pdf.
            if (!validTitle || !lowerPath.endsWith(".md") && !lowerPath.endsWith(
                    ".txt"
                ) && !lowerPath.endsWith(".pdf")
            ) {
                throw IOException("文档标题或格式无效")
            }
            // Each document is capped at 32 MiB, the same limit as cover and backdrop images.
            validateDeclaredReference(document, resolver, 32L * 1024L * 1024L, "文档")
            titles.add(title)
        }
        return java.lang.String.join("、", titles)
    }

    /**
     * Delegates to `RemoteContentVerify.validSHA256`, so every hash in this parser passes the same
     * check.
     */
    private fun validSHA256(value: String): Boolean {
        return RemoteContentVerify.validSHA256(value)
    }
}
