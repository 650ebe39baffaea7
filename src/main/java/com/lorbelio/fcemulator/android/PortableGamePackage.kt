/*
 * Imports a zipped game package into the app's library. It first scans every archive entry against
 * count, name, duplicate and declared-size limits and locates the single manifest. It then reads
 * the ROM, firmware, artwork and documents the manifest declares, each checked against a declared
 * byte count and SHA-256 hash. A per-system validator inspects the ROM. Paths inside the manifest
 * resolve relative to the manifest's own folder, and files are written and library state updated
 * only after the validation steps have run.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import org.json.JSONObject

object PortableGamePackage {
    private const val SNES_IMPORT_ENABLED = true

    private const val MAX_ENTRIES = 256
    /**
     * Caps both a single entry's declared size and the running sum of all declared sizes, at 128
     * MiB.
     */
    private const val MAX_UNCOMPRESSED = 128L * 1024L * 1024L
    /**
     * Read limits in bytes for each kind of content, passed to readEntry as the most it may
     * decompress.
     */
    private const val MAX_MANIFEST = 2 * 1024 * 1024
    private const val MAX_DOCUMENT = 32 * 1024 * 1024
    private const val MAX_ARTWORK = 32 * 1024 * 1024
    /**
     * The id becomes part of the stored ROM file name, so it is limited to 1 to 180 letters,
     * digits, dots, underscores and hyphens.
     */
    private val PACKAGE_ID = Regex("[A-Za-z0-9._-]{1,180}")
    /**
     * Only lowercase hex matches, so declared hashes are lowercased before they are checked, and
     * uppercase input is still accepted.
     */
    private val SHA256_HEX = Regex("[0-9a-f]{64}")
    /**
     * Matches a manifest exactly one folder deep: "game/manifest.json" matches, but
     * "a/b/manifest.json" does not, because [^/]+ cannot span a slash.
     */
    private val MANIFEST_PATH = Regex("[^/]+/manifest\\.json")

    @JvmStatic
    @Throws(Exception::class)
    fun importPackage(context: Context, archive: File): Result {
        // use closes the archive on every exit, including when a check throws.
        ZipFile(archive, StandardCharsets.UTF_8).use { zip ->
            if (zip.size() <= 0 || zip.size() > MAX_ENTRIES) {
                throw IOException("游戏包条目数量无效")
            }
            // Sums the sizes declared in the entry headers, not the bytes actually read; readEntry
            // enforces real decompressed limits separately.
            var total = 0L
            var manifestEntry: ZipEntry? = null
            val names = HashSet<String>()
            val entries = zip.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                validateEntryName(entry.name)
                if (!names.add(entry.name)) throw IOException("游戏包包含重复路径")
                // ZipEntry.size is -1 when the header leaves it unknown, so such entries are
                // rejected here.
                if (entry.size < 0 || entry.size > MAX_UNCOMPRESSED) {
                    throw IOException("游戏包条目大小无效")
                }
                // Example: three 50 MiB entries give a total of 150 MiB on the third entry, and
                // that throws.
                total += entry.size
                if (total > MAX_UNCOMPRESSED) {
                    throw IOException("游戏包展开大小超过 128 MiB")
                }
                // Both "manifest.json" at the root and "x/manifest.json" count, so an archive
                // holding both is rejected as having two manifests.
                if (!entry.isDirectory && ("manifest.json" == entry.name || entry.name.matches(MANIFEST_PATH))) {
                    if (manifestEntry != null) throw IOException("游戏包只能包含一个游戏 manifest")
                    manifestEntry = entry
                }
            }
            val manifestEntrySnapshot = manifestEntry ?: throw IOException("游戏包缺少 manifest.json")
            val manifestBytes = readEntry(zip, manifestEntrySnapshot, MAX_MANIFEST)
            val manifest = JSONObject(String(manifestBytes, StandardCharsets.UTF_8))
            // Runs before any field is read, so the checks below see a manifest that has passed
            // it.
            PortableHardwareManifest.validate(manifest)
            // A missing id gives "", which fails the regex because at least one character is
            // needed.
            val id = manifest.optString("id", "")
            if (!id.matches(PACKAGE_ID)) throw IOException("游戏包 ID 无效")
            val title = manifest.optString("title", id).trim()
            if (title.isEmpty()) throw IOException("游戏包标题不能为空")
            val mapper = manifest.optInt("mapper", 0)
            if (mapper !in 0..4095) throw IOException("游戏包 Mapper 超出 0–4095 范围")

            val romDeclaration = manifest.optJSONObject("rom") ?: throw IOException("游戏包缺少 ROM 描述")
            // Strips the manifest file name to get the package folder, for example
            // "pack/manifest.json" gives "pack/" and a root manifest gives "".
            val root = manifestEntrySnapshot.name.substring(0, manifestEntrySnapshot.name.length - "manifest.json".length)
            val romPath = romDeclaration.optString("path", "")
            validateRelativePath(romPath)
            val romEntry = zip.getEntry(root + romPath)
            if (romEntry == null || romEntry.isDirectory) throw IOException("游戏包缺少声明的 ROM")
            // A missing byte count defaults to -1 and fails the positive-size check.
            val romSize = romDeclaration.optLong("bytes", -1L)
            val romHash = romDeclaration.optString("sha256", "").lowercase(Locale.ROOT)
            if (romSize <= 0 || romSize > MAX_UNCOMPRESSED || !romHash.matches(SHA256_HEX)) {
                throw IOException("游戏包 ROM 完整性描述无效")
            }
            // The limit is the declared size, so reading stops once more bytes arrive than
            // declared, and the equality check below catches shorter data. romSize is already at
            // most 128 MiB, so the Int coercion never changes it.
            val romBytes = readEntry(zip, romEntry, romSize.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
            if (romBytes.size.toLong() != romSize || romHash != GameLibrary.sha256(romBytes)) {
                throw IOException("游戏包 ROM 大小或 SHA-256 不匹配")
            }
            // A missing system defaults to "nes". Atari systems pass only when the build gate is
            // enabled as well.
            val system = manifest.optString("system", "nes")
            if (system != "nes" && system != "fds" && system != "neoGeo" && system != "arcade"
                && system != "megaDrive" && system != "masterSystem" && system != "gameGear"
                && system != "sg1000" && system != "gameBoy" && system != "gameBoyColor"
                && system != "gameBoyAdvance" && system != "wonderSwan" && system != "neoGeoPocket"
                && system != "snes" && !(AtariBuildGate.isAtariSystem(system) && AtariBuildGate.ENABLED)) {
                throw IOException("游戏包系统不受支持")
            }
            val lowerRomPath = romPath.lowercase(Locale.ROOT)
            // FDS is chosen by the system name or by a .fds or .qd ROM path, so a "nes" package
            // holding a .fds file is validated as FDS.
            val isFDS = "fds" == system || lowerRomPath.endsWith(".fds") || lowerRomPath.endsWith(".qd")
            val isNeoGeo = "neoGeo" == system || "arcade" == system
            val isMegaDrive = "megaDrive" == system
            val isSega8 = "masterSystem" == system || "gameGear" == system || "sg1000" == system
            val isGameBoy = "gameBoy" == system || "gameBoyColor" == system
            val isGameBoyAdvance = "gameBoyAdvance" == system
            val isWonderSwan = "wonderSwan" == system
            val isNeoGeoPocket = "neoGeoPocket" == system
            val isSNES = "snes" == system
            val isAtari = AtariBuildGate.isAtariSystem(system)
            // The branches are tried in order; a package that matches none of them, which is plain
            // "nes", falls to the NES validator at the end.
            if (isAtari) {
                if (!AtariBuildGate.romExtensionMatches(system, romPath)) {
                    throw IOException("Atari 游戏包 ROM 扩展名与系统不一致")
                }
                val atariHardware = manifest.optJSONObject("hardware")
                    ?: throw IOException("Atari 游戏包缺少硬件声明")
                // Any Atari system other than 2600 and 5200 goes to the 7800 resolver. The
                // resolved value is not kept here.
                when (system) {
                    "atari2600" -> Atari2600Hardware.resolveDeclared(atariHardware.toString())
                    "atari5200" -> Atari5200Hardware.resolveDeclared(atariHardware.toString())
                    else -> Atari7800Hardware.resolveDeclared(atariHardware.toString())
                }
            } else if (isFDS) {
                NativeNes.nativeValidateFds(romBytes)
            } else if (isNeoGeo) {
                NativeArcade.nativeValidateArchive(romBytes)
            } else if (isMegaDrive) {
                NativeMegaDrive.nativeValidateRom(romBytes)
            } else if (isSega8) {
                NativeSega8.nativeValidateRom(romBytes)
            } else if (isWonderSwan) {
                NativeWonderSwan.nativeValidateRom(romBytes)
            } else if (isNeoGeoPocket) {
                NeoGeoPocketHardware.inspect(romBytes)
            } else if (isGameBoy) {
                NativeGameBoy.nativeInspect(romBytes)
            } else if (isGameBoyAdvance) {
                NativeGameBoyAdvance.nativeInspect(romBytes)
            } else if (isSNES) {
                NativeSNES.nativeValidateRom(romBytes)
            } else {
                NativeNes.nativeValidateRom(romBytes)
            }
            // These stay null for non-SNES packages; the firmware install steps further down run
            // only when they are set.
            var snesHardware: SNESHardware? = null
            var snesFirmware: VerifiedPackageFile? = null
            var snesCoprocessorFirmware: VerifiedPackageFile? = null
            if (isSNES) {
                val hardwareManifest = manifest.optJSONObject("hardware")
                    ?: throw IOException("Super NES 游戏包缺少硬件声明")
                val hardware = SNESHardware.resolveDeclared(hardwareManifest.toString())
                snesHardware = hardware
                // getJSONArray throws if the array is missing, unlike the opt* reads used
                // elsewhere.
                val firmware = hardwareManifest.getJSONArray("firmware")
                for (index in 0 until firmware.length()) {
                    val firmwareDeclaration = firmware.getJSONObject(index)
                    val fileDeclaration = firmwareDeclaration.getJSONObject("file")
                    // Any role other than "coprocessor-firmware", including a missing one, is
                    // treated as the IPL; with repeated declarations, the last one of each kind
                    // wins.
                    if ("coprocessor-firmware" == firmwareDeclaration.optString("role", "")) {
                        snesCoprocessorFirmware = verifiedFile(
                            zip, root, fileDeclaration, hardware.coprocessorFirmwareBytes, "协处理器固件"
                        )
                    } else {
                        snesFirmware = verifiedFile(zip, root, fileDeclaration, 64, "SPC700 IPL")
                    }
                }
                // The IPL is required, and its verified hash must equal the one in the resolved
                // hardware declaration.
                if (snesFirmware == null || hardware.firmwareSHA256 != snesFirmware.sha256) {
                    throw IOException("SPC700 IPL 与硬件声明不一致")
                }
                // && binds tighter than ||: firmware presence must match hasCoprocessorFirmware,
                // and when firmware is present its hash must also match.
                if (hardware.hasCoprocessorFirmware != (snesCoprocessorFirmware != null)
                    || snesCoprocessorFirmware != null
                    && hardware.coprocessorFirmwareSHA256 != snesCoprocessorFirmware.sha256
                ) {
                    throw IOException("SNES 协处理器固件与硬件声明不一致")
                }
            }
            // Artwork is optional. Each declared image is verified, then its extension is checked,
            // then it is decoded.
            val artwork = manifest.optJSONObject("artwork")
            var cover: VerifiedPackageFile? = null
            if (artwork != null) {
                val coverDeclaration = artwork.optJSONObject("cover")
                if (coverDeclaration != null) {
                    cover = verifiedFile(zip, root, coverDeclaration, MAX_ARTWORK, "封面")
                    val extension = extension(cover.relativePath)
                    if ("jpg" != extension && "jpeg" != extension
                        && "png" != extension && "webp" != extension
                    ) {
                        throw IOException("封面必须为 JPG、PNG 或 WebP")
                    }
                    // The image is decoded only to prove it is readable; the bitmap is discarded.
                    if (BitmapFactory.decodeByteArray(cover.bytes, 0, cover.bytes.size) == null) {
                        throw IOException("封面无法解码")
                    }
                }
                // The "backdrop" key is preferred, with "background" as the fallback name.
                val backdropDeclaration = artwork.optJSONObject("backdrop")
                    ?: artwork.optJSONObject("background")
                if (backdropDeclaration != null) {
                    val backdrop = verifiedFile(zip, root, backdropDeclaration, MAX_ARTWORK, "背景图")
                    val extension = extension(backdrop.relativePath)
                    if ("jpg" != extension && "jpeg" != extension
                        && "png" != extension && "webp" != extension
                    ) {
                        throw IOException("背景图必须为 JPG、PNG 或 WebP")
                    }
                    if (BitmapFactory.decodeByteArray(backdrop.bytes, 0, backdrop.bytes.size) == null) {
                        throw IOException("背景图无法解码")
                    }
                }
            }
            val documents = manifest.optJSONArray("documents")
            // At most 64 documents are accepted; an absent array means none.
            if (documents != null && documents.length() > 64) throw IOException("游戏包文档数量过多")
            val documentFiles = ArrayList<VerifiedPackageFile>()
            val documentTitles = ArrayList<String>()
            var description: String? = null
            if (documents != null) {
                for (index in 0 until documents.length()) {
                    val documentManifest = documents.optJSONObject(index)
                        ?: throw IOException("游戏包文档描述无效")
                    val documentTitle = documentManifest.optString("title", "").trim()
                    // After trimming, a title must be 1 to 255 characters long.
                    if (documentTitle.isEmpty() || documentTitle.length > 255) {
                        throw IOException("游戏包文档标题无效")
                    }
                    val document = verifiedFile(zip, root, documentManifest, MAX_DOCUMENT, "文档")
                    val extension = extension(document.relativePath)
                    if ("md" != extension && "txt" != extension && "pdf" != extension) {
                        throw IOException("仅支持 Markdown、文本或 PDF 文档")
                    }
                    // The first Markdown or text document of at most 1 MiB supplies the fallback
                    // description. Example: for [pdf, 2 MiB md, small txt], the txt is used.
                    if (description == null
                        && ("md" == extension || "txt" == extension)
                        && document.bytes.size <= 1024 * 1024
                    ) {
                        description = String(document.bytes, StandardCharsets.UTF_8).trim()
                    }
                    documentFiles.add(document)
                    documentTitles.add(documentTitle)
                }
            }
            // The first matching suffix wins. Atari keeps its own extension, and any other
            // extension, such as .gba, is stored as .nes.
            val romExtension = when {
                lowerRomPath.endsWith(".fds") -> ".fds"
                lowerRomPath.endsWith(".qd") -> ".qd"
                lowerRomPath.endsWith(".7z") -> ".7z"
                lowerRomPath.endsWith(".zip") -> ".zip"
                lowerRomPath.endsWith(".bin") -> ".bin"
                lowerRomPath.endsWith(".md") -> ".md"
                lowerRomPath.endsWith(".gen") -> ".gen"
                lowerRomPath.endsWith(".sfc") -> ".sfc"
                lowerRomPath.endsWith(".smc") -> ".smc"
                isAtari -> "." + lowerRomPath.substringAfterLast('.')
                else -> ".nes"
            }
            // The hash is taken from the content, so the same ROM imported from two packages gets
            // the same gameID.
            val digest = GameLibrary.sha256(romBytes)
            val gameID = "local-$digest"

            // The CPS2 key declaration is checked before anything is written. A CPS2 key is
            // accepted only for "arcade" with format "cps2-key-20" and a non-empty driver. Its
            // source must be empty, "archive" or "manual".
            val declaredCps2Key = if (isNeoGeo) manifest.optJSONObject("emulation")?.optJSONObject("cps2Key") else null
            if (declaredCps2Key != null) {
                val declaredKeySource = declaredCps2Key.optString("source", "")
                if ("arcade" != system || "cps2-key-20" != declaredCps2Key.optString("format", "")
                    || romDeclaration.optString("driver", "").isEmpty() || !declaredKeySource.isEmpty()
                    && "archive" != declaredKeySource && "manual" != declaredKeySource
                ) {
                    throw IOException("CPS2 key 声明无效")
                }
            }
            // Reuse an already imported copy of the same ROM when one exists
            var romFile = GameLibrary.findImportedROMBySHA(context, digest, null)
            // A new copy is named from the id, the first 12 hex digits of the hash and the
            // extension, for example "demo-" plus 12 digits plus ".sfc".
            if (romFile == null) {
                romFile = File(File(context.filesDir, "roms"),
                        id + "-" + digest.substring(0, 12) + romExtension)
                AppStorage.writeAtomically(romFile, romBytes)
            }
            // The firmware values are set only inside the isSNES branch, where snesHardware is
            // also assigned, so the !! cannot fail here.
            if (snesCoprocessorFirmware != null) {
                val hardware = snesHardware!!
                SNESFirmwareStore(context).install(
                    snesCoprocessorFirmware.bytes, hardware.coprocessorFirmwareSHA256, hardware.coprocessorFirmwareBytes
                )
            }
            if (snesFirmware != null) {
                SNESFirmwareStore(context).install(
                    snesFirmware.bytes, snesHardware!!.firmwareSHA256
                )
            }
            // Stays empty when there is no cover. Files are named by content hash, so identical
            // covers share one file.
            var coverPath = ""
            if (cover != null) {
                val file = File(File(context.filesDir, "package-artwork"),
                        cover.sha256 + "." + extension(cover.relativePath))
                AppStorage.writeAtomically(file, cover.bytes)
                coverPath = file.absolutePath
            }
            // Documents are stored under their content hash; their titles are kept separately,
            // joined with "、".
            for (document in documentFiles) {
                AppStorage.writeAtomically(
                    File(File(context.filesDir, "package-documents"), document.sha256
                            + "." + extension(document.relativePath)),
                    document.bytes
                )
            }
            val imported = Game.imported(gameID, title, romFile.absolutePath)
            // The manifest description wins unless it is blank and a document supplied text.
            // chineseTitle defaults to the title.
            LibraryState.setMetadata(context, imported, title, manifest.optString("chineseTitle", title),
                if (manifest.optString("description", "").trim().isEmpty() && description != null) {
                    description
                } else {
                    manifest.optString("description", "")
                }, mapper)
            LibraryState.setCategory(context, imported, manifest.optString("category", "其他"))
            // Named systems are stored as declared; otherwise FDS detection, including by file
            // extension, chooses between "fds" and "nes".
            LibraryState.setSystem(context, imported,
                if (isNeoGeo || isMegaDrive || isSega8 || isGameBoy || isGameBoyAdvance
                    || isWonderSwan || isNeoGeoPocket || isSNES || isAtari) {
                    system
                } else if (isFDS) "fds" else "nes"
            )
            LibraryState.setPackageExtras(context, gameID, coverPath, documentTitles.joinToString("、"))
            // The hardware object is stored verbatim for any system that declares one, not only
            // SNES and Atari.
            val hardware = manifest.optJSONObject("hardware")
            if (hardware != null) {
                LibraryState.setHardwareManifest(context, gameID, hardware.toString())
            }
            // Arcade identity is recorded for both "neoGeo" and "arcade". A key is installed only
            // when declared, and it was validated before any write.
            if (isNeoGeo) {
                val driver = romDeclaration.optString("driver", "")
                LibraryState.setArcadeIdentity(context, gameID, system, driver)
                if (declaredCps2Key != null) {
                    Cps2KeyStore.installFromHex(context, driver, declaredCps2Key.optString("hex", ""))
                }
            }
            // Runs after all metadata for the game has been recorded.
            LibraryState.markNew(context, gameID)
            return Result(gameID, imported.displayTitle())
        }
    }

    /**
     * Shared check for every declared file other than the ROM. maximum is both the upper bound on
     * the declared size and the read limit, and the label is used as a prefix in error messages.
     */
    private fun verifiedFile(
        zip: ZipFile, root: String, declaration: JSONObject, maximum: Int, label: String
    ): VerifiedPackageFile {
        val path = declaration.optString("path", "")
        validateRelativePath(path)
        val entry = zip.getEntry(root + path)
        val size = declaration.optLong("bytes", -1L)
        val expected = declaration.optString("sha256", "").lowercase(Locale.ROOT)
        if (entry == null || entry.isDirectory || size <= 0 || size > maximum
            || !expected.matches(SHA256_HEX)
        ) {
            throw IOException(label + "描述无效")
        }
        // Reading is limited by maximum rather than the declared size; the exact-size and hash
        // checks that follow reject any difference.
        val bytes = readEntry(zip, entry, maximum)
        if (bytes.size.toLong() != size || expected != GameLibrary.sha256(bytes)) {
            throw IOException(label + "大小或 SHA-256 不匹配")
        }
        return VerifiedPackageFile(path, expected, bytes)
    }

    /**
     * Returns the lowercased text after the last dot, for example "art/Cover.PNG" gives "png", and
     * a path with no dot gives "".
     */
    private fun extension(path: String): String {
        val separator = path.lastIndexOf('.')
        return if (separator < 0) "" else path.substring(separator + 1).lowercase(Locale.ROOT)
    }

    /**
     * Counts the bytes actually decompressed, independent of the size in the header. Exactly
     * maximum bytes is allowed, and one byte more throws.
     */
    private fun readEntry(zip: ZipFile, entry: ZipEntry, maximum: Int): ByteArray {
        val output = ByteArrayOutputStream()
        zip.getInputStream(entry).use { input ->
            val buffer = ByteArray(32 * 1024)
            var total = 0
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                total += count
                if (total > maximum) throw IOException("游戏包条目超过安全上限")
                output.write(buffer, 0, count)
            }
        }
        return output.toByteArray()
    }

    /**
     * Rejects empty names, leading slashes or backslashes, any backslash, NUL characters, and any
     * "." or ".." path component, so a resolved name cannot climb out of the archive root.
     */
    private fun validateEntryName(name: String?) {
        if (name.isNullOrEmpty() || name.startsWith("/") || name.startsWith("\\")
            || name.indexOf('\\') >= 0 || name.indexOf('\u0000') >= 0
        ) {
            throw IOException("游戏包包含不安全路径")
        }
        for (component in name.split("/")) {
            if ("." == component || ".." == component) {
                throw IOException("游戏包路径越界")
            }
        }
    }

    /**
     * Used for the paths declared in the manifest, which must name files, so a trailing slash is
     * rejected on top of the entry-name rules.
     */
    private fun validateRelativePath(path: String) {
        validateEntryName(path)
        if (path.endsWith("/")) throw IOException("ROM 路径不能是目录")
    }

    /**
     * Holds a file whose size and hash have already been checked, together with the manifest path
     * and the lowercase hash used for naming stored copies.
     */
    private class VerifiedPackageFile(
        val relativePath: String,
        val sha256: String,
        val bytes: ByteArray
    )

    class Result(@JvmField val gameID: String, @JvmField val title: String)
}
