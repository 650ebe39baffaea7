/*
 * Imports a locally supplied Super NES ROM into the game library. `publish` drives the work in
 * order: `coprocessorFor` chooses the coprocessor dump, `iplFor` chooses the IPL bytes, and
 * `hardwareWith` rewrites the hardware declaration to match those choices. A session is then built
 * from the results and closed, firmware is installed, library metadata is recorded, and the ROM
 * file is written. The IPL falls back to the built-in copy whenever the declared one is absent,
 * ambiguous, mismatched or fails verification.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import kotlin.text.Regex

object SNESLocalImport {
    /**
     * `duplicate` is true when a file with the same ROM hash was already in the library.
     */
    class Result(val file: File, val contentSHA256: String, val title: String, val duplicate: Boolean)

    class Coprocessor(val name: String, val bytes: Int, val dump: ByteArray?)

    fun interface DumpSource { fun dump(name: String): ByteArray? }
    fun interface IPLSource { fun ipl(sha256: String): ByteArray? }

    @JvmStatic
    fun iplFor(hardware: JSONObject, source: IPLSource): ByteArray {
        val resources = hardware.optJSONArray("firmware") ?: return SNESBuiltInIPL.BYTES
        var declared: JSONObject? = null
        for (index in 0 until resources.length()) {
            val resource = resources.optJSONObject(index)
            if (resource != null && resource.optString("role") == "system-firmware") {
                // More than one system-firmware entry is ambiguous, so the built-in IPL is used
                // instead.
                if (declared != null) return SNESBuiltInIPL.BYTES
                declared = resource
            }
        }
        val reference = declared?.optJSONObject("file") ?: return SNESBuiltInIPL.BYTES
        val sha256 = reference.optString("sha256", "")
        // A declared IPL is looked up only when it sits in slot 0, uses the built-in path and
        // size, and has a hash different from the built-in one; an equal hash needs no lookup.
        if (declared!!.optInt("slot", -1) != 0 ||
            reference.optString("path") != SNESBuiltInIPL.PATH ||
            reference.optInt("bytes", -1) != SNESBuiltInIPL.BYTES.size ||
            sha256 == SNESBuiltInIPL.sha256()
        ) return SNESBuiltInIPL.BYTES
        val declaredBytes = source.ipl(sha256) ?: return SNESBuiltInIPL.BYTES
        // The supplied bytes must match both the built-in size and the declared hash, otherwise
        // the built-in IPL is returned.
        return if (declaredBytes.size == SNESBuiltInIPL.BYTES.size && GameLibrary.sha256(declaredBytes) == sha256) declaredBytes else SNESBuiltInIPL.BYTES
    }

    @JvmStatic
    fun coprocessorFor(details: JSONObject?, dumps: DumpSource): Coprocessor? {
        val declared = details?.optJSONObject("coprocessorFirmware") ?: return null
        val name = declared.optString("name", "")
        val bytes = declared.optInt("bytes", -1)
        // A malformed description throws rather than being skipped, unlike the IPL fallback.
        if (name.isEmpty() || bytes <= 0) throw IOException("ROM 识别库的协处理器固件描述无效")
        // Without `declareDump`, the coprocessor is described without bytes, and `hardwareWith`
        // adds no firmware entry for it.
        if (!declared.optBoolean("declareDump", false)) return Coprocessor(name, bytes, null)
        // A dump of the wrong size counts as absent; for example, a declared size of 8192 with a
        // 8191-byte dump yields null.
        val dump = dumps.dump(name)?.takeIf { it.size == bytes }
        if (dump == null && declared.optBoolean("required", false)) {
            throw IOException("上传这张增强芯片卡带前，请先在管理页上传用户自有的 $bytes 字节 $name。")
        }
        return Coprocessor(name, bytes, dump)
    }

    @JvmStatic
    fun hardwareWith(hardware: JSONObject, coprocessor: Coprocessor?): JSONObject =
        hardwareWith(hardware, coprocessor, SNESBuiltInIPL.BYTES)

    @JvmStatic
    fun hardwareWith(hardware: JSONObject, coprocessor: Coprocessor?, ipl: ByteArray): JSONObject = try {
        // Round-tripping through `toString` parses a new object, so the caller's declaration is
        // left unmodified.
        JSONObject(hardware.toString()).also { declared ->
            val firmware = declared.getJSONArray("firmware")
            for (index in 0 until firmware.length()) {
                val item = firmware.getJSONObject(index)
                // Every system-firmware entry is pointed at the chosen IPL's size and hash.
                if (item.optString("role") == "system-firmware") {
                    item.put("file", JSONObject()
                        .put("path", SNESBuiltInIPL.PATH)
                        .put("bytes", ipl.size)
                        .put("sha256", GameLibrary.sha256(ipl)))
                }
            }
            val dump = coprocessor?.dump
            if (dump != null) {
                // The coprocessor entry is appended only when actual dump bytes exist.
                declared.getJSONArray("firmware").put(JSONObject().put("role", "coprocessor-firmware").put("slot", 0).put("file", JSONObject()
                    .put("path", "firmware/${coprocessor.name}")
                    .put("bytes", dump.size)
                    .put("sha256", GameLibrary.sha256(dump))))
            }
        }
    } catch (exception: JSONException) {
        throw IOException("无法生成 Super NES 硬件声明", exception)
    }

    @JvmStatic
    fun publish(
        context: Context,
        identified: ROMIdentification.Identified,
        title: String
    ): Result {
        val declared = identified.hardware ?: throw IOException("Super NES 必须使用 manifest v2 硬件声明")
        val romData = identified.bytes
        val romSHA = identified.sha256
        // The ID depends only on content, so re-importing the same ROM maps to the same library
        // entry.
        val id = "local-$romSHA"
        // An already imported ROM that has a stored hardware manifest is only refreshed, without re-probing
        // the cartridge or reinstalling firmware.
        val existing = GameLibrary.findImportedROMBySHA(context, romSHA, null)
        if (existing != null) {
            val game = Game.imported(id, title, existing.absolutePath)
            LibraryState.apply(context, game)
            // When the stored manifest is empty, the full import below runs but keeps the existing
            // file, which is not rewritten, and the result is still marked duplicate.
            if (game.hardwareManifest.isNotEmpty()) return Result(existing, romSHA, title, true)
        }
        // A missing required dump throws here, before anything is installed or written.
        val coprocessor = coprocessorFor(identified.details) { SNESNamedFirmwareStore.read(context, it) }
        val firmwareStore = SNESFirmwareStore(context)
        // A load failure becomes null, making `iplFor` fall back to the built-in IPL.
        val localIPL = iplFor(declared) {
            try { firmwareStore.load(it) } catch (_: IOException) { null }
        }
        val manifest = hardwareWith(declared, coprocessor, localIPL)
        val resolved = SNESHardware.resolveDeclared(manifest.toString())
        // The session is built and closed immediately; if building it throws, no firmware is
        // installed and no library data or ROM file is written.
        val coprocessorBytes = coprocessor?.dump
        (if (coprocessorBytes == null) SNESSession(romData, localIPL, resolved, null)
            else SNESSession(romData, localIPL, coprocessorBytes, resolved, null)).close()
        // The install hash comes from the resolved rewritten manifest, so it matches the bytes
        // being installed.
        firmwareStore.install(localIPL, resolved.firmwareSHA256)
        if (coprocessorBytes != null) {
            SNESFirmwareStore(context).install(
                coprocessorBytes,
                resolved.coprocessorFirmwareSHA256,
                resolved.coprocessorFirmwareBytes
            )
        }

        val directory = File(context.filesDir, "roms")
        // For example, "A/B: C" becomes "A_B_ C".
        val safeTitle = title.replace(UNSAFE_NAME, "_")
        // The file name combines the sanitized title, the first 12 hash characters and the
        // identified extension.
        val file = existing ?: File(directory, "$safeTitle-${romSHA.substring(0, 12)}.${identified.extension}")
        val game = Game.imported(id, title, file.absolutePath)
        LibraryState.setMetadata(context, game, title, title, "", 0)
        LibraryState.setSystem(context, game, "snes")
        LibraryState.setHardwareManifest(context, id, manifest.toString())
        // The ROM bytes are written only for a new import, after its metadata is set.
        if (existing == null) AppStorage.writeAtomically(file, romData)
        LibraryState.markNew(context, id)
        return Result(file, romSHA, title, existing != null)
    }

    /**
     * Matches backslash, slash, colon, asterisk, question mark, double quote, angle brackets and
     * pipe.
     */
    private val UNSAFE_NAME = Regex("[\\\\/:*?\"<>|]")
}
