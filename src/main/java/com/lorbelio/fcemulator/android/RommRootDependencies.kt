/*
 * Checks, places and reconciles the BIOS and firmware files that a library package declares at its
 * root, plus firmware declared by its child games. parse turns the library's "bios" and "firmware"
 * JSON into Spec records, rejecting unknown keys, bad sizes, bad hashes and file names that don't
 * fit the role. target maps a role, and for SNES the hash, to a path relative to the files
 * directory. Dependency pairs a Spec with a local file; validate checks its content, stage and
 * stageExplicit copy files into empty slots, and replacements re-checks the baseline snapshot and
 * lists staged files still to move into live storage. The caller's checkpoint runs before each
 * file and each copied or verified chunk.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

internal object RommRootDependencies {
    /**
     * Top-level folders that every target path starts with; replacements scans only these folders
     * in the staged tree.
     */
    val directories = listOf("bios", "firmware", "atari7800-firmware")

    /**
     * Three folders under filesDir plus the remote-library RomM cache folder.
     */
    fun allowedRoots(context: Context): List<File> =
        directories.map { File(context.filesDir, it) } +
            File(context.cacheDir, "remote-library/romm")

    /**
     * role is either a plain bios key such as "fds" or "section/slot" for grouped entries; maximum
     * is the byte cap parse enforced; option and system can be set only for the neoGeo entry.
     */
    data class Spec(
        val role: String,
        val declaration: JSONObject,
        val maximum: Long,
        val option: String? = null,
        val system: String? = null
    )

    /**
     * Absent and JSON-null values both become an empty object, so a missing section simply yields
     * no Specs rather than an error.
     */
    private fun objectOrEmpty(value: Any?, label: String): JSONObject = when {
        value == null || value == JSONObject.NULL -> JSONObject()
        value is JSONObject -> value
        else -> throw IOException("根依赖 $label 必须是对象")
    }

    /**
     * Rejects the first key not in known; the error names it as "label.key".
     */
    private fun keys(value: JSONObject, known: Set<String>, label: String) {
        val names = value.keys()
        while (names.hasNext()) {
            val name = names.next()
            if (name !in known) throw IOException("未知根依赖角色：$label.$name")
        }
    }

    /**
     * Specs come out in the fixed order of the calls below, not in JSON key order, and each
     * present entry yields exactly one Spec.
     */
    fun parse(library: JSONObject): List<Spec> {
        val result = mutableListOf<Spec>()
        val bios = objectOrEmpty(library.opt("bios"), "bios")
        keys(bios, setOf(
            "fds", "neoGeo", "pgm", "gba", "atari5200", "atari7800",
            "playStation", "megaCD", "sega32x", "pcEngineCD", "saturn",
            "neoGeoPocket", "snes"
        ), "bios")
        // Absent entries are skipped silently; optional adds "option" and "system" to the allowed
        // keys and is passed only for neoGeo.
        fun file(value: Any?, role: String, maximum: Int, optional: Boolean = false) {
            if (value == null || value == JSONObject.NULL) return
            val declaration = objectOrEmpty(value, role)
            keys(declaration, setOf("path", "bytes", "sha256") +
                if (optional) setOf("option", "system") else emptySet(), role)
            val path = declaration.opt("path") as? String
                ?: throw IOException("根依赖路径无效：$role")
            // Called only for its check; the returned value is not used.
            RommFilePlan.safeName(path)
            val bytes = (declaration.opt("bytes") as? Number)?.toLong()
                ?: throw IOException("根依赖字节数无效：$role")
            val sha = (declaration.opt("sha256") as? String)
                ?: throw IOException("根依赖SHA-256无效：$role")
            // The double comparison rejects fractional sizes, e.g. 1024.5 becomes 1024 as a Long
            // and no longer equals 1024.5. The hash is lowercased first, so uppercase hex is
            // accepted.
            if (bytes !in 1L..maximum || (declaration.opt("bytes") as? Number)?.toDouble() != bytes.toDouble() ||
                !sha.lowercase(Locale.ROOT).matches(Regex("[0-9a-f]{64}"))
            ) throw IOException("根依赖大小/SHA-256无效：$role")
            var neoGeoOption: String? = null
            var neoGeoSystem: String? = null
            if (optional) {
                // isNull is true for both a missing key and JSON null, so either leaves the option
                // unset.
                if (!declaration.isNull("option")) {
                    neoGeoOption = declaration.opt("option") as? String
                        ?: throw IOException("NeoGeo option必须是字符串")
                    if (!neoGeoOption.matches(Regex("[a-z0-9-]{1,32}"))) throw IOException("NeoGeo option无效")
                }
                if (!declaration.isNull("system")) {
                    neoGeoSystem = declaration.opt("system") as? String
                        ?: throw IOException("NeoGeo system必须是字符串")
                    if (neoGeoSystem !in setOf("mvs", "aes")) throw IOException("NeoGeo system无效")
                }
            }
            // Only the last path segment is compared, so the declared folder doesn't matter. For
            // example "atari7800/highScore" expects "atari7800-highscore.rom", and "fds" expects
            // "disksys.rom". SNES uses a fixed name because its target is named by hash.
            val expectedName = if (role == "snes") "spc700.rom" else target(role, sha).substringAfterLast('/')
            val actualName = path.substringAfterLast('/')
            // Arcade BIOS archives are matched case-insensitively.
            val directoryIndependent = if (role in setOf("neoGeo", "pgm")) {
                actualName.equals(expectedName, ignoreCase = true)
            } else actualName == expectedName
            if (!directoryIndependent) {
                throw IOException("根依赖文件名与角色不符：$role")
            }
            // Requires exactly 64 bytes, not merely a size within the 1..64 cap.
            if (role == "snes" && (actualName != "spc700.rom" ||
                    bytes != 64L)) {
                throw IOException("Super NES IPL必须是64字节spc700.rom")
            }
            result += Spec(role, declaration, maximum.toLong(), neoGeoOption, neoGeoSystem)
        }
        // Size caps per single-file role; neoGeo and pgm share the largest cap, which matches the
        // 16_777_216 limit in validate.
        file(bios.opt("fds"), "fds", 8 * 1024)
        file(bios.opt("neoGeo"), "neoGeo", 16 * 1024 * 1024, optional = true)
        file(bios.opt("pgm"), "pgm", 16 * 1024 * 1024)
        file(bios.opt("gba"), "gba", 16 * 1024)
        file(bios.opt("atari5200"), "atari5200", 2 * 1024)
        file(bios.opt("snes"), "snes", 64)
        // Each role becomes "section/role" with a per-role cap from mapper; unknown keys in the
        // group fail, missing roles are skipped.
        fun grouped(value: Any?, section: String, roles: List<String>, mapper: (String) -> Int) {
            val group = objectOrEmpty(value, section)
            keys(group, roles.toSet(), section)
            roles.forEach { role ->
                file(group.opt(role), "$section/$role", mapper(role))
            }
        }
        // The Atari 7800 caps come from the store for each role, while the later groups use one
        // fixed cap for every slot.
        grouped(bios.opt("atari7800"), "atari7800", Atari7800FirmwareStore.ROLES.toList()) { role ->
            Atari7800FirmwareStore.bytes(role)
        }
        grouped(bios.opt("playStation"), "playStation", Ps1BiosStore.REGIONS.toList()) { 524288 }
        grouped(bios.opt("megaCD"), "megaCD", MegaCDBiosStore.REGIONS.toList()) {
            131072
        }
        grouped(bios.opt("sega32x"), "sega32x", Mega32XBiosStore.ROLES.toList()) { role ->
            Mega32XBiosStore.sizeOf(role)
        }
        grouped(bios.opt("pcEngineCD"), "pcEngineCD", PCESystemCardStore.REGIONS.toList()) {
            262144
        }
        grouped(bios.opt("saturn"), "saturn", SaturnBiosStore.SLOTS.toList()) {
            524288
        }
        grouped(bios.opt("neoGeoPocket"), "neoGeoPocket", NeoGeoPocketBiosStore.ROLES.toList()) {
            65536
        }
        // Only "snes" and "neoGeoPocket" are allowed here; SNES named files get the "snesNamed"
        // prefix that target maps under firmware/snes-named/.
        val firmware = objectOrEmpty(library.opt("firmware"), "firmware")
        keys(firmware, setOf("snes", "neoGeoPocket"), "firmware")
        grouped(firmware.opt("snes"), "snesNamed", SNESNamedFirmwareStore.NAMES.toList()) {
            SNESNamedFirmwareStore.bytesFor(it)
        }
        // NVRAM sits one level deeper, under firmware.neoGeoPocket.nvram, and each entry becomes
        // "ngpNvram/<role>" with a 12320-byte cap.
        val neoGeoPocketFirmware = objectOrEmpty(firmware.opt("neoGeoPocket"), "firmware.neoGeoPocket")
        keys(neoGeoPocketFirmware, setOf("nvram"), "firmware.neoGeoPocket")
        grouped(neoGeoPocketFirmware.opt("nvram"), "ngpNvram", NeoGeoPocketBiosStore.ROLES.toList()) { 12320 }
        return result
    }

    /**
     * sha and target are recomputed on each access from the declaration, which parse has already
     * checked for a 64-hex-digit hash.
     */
    internal data class Dependency(val spec: Spec, val file: File) {
        val sha: String get() = spec.declaration.getString("sha256").lowercase(Locale.ROOT)
        val target: String get() = RommRootDependencies.target(spec.role, sha)
    }

    /**
     * platform is the text before '/', and slot is the text after it, or empty when there is none.
     * Example: "playStation/<slot>" becomes "bios/ps1-bios-<slot>.bin". Only the "snes" path uses
     * sha; an unknown platform throws.
     */
    fun target(role: String, sha: String): String {
        val platform = role.substringBefore('/')
        val slot = role.substringAfter('/', "")
        return when (platform) {
            "fds" -> "bios/disksys.rom"
            "neoGeo" -> "bios/neogeo.zip"
            "pgm" -> "bios/pgm.zip"
            "gba" -> "bios/gba_bios.bin"
            "atari5200" -> "bios/atari5200-bios.rom"
            "snes" -> "firmware/v1/snes/$sha.bin"
            "snesNamed" -> "firmware/snes-named/$slot"
            "ngpNvram" ->
                "firmware/ngp-nvram-$slot.bin"
            "atari7800" -> {
                "atari7800-firmware/" + if (slot == "highScore") "atari7800-highscore.rom"
                else "atari7800-bios-$slot.rom"
            }
            "playStation" ->
                "bios/ps1-bios-$slot.bin"
            "sega32x" ->
                "bios/32x-bios-$slot.bin"
            "pcEngineCD" ->
                "bios/pce-syscard-$slot.pce"
            "saturn" ->
                "bios/saturn-bios-$slot.bin"
            "neoGeoPocket" -> {
                "bios/ngp-bios-$slot.bin"
            }
            "megaCD" -> {
                "bios/mcd-bios-$slot.bin"
            }
            else -> throw IOException("未知根依赖角色：$role")
        }
    }

    /**
     * Content check first; the NeoGeo option check then reads the file again, and only when an
     * option was declared.
     */
    fun validate(dependency: Dependency) {
        validate(dependency.spec.role, dependency.file, dependency.sha)
        if (dependency.spec.role == "neoGeo" &&
            dependency.spec.option != null) {
            NativeArcade.nativeValidateNeoGeoBiosOption(
                dependency.file.readBytes(),
                dependency.spec.option
            )
        }
    }

    fun validate(role: String, file: File, sha: String) {
        // The 16_777_216 upper bound equals the largest cap parse allows.
        if (!file.isFile || file.length() !in 1L..16_777_216L) {
            throw IOException("根依赖文件缺失或超限：$role")
        }
        val data = file.readBytes()
        val slot = role.substringAfter('/', "")
        // The fds, gba, neoGeo and pgm branches yield true unconditionally, so rejection there
        // depends on the called validator throwing.
        val matches = when (role.substringBefore('/')) {
            "fds" -> { FdsBiosStore.validate(data); true }
            "gba" -> { GbaBiosStore.validate(data); true }
            "atari5200" -> Atari5200BiosStore.identify(data)
            "snes" -> {
                // The root SNES IPL must be 64 bytes and hash to the declared sha.
                data.size == 64 && GameLibrary.sha256(data) == sha
            }
            "snesNamed" -> {
                // Named SNES firmware is checked by size only.
                data.size == SNESNamedFirmwareStore.bytesFor(slot)
            }
            "atari7800" ->
                Atari7800FirmwareStore.identify(data) == slot
            "playStation" ->
                Ps1BiosStore.regionOf(data) == slot
            "sega32x" ->
                Mega32XBiosStore.identify(data) == slot
            "pcEngineCD" -> {
                val card = PCESystemCardStore.identify(data)
                // The identified card must also be the same size as the whole file.
                card != null && card.regionName == slot && card.image.size == data.size
            }
            "saturn" ->
                SaturnBiosStore.slotOf(data) == slot
            "neoGeoPocket" -> {
                NeoGeoPocketBiosStore.identifyBios(data) == slot
            }
            "ngpNvram" -> NeoGeoPocketBiosStore.isValidNvram(data)
            "megaCD" -> {
                val bios = MegaCDBiosStore.identify(data)
                // The identified console image must equal the file byte for byte.
                bios != null && bios.region == slot && bios.console.contentEquals(data)
            }
            "neoGeo" -> {
                NativeArcade.nativeValidateNeoGeoBios(data)
                true
            }
            "pgm" -> { NativePGM.validateBIOS(file.absolutePath); true }
            else -> false
        }
        // Also reached for any platform not listed above, since the else branch yields false.
        if (!matches) throw IOException("根依赖与平台/区域/角色身份不符：$role")
    }

    /**
     * A slot that already exists is validated and kept, never overwritten; if it fails validation
     * the error wraps the cause. Missing slots are copied.
     */
    fun stage(filesDir: File, dependencies: List<Dependency>, checkpoint: () -> Unit) {
        dependencies.forEach { dependency ->
            checkpoint()
            val targetPath = target(dependency.spec.role, dependency.sha)
            val destination = File(filesDir, targetPath)
            if (destination.exists()) {
                try {
                    validate(dependency.spec.role, destination, dependency.sha)
                } catch (error: Exception) {
                    throw IOException("本机固件槽损坏，请先通过来源固件入口修复：" +
                        dependency.spec.role, error)
                }
                return@forEach
            }
            copy(dependency.file, destination, checkpoint)
        }
    }

    /**
     * Sources in order: the first hardware system-firmware record whose hash is in baseline and
     * loads; then the root "snes" dependency, which must load; otherwise SNESLocalImport.iplFor.
     * The returns inside let leave snesIPL itself.
     */
    fun snesIPL(
        filesDir: File,
        hardware: JSONObject,
        dependencies: List<Dependency>,
        baseline: Map<String, String>
    ): ByteArray {
        val firmware = SNESFirmwareStore(filesDir)
        hardware.optJSONArray("firmware")?.let { records ->
            for (index in 0 until records.length()) {
                val declaration = records.getJSONObject(index)
                if (declaration.optString("role") == "system-firmware") {
                    val sha = declaration.getJSONObject("file").getString("sha256")
                        .lowercase(Locale.ROOT)
                    // Hashes not in baseline are skipped, and a null load falls through to the
                    // next record.
                    if (baseline.containsKey("firmware/v1/snes/$sha.bin"))
                        firmware.load(sha)?.let { return it }
                }
            }
        }
        dependencies.firstOrNull { it.spec.role == "snes" }?.let {
            return firmware.load(it.sha) ?: throw IOException("规范包根SPC700 IPL暂存缺失")
        }
        return SNESLocalImport.iplFor(hardware) { sha -> firmware.load(sha) }
    }

    /**
     * Phase one checks and dedupes every child declaration; phase two copies. So any conflict
     * aborts before a file is written.
     */
    fun stageExplicit(
        filesDir: File,
        children: List<RommPackageArchive.Child>,
        baseline: Map<String, String>,
        checkpoint: () -> Unit
    ) {
        data class Candidate(val source: File, val sha: String)
        val candidates = LinkedHashMap<String, Candidate>()
        children.forEach { child ->
            val manifest = child.manifest
            val hardware = manifest.optJSONObject("hardware") ?: return@forEach
            val firmware = hardware.optJSONArray("firmware") ?: return@forEach
            for (index in 0 until firmware.length()) {
                checkpoint()
                val declaration = firmware.getJSONObject(index)
                val file = declaration.getJSONObject("file")
                val source = child.files.getValue(file.getString("path"))
                val sha = file.getString("sha256").lowercase(Locale.ROOT)
                // "nes" shares the fds slot. SNES gets no role, so it skips the role/slot and
                // content checks and is stored by hash.
                val role = when (manifest.getString("system")) {
                    "neoGeo" -> "neoGeo"
                    "pgm" -> "pgm"
                    "fds", "nes" -> "fds"
                    "snes" -> null
                    else -> throw IOException("规范包固件没有开放的安装槽：${manifest.getString("system")}")
                }
                // Fixed-slot systems accept only role "system-firmware" at slot 0.
                if (role != null &&
                    (declaration.getString("role") != "system-firmware" ||
                        declaration.getLong("slot") != 0L))
                    throw IOException("子游戏固定固件role/slot无效")
                role?.let { validate(it, source, sha) }
                val relative = if (role == null)
                    "firmware/v1/snes/$sha.bin" else target(role, sha)
                // The same path with a different hash fails; the same hash replaces the
                // candidate's source, and LinkedHashMap keeps the first insertion position.
                if (candidates[relative]?.let { it.sha == sha } == false) {
                    throw IOException("不同子游戏对同一固定固件槽声明不同字节")
                }
                // baseline maps the relative paths of existing live slots to their hashes; an
                // explicit file must agree with them.
                baseline[relative]?.let {
                    if (it != sha) {
                        throw IOException("子游戏显式固件与现有本机槽冲突，请通过来源固件入口选择版本")
                    }
                }
                candidates[relative] = Candidate(source, sha)
            }
        }
        candidates.forEach { (targetPath, candidate) ->
            checkpoint()
            val destination = File(filesDir, targetPath)
            if (destination.exists()) {
                // A matching file is kept. A mismatching one is deleted only if it is not a
                // baseline slot; otherwise, or if deletion fails, this throws.
                if (RommDownloader.verify(destination, checkpoint = checkpoint) == candidate.sha) return@forEach
                if (targetPath in baseline || !destination.delete())
                    throw IOException("无法替换隔离的根默认固件")
            }
            copy(candidate.source, destination, checkpoint)
        }
    }

    /**
     * First re-verifies that every baseline file is still a regular file of 1..16_777_216 bytes
     * with its recorded hash. Then it returns a map from live target to staged source, in walk
     * order, for staged files absent from live storage.
     */
    fun replacements(
        live: File,
        staged: File,
        baseline: Map<String, String>,
        checkpoint: () -> Unit
    ): Map<File, File> {
        baseline.forEach { (relative, sha) ->
            checkpoint()
            val file = File(live, relative)
            if (!PrivateMediaFile.regular(file) || file.length() !in 1L..16_777_216L ||
                RommDownloader.verify(file, checkpoint = checkpoint) != sha)
                throw IOException("本机固件在准备期间被删除或替换，请重新准备")
        }
        val result = LinkedHashMap<File, File>()
        directories.forEach { root ->
            val directory = File(staged, root)
            if (!directory.isDirectory) return@forEach
            directory.walkTopDown().filter(File::isFile).forEach { source ->
                checkpoint()
                // Built with '/' separators so it matches baseline keys such as "bios/neogeo.zip".
                val relative = "$root/${source.relativeTo(directory).invariantSeparatorsPath}"
                val sha = RommDownloader.verify(source, checkpoint = checkpoint)
                val target = File(live, relative)
                // Baseline files must be identical and are left out of the result, since they are
                // already in place.
                if (relative in baseline) {
                    if (sha != baseline[relative]) {
                        throw IOException("规范包不能覆盖现有本机固件")
                    }
                } else if (target.exists()) {
                    if (!PrivateMediaFile.regular(target) || target.length() != source.length() ||
                        RommDownloader.verify(target, checkpoint = checkpoint) != sha)
                        throw IOException("本机固件槽在准备期间被占用，请重新准备")
                } else {
                    result[target] = source
                }
            }
        }
        return result
    }

    /**
     * Space is reserved before the target is created, and createNewFile makes an existing target
     * an error, so copy never overwrites. checkpoint runs before each 64 KiB read.
     */
    internal fun copy(source: File, target: File, checkpoint: () -> Unit) {
        RommPreparationBudget.reserve(source.length())
        target.parentFile?.mkdirs()
        if (!target.createNewFile()) throw IOException("固件准备目标已存在")
        source.inputStream().use { input ->
            target.outputStream().use { output ->
                val buffer = ByteArray(65_536)
                while (true) {
                    checkpoint()
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
    }
}
