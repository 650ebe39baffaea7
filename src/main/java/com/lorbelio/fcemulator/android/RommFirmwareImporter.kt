/*
 * Lists firmware files from a RomM server and installs a chosen one into the matching local
 * firmware store. `list` first builds a map from platform id to slug. It then reads the firmware
 * array and tags each file present on the server with its platform slug. `install` downloads the
 * candidate into a cache file scoped to the source. It checks that the source is still the current
 * RomM configuration before, during and after the download, then routes the bytes by system name.
 * Temporary files are deleted whether or not installation succeeds.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URISyntaxException
import org.json.JSONException

/**
 * RomM firmware import that maps the remote system to the explicit local
 * installation or declares the platform unsupported.
 */
object RommFirmwareImporter {
    /**
     * `platform` is the slug resolved from the file's platform_id, or an empty string when that id
     * is not among the listed platforms.
     */
    data class Candidate(val file: RommFile, val platform: String)

    @Throws(IOException::class, URISyntaxException::class, JSONException::class)
    fun list(context: Context, source: ServerConfig): List<Candidate> {
        val api = RommCatalogStore.api(context, source)
        /**
         * Uses the slug, falling back to fs_slug and then to an empty string; with duplicate ids,
         * `associate` keeps the last one. `RommIdentity.id` throws on a non-numeric id, so one
         * malformed platform fails the whole listing.
         */
        val slugs = api.arrayAt(listOf("platforms")).let { array ->
            (0 until array.length()).associate { index ->
                val value = array.getJSONObject(index)
                RommIdentity.id(value.opt("id")) to
                    value.optString("slug", value.optString("fs_slug", ""))
            }
        }
        val files = api.arrayAt(listOf("firmware"))
        /**
         * A list of more than 1024 entries aborts the listing instead of being truncated.
         */
        if (files.length() > 1024) {
            throw java.io.IOException("RomM 固件列表超过本机预算")
        }
        return (0 until files.length()).mapNotNull { index ->
            val item = files.getJSONObject(index)
            // Entries flagged missing_from_fs are dropped rather than offered for import.
            if (item.optBoolean("missing_from_fs", false)) return@mapNotNull null
            Candidate(RommFile.from(item), slugs[RommIdentity.id(item.opt("platform_id"))] ?: "")
        }
    }

    fun install(context: Context, source: ServerConfig, candidate: Candidate): String {
        // This check is repeated in the download callback and again after reading, so a source
        // replaced mid-import throws instead of installing.
        ServerConfig.requireCurrentRomm(context, source)
        val file = candidate.file
        val temporaryDirectory = File(context.cacheDir, "romm-firmware-imports/${source.rommScope()}")
        // Named by file id inside a per-scope directory, so imports for different scopes never
        // share a path.
        val temporary = File(temporaryDirectory, "${file.id}.firmware")
        try {
            val client = RommCatalogStore.api(context, source)
            // Only the last path segment of the file name is used in the content URL.
            val url = RommUrls.api(source.address, listOf(
                "firmware", file.id, "content", file.name.substringAfterLast('/')))
            RommDownloader.download(
                client, url, temporary, file.bytes, file.sha1, file.md5,
                16_777_216L,
                "${source.rommScope()}:${source.credentialGeneration}", null, null) {
                ServerConfig.requireCurrentRomm(context, source)
            }
            val bytes = GameLibrary.readContentFile(temporary)
            ServerConfig.requireCurrentRomm(context, source)
            // An unmapped system name falls through to the `else` branch, which throws with the
            // platform slug in the message.
            when (RomSupportEvaluator.system(candidate.platform)) {
                "neoGeoPocket" -> NeoGeoPocketBiosStore.installBios(context, bytes)
                "neoGeo" -> NeoGeoBiosStore.install(context, bytes)
                "gameBoyAdvance" -> GbaBiosStore.install(context, bytes)
                "playStation" -> Ps1BiosStore.install(context, bytes)
                "sega32x" -> Mega32XBiosStore.install(context, bytes)
                "megaCD" -> MegaCDBiosStore.install(context, bytes)
                "pcEngine", "pcEngineCD" -> PCESystemCardStore.install(context, bytes)
                "nes", "fds" -> FdsBiosStore.install(context, bytes)
                "atari5200" -> Atari5200BiosStore.install(context, bytes)
                "atari7800" -> Atari7800FirmwareStore.install(context, bytes)
                "snes" -> {
                    val name = file.name.substringAfterLast('/')
                    // Only a file named spc700.rom (case-insensitive) of exactly 64 bytes goes to
                    // `SNESFirmwareStore` with its SHA-256. Any other SNES file goes to the named
                    // store.
                    if (name.equals("spc700.rom", true) && bytes.size == 64) {
                        SNESFirmwareStore(context).install(bytes, GameLibrary.sha256(bytes))
                    } else {
                        SNESNamedFirmwareStore.install(context, name, bytes)
                    }
                }
                "arcade", "pgm" -> {
                    // Arcade firmware is only accepted for the explicitly named BIOS archives.
                    val name = file.name.substringAfterLast('/')
                    // A file path "bios/neogeo.zip" installs the Neo Geo BIOS and "pgm.zip"
                    // installs the PGM BIOS, while "qsound.zip" throws.
                    when {
                        name.equals("neogeo.zip", true) -> NeoGeoBiosStore.install(context, bytes)
                        !name.equals("pgm.zip", true) ->
                            throw java.io.IOException("请按具体主机导入固件；不能按街机大类猜测 BIOS")
                        else -> PGMBiosStore.install(context, bytes)
                    }
                }
                else -> throw java.io.IOException("当前客户端未开放此平台的固件导入：${candidate.platform}")
            }
            // Returns the full file name, which may still include path segments.
            return file.name
        } finally {
            temporary.delete()
            // Also removes the sibling with a ".part" suffix, which may remain after a download
            // that failed.
            File(temporary.parentFile, "${temporary.name}.part").delete()
        }
    }
}
