/*
 * Checks the JSON verdict returned by a cartridge identification library and builds an
 * [Identified] from it. Rejections become Chinese user messages. An instance parses that JSON
 * once, up front, and exposes its fields. The companion does the import path: pre-filter by file
 * extension or archive member, run `identify` (a name-only auxiliary check, then
 * `Identifier.identifyCartridge`), then `interpret`. `interpret` validates the status, the
 * canonical image (extension, size, SHA-256) and the hardware declaration. Every rejection is
 * thrown as an IOException whose text comes from `hostMessage`, `unsupportedSystemMessage` or
 * `auxiliaryMessage`.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

// ROM 识别结果（JSON 协议）的校验与解读：把识别库的判别结果校验、装配为 [Identified]，
// 并把拒绝原因翻译为中文用户文案。
class ROMIdentification @Throws(JSONException::class) constructor(json: String,
                                            @JvmField val canonicalBytes: ByteArray?) {
    /**
     * Malformed JSON makes the constructor throw JSONException directly, whereas `interpret` wraps
     * the same failure in an IOException.
     */
    @JvmField val document: JSONObject = JSONObject(json)
    /**
     * A missing status becomes "unknown", so `isIdentified` is false.
     */
    @JvmField val status: String = document.optString("status", "unknown")
    /**
     * Null both when the key is absent and when it holds JSON null, so callers never see an empty
     * placeholder for "no system".
     */
    @JvmField val system: String? = optNullableString(document, "system")
    /**
     * Null when there is no error object, or when its code is missing or JSON null.
     */
    @JvmField val errorCode: String? = document.optJSONObject("error")?.let { optNullableString(it, "code") }
    /**
     * Never null: an empty object stands in when params are absent, so callers can call opt* on it
     * without checks.
     */
    @JvmField val errorParams: JSONObject = document.optJSONObject("error")?.optJSONObject("params") ?: JSONObject()
    // 识别结果附带的硬件声明（declaration.manifest）。
    @JvmField val manifest: JSONObject? = document.optJSONObject("declaration")?.optJSONObject("manifest")
    /**
     * Read whatever the manifest's schemaVersion is; `interpret`, by contrast, only keeps hardware
     * from v2+ declarations.
     */
    @JvmField val hardware: JSONObject? = manifest?.optJSONObject("hardware")
    /**
     * Taken raw, not lowercased or corrected against SYSTEM_EXTENSIONS the way `interpret` does.
     */
    @JvmField val canonicalExtension: String? = document.optJSONObject("canonical")?.let { optNullableString(it, "extension") }

    /**
     * Only the exact status "identified" counts; "ambiguous", "unsupported" and the like all give
     * false.
     */
    val isIdentified: Boolean get() = "identified" == status

    /**
     * Returns the library's canonical bytes when the constructor received them, otherwise the
     * caller's input unchanged; the transform field is not consulted.
     */
    fun canonical(input: ByteArray): ByteArray = canonicalBytes ?: input

    // 已识别卡带的装配结果。
    class Identified(
        @JvmField val system: String,
        @JvmField val bytes: ByteArray,
        @JvmField val sha256: String,
        @JvmField val extension: String,
        @JvmField val transform: String,
        @JvmField val hardware: JSONObject?,
        @JvmField val details: JSONObject?
    )

    // 对卡带字节进行识别，返回识别协议 JSON 与可选的规范镜像字节。
    fun interface Identifier {
        /**
         * Any exception thrown by an implementation propagates out of `identify` unwrapped.
         */
        @Throws(Exception::class)
        fun identifyCartridge(bytes: ByteArray, fileName: String, container: String?, requestedSystem: String?): Output
    }

    /**
     * `canonical` may be null; `interpret` demands it only when the declared transform is not
     * "none".
     */
    class Output(@JvmField val json: String, @JvmField val canonical: ByteArray?)

    companion object {
        // 可在本地按卡带导入的主机。
        @JvmField
        val LOCAL_SYSTEMS: Set<String> = setOf("snes", "megaDrive", "sega32x", "masterSystem", "gameGear", "sg1000",
                "gameBoy", "gameBoyColor", "gameBoyAdvance", "wonderSwan", "neoGeoPocket")

        /**
         * The first extension in each list is the fallback `interpret` substitutes for an unlisted
         * one, so gameBoy defaults to "gb" and gameBoyColor to "gbc".
         */
        private val SYSTEM_EXTENSIONS = mapOf(
                "snes" to listOf("sfc", "smc"),
                "megaDrive" to listOf("md", "bin", "gen"),
                "sega32x" to listOf("32x"),
                "masterSystem" to listOf("sms"),
                "gameGear" to listOf("gg"),
                "sg1000" to listOf("sg"),
                "gameBoy" to listOf("gb", "gbc"),
                "gameBoyColor" to listOf("gbc", "gb"),
                "gameBoyAdvance" to listOf("gba"),
                "wonderSwan" to listOf("ws", "wsc"),
                "neoGeoPocket" to listOf("ngp", "ngc")
        )

        // 卡带文件扩展名预过滤。
        @JvmField
        val CARTRIDGE_EXTENSIONS: Set<String> = setOf("sfc", "smc", "bin", "md", "gen", "32x", "sms", "gg", "sg",
                "gb", "gbc", "gba", "ws", "wsc", "ngp", "ngc")

        /**
         * Only '/' separates path parts, and a leading dot is not an extension: "roms/Game.SFC" →
         * "sfc", "a/b.tar.gz" → "gz", ".hidden" → "", "README" → "".
         */
        @JvmStatic
        fun extension(fileName: String): String {
            val start = fileName.lastIndexOf('/') + 1
            val name = fileName.substring(start)
            val dot = name.lastIndexOf('.')
            return if (dot > 0) name.substring(dot + 1).lowercase(Locale.ROOT) else ""
        }

        /**
         * Names with no extension yield "", which is not in the set, so they are rejected.
         */
        @JvmStatic
        fun isCartridgeName(fileName: String): Boolean {
            return CARTRIDGE_EXTENSIONS.contains(extension(fileName))
        }

        // 忽略目录、隐藏文件与 __MACOSX 条目后必须恰好只有一个成员且为卡带文件，否则返回 null。
        @JvmStatic
        fun singleCartridgeMember(entryNames: List<String>): String? {
            // `unique` holds the first qualifying entry; a second one makes the archive ambiguous
            // and returns null at once.
            var unique: String? = null
            for (entryName in entryNames) {
                // Directory entries end with '/' and are not members.
                if (entryName.endsWith("/")) continue
                val start = entryName.lastIndexOf('/') + 1
                val name = entryName.substring(start)
                // Skips hidden names and macOS resource-fork folders, at the root or nested.
                if (name.isEmpty() || name.startsWith(".") || entryName.startsWith("__MACOSX/")
                        || entryName.contains("/__MACOSX/")) continue
                if (unique != null) return null
                unique = entryName
            }
            // The survivor must still look like a cartridge: ["game.gba", "__MACOSX/._game.gba"] →
            // "game.gba", ["readme.txt"] → null, ["a.gb", "b.gb"] → null.
            return if (unique != null && isCartridgeName(unique)) unique else null
        }

        // 识别字节并装配为 [Identified]；辅助文件（BIOS 等）或识别被拒时以中文消息抛 IOException。
        @JvmStatic
        @Throws(Exception::class)
        fun identify(identifier: Identifier, bytes: ByteArray, fileName: String, container: String?): Identified {
            // The hash is unknown before identification, so only the file name is checked here;
            // `interpret` repeats the check with the source hash.
            val auxiliary = auxiliaryReason(fileName, null)
            if (auxiliary != null) throw IOException(auxiliaryMessage(fileName, auxiliary))
            // No system is requested, so the library must decide the system on its own.
            return interpret(identifier.identifyCartridge(bytes, fileName, container, null), bytes, fileName)
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun interpret(output: Output, input: ByteArray, fileName: String): Identified {
            // Wraps bad JSON as IOException so every failure reaching the user carries a readable
            // message.
            val document = try {
                JSONObject(output.json)
            } catch (error: JSONException) {
                throw IOException("ROM 识别库返回了无效结果", error)
            }
            val status = document.optString("status", "")
            // `isNull` is also true for a missing key, so both cases give null here.
            val system = if (document.isNull("system")) null else document.optString("system", "")
            val source = document.optJSONObject("source")
            // Empty when the library reports no source hash, so only the name can flag an
            // auxiliary file.
            val sourceSha256 = source?.optString("sha256", "") ?: ""
            // Only an identified result is rechecked, catching BIOS or accessory dumps whose file
            // name was changed but whose hash is listed.
            if (status == "identified") {
                val auxiliary = auxiliaryReason(fileName, sourceSha256)
                if (auxiliary != null) throw IOException(auxiliaryMessage(fileName, auxiliary))
            }
            return when (status) {
                "identified" -> {
                    // Systems outside LOCAL_SYSTEMS, such as "nintendo64", are refused with the
                    // dedicated message.
                    if (system == null || !LOCAL_SYSTEMS.contains(system)) {
                        throw IOException(unsupportedSystemMessage(system ?: ""))
                    }
                    val canonical = document.optJSONObject("canonical")
                            ?: throw IOException("ROM 识别库没有给出规范镜像")
                    val transform = canonical.optString("transform", "")
                    var extension = canonical.optString("extension", "").lowercase(Locale.ROOT)
                    val supported = SYSTEM_EXTENSIONS[system]
                    // Replaces an extension the system does not list with its first listed one:
                    // megaDrive reporting "smd" is stored as "md".
                    if (supported != null && !supported.contains(extension)) extension = supported[0]
                    val sha256 = canonical.optString("sha256", "")
                    // A "none" transform reuses the caller's bytes; any other transform needs the
                    // library's rewritten image.
                    val outputBytes = if (transform == "none") input
                    else output.canonical ?: throw IOException("ROM 识别库没有返回规范镜像字节")
                    // Extension must be 1–8 lowercase alphanumerics and the hash 64 lowercase hex
                    // characters. The declared byte count must match the bytes actually used; a
                    // missing count reads as -1 and always fails.
                    if (!extension.matches("[a-z0-9]{1,8}".toRegex()) || !sha256.matches("[0-9a-f]{64}".toRegex())
                            || canonical.optLong("bytes", -1L) != outputBytes.size.toLong()) {
                        throw IOException("ROM 识别库的规范镜像描述无效")
                    }
                    // The hash is recomputed over the bytes that will be stored and compared as an
                    // exact string with the declared value.
                    if (GameLibrary.sha256(outputBytes) != sha256) {
                        throw IOException("ROM 识别库的规范镜像 SHA-256 不一致")
                    }
                    // 硬件声明必须存在且与主机一致；schemaVersion >= 2 的声明必须带 hardware。
                    val declaration = document.optJSONObject("declaration")
                    val manifest = declaration?.optJSONObject("manifest")
                            ?: throw IOException("ROM 识别库没有给出硬件声明")
                    // The declaration must name the same system as the top-level verdict.
                    if (manifest.optString("system", "") != system) {
                        throw IOException("ROM 识别库的声明与主机不一致")
                    }
                    // A missing schemaVersion counts as 0; below 2, hardware is dropped to null
                    // even if present.
                    val manifestHardware = if (manifest.optInt("schemaVersion", 0) >= 2) {
                        manifest.optJSONObject("hardware")
                                ?: throw IOException("ROM 识别库的 v2 声明缺少 hardware")
                    } else null
                    // `details` keeps only the sub-object keyed by this system's name, or null.
                    Identified(system, outputBytes, sha256, extension, transform, manifestHardware,
                            document.optJSONObject("details")?.optJSONObject(system))
                }
                "ambiguous" -> {
                    // `JSONArray.join` quotes string items, so quotes are stripped:
                    // ["gameBoy","gameBoyColor"] → gameBoy、gameBoyColor.
                    val names = document.optJSONArray("systems")?.join("、")?.replace("\"", "") ?: ""
                    throw IOException("无法确定 " + fileName + " 属于哪台主机（" + names + "），拒绝猜测。")
                }
                "unsupported", "invalid" -> {
                    // Without an error object, a generic "not an importable ROM" message is thrown
                    // instead.
                    val error = document.optJSONObject("error")
                            ?: throw IOException(fileName + " 不是可导入的卡带 ROM。")
                    throw IOException(hostMessage(error.optString("code", ""),
                            error.optJSONObject("params") ?: JSONObject(), fileName))
                }
                else -> throw IOException(
                        if (system == null || system.isEmpty()) "无法识别 $fileName 的 ROM 格式。"
                        else unsupportedSystemMessage(system))
            }
        }

        // 协议错误码与参数 → 中文用户文案。
        @JvmStatic
        fun hostMessage(code: String, params: JSONObject, fileName: String): String {
            // An absent reason becomes "", which also leaves the "/ reason" part out of the
            // generic text.
            val reason = params.optString("reason", "")
            // Branches give null for reasons they do not know, and the elvis below turns that into
            // the generic text: GBA_IMPORT_INVALID with reason "foo" → "x.gba
            // 无法导入（GBA_IMPORT_INVALID / foo）。"
            return when (code) {
                "MEGA_DRIVE_IMPORT_INVALID" -> if (reason == "size")
                    "Mega Drive ROM 大小超出核心支持范围或不是偶数字节。" else
                    "Mega Drive ROM 缺少可识别的 SEGA 卡带头，或者排列格式不受核心支持。"
                "SEGA_32X_IMPORT_INVALID" -> if (reason == "size")
                    "32X ROM 大小超出核心支持范围或不是偶数字节。" else
                    "32X ROM 缺少 \"SEGA 32X\" 卡带头，或者排列格式不受核心支持。"
                "GAME_BOY_IMPORT_INVALID" -> when (reason) {
                    "size" -> "Game Boy ROM 大小必须是 32 KiB 到 8 MiB 之间的整 16 KiB 倍数。"
                    "header" -> "Game Boy ROM 不足 336 字节，缺少卡带头。"
                    "checksum" -> "Game Boy ROM 卡带头校验和不符，不是完整的卡带镜像。"
                    else -> null
                }
                "GAME_BOY_IMPORT_UNSUPPORTED" -> if (reason == "cartridge-type")
                    // The cartridge type is printed as two lowercase hex digits, 0 when absent: 19
                    // → "0x13".
                    String.format(Locale.ROOT, "Game Boy 卡带类型 0x%02x 暂不支持。",
                            params.optInt("cartridgeType", 0)) else null
                "GBA_IMPORT_INVALID" -> when (reason) {
                    "size" -> "Game Boy Advance ROM 大小必须在 192 字节到 32 MiB 之间。"
                    "checksum" -> "Game Boy Advance ROM 卡带头校验和不符，不是完整的卡带镜像。"
                    "fixed-byte" -> "Game Boy Advance ROM 缺少卡带头固定字节 0x96，不是完整的卡带镜像。"
                    else -> null
                }
                "WONDERSWAN_IMPORT_INVALID" -> when (reason) {
                    "size" -> "WonderSwan ROM 大小不是核心支持的 2 的幂（至少 64 KiB）。"
                    "save-type" -> "WonderSwan ROM 页脚的存档类型字节无效，拒绝导入。"
                    "blank-footer" -> "WonderSwan ROM 页脚全为同一字节（空白卡），拒绝导入。"
                    else -> null
                }
                "NEOGEOPOCKET_IMPORT_INVALID" -> when (reason) {
                    "size" -> "Neo Geo Pocket ROM 大小不是核心支持的掩码尺寸（32 KiB 或 512 KiB / 1 / 2 / 4 MiB）。"
                    "licence" -> "Neo Geo Pocket ROM 开头没有 SNK 版权标识（空白卡或非 NGP ROM），拒绝导入。"
                    else -> null
                }
                "SG1000_IMPORT_INVALID", "MASTER_SYSTEM_IMPORT_INVALID", "GAME_GEAR_IMPORT_INVALID" -> {
                    // The label comes from the code prefix: "GAME_GEAR_IMPORT_INVALID" →
                    // "GAME_GEAR" → "Game Gear".
                    val label = SEGA8_LABELS[code.removeSuffix("_IMPORT_INVALID")] ?: ""
                    when (reason) {
                        "size" -> "$label ROM 大小超出核心支持范围。"
                        "blank" -> "$label ROM 开头 1 KiB 没有程序代码，拒绝导入。"
                        "console" -> "$label ROM 的 TMR SEGA 头声明了别的主机（地区码 " + params.optInt("regionCode", 0) + "）。"
                        else -> null
                    }
                }
                "SG1000_IMPORT_UNSUPPORTED", "MASTER_SYSTEM_IMPORT_UNSUPPORTED", "GAME_GEAR_IMPORT_UNSUPPORTED" -> if (reason == "auxiliary")
                    // The library's auxiliary description is put into the same text used for name
                    // and hash matches.
                    auxiliaryMessage(fileName, params.optString("auxiliary", "")) else null
                "SNES_IMPORT_UNSUPPORTED" -> when (reason) {
                    "board" -> "当前只支持标准 LoROM、HiROM、ExHiROM、SA-1、Super FX、DSP-1/2/3/4、OBC1、S-DD1、Cx4、SPC7110/RTC 与 ST010/011/018 卡带。"
                    "runtime" -> "这张 Super NES 卡带（" + params.optString("board", "") + "）的卡带头声明当前客户端内核无法运行，拒绝导入。"
                    else -> null
                }
                "SNES_IMPORT_INVALID" -> when (reason) {
                    "size" -> "Super NES ROM 大小或 512 字节 copier header 无效。"
                    "header" -> "Super NES ROM 缺少有效的内部卡带头。"
                    "ambiguous-header" -> "Super NES ROM 存在歧义卡带头，拒绝猜测映射方式。"
                    else -> null
                }
                // 没有专属文案时回落到通用文案。
                else -> "$fileName 无法导入（$code" + (if (reason.isEmpty()) "" else " / $reason") + "）。"
            } ?: "$fileName 无法导入（$code" + (if (reason.isEmpty()) "" else " / $reason") + "）。"
        }

        /**
         * Keys must match the error-code prefixes left after removing "_IMPORT_INVALID".
         */
        private val SEGA8_LABELS = mapOf(
                "MASTER_SYSTEM" to "Master System",
                "GAME_GEAR" to "Game Gear",
                "SG1000" to "SG-1000"
        )

        @JvmStatic
        fun unsupportedSystemMessage(system: String): String {
            // Nintendo 64 first asks UnsupportedLocalSystems with a placeholder name ending in
            // ".z64", and falls back to the fixed text when that returns null.
            return if (system == "nintendo64")
                UnsupportedLocalSystems.refusal("game.z64") ?: "Nintendo 64 游戏需要通过资料库服务器导入。"
            else "这个文件被识别为 " + (if (system.isEmpty()) "未知主机" else system) + " 的 ROM，不能按卡带本地导入。"
        }

        /**
         * Keys are lowercase base names because `auxiliaryReason` lowercases the name before
         * lookup.
         */
        private val AUXILIARY_NAMES = mapOf(
                "gba_bios.bin" to "Game Boy Advance BIOS",
                "gba.bin" to "Game Boy Advance BIOS",
                "ggenie.bin" to "Game Genie 配件 ROM",
                "areplay.bin" to "Action Replay 配件 ROM",
                "sk.bin" to "Sonic & Knuckles 锁定卡 ROM",
                "bios_cd_e.bin" to "Mega CD BIOS",
                "bios_cd_u.bin" to "Mega CD BIOS",
                "bios_cd_j.bin" to "Mega CD BIOS",
                "eu_mcd2_9306.bin" to "Mega CD BIOS",
                "eu_mcd2_9303.bin" to "Mega CD BIOS",
                "eu_mcd1_9210.bin" to "Mega CD BIOS",
                "us_scd2_9306.bin" to "Mega CD BIOS",
                "us_scd2_9303.bin" to "Mega CD BIOS",
                "us_scd1_9210.bin" to "Mega CD BIOS",
                "segacdbios9303.bin" to "Mega CD BIOS",
                "jp_mcd2_921222.bin" to "Mega CD BIOS",
                "jp_mcd1_9112.bin" to "Mega CD BIOS",
                "jp_mcd1_9111.bin" to "Mega CD BIOS"
        )
        /**
         * Keys are lowercase hex, matching the lowercasing in `auxiliaryReason`.
         */
        private val AUXILIARY_SHA256 = mapOf(
                "017c9bbe4f4b2a6eea9c2f7bc3b03900097168c1aa2f3e2899e625a0f5ca20e7" to "Game Genie 配件 ROM",
                "11619bf93c86a67e63a6d543b9337c0e325b9426e638a07d0d7f259a979a9a72" to "Mega CD BIOS",
                "2c5358fcd8f2df22e14179426be6e30b466fb4134b6a397725a32f95a0b895d3" to "Mega CD BIOS"
        )

        @JvmStatic
        fun auxiliaryMessage(fileName: String, auxiliary: String): String {
            // Only the base name appears in the message, not the archive or folder path.
            val start = fileName.lastIndexOf('/') + 1
            val name = fileName.substring(start)
            return "$name 是${auxiliary}，不是游戏 ROM；请使用管理页对应的 BIOS / 系统文件入口。"
        }

        @JvmStatic
        fun auxiliaryReason(fileName: String, sha256: String?): String? {
            val start = fileName.lastIndexOf('/') + 1
            val name = fileName.substring(start).lowercase(Locale.ROOT)
            // A name match wins and the hash is not consulted.
            AUXILIARY_NAMES[name]?.let { return it }
            // A null hash (the pre-identification call) means no hash lookup at all.
            return sha256?.lowercase(Locale.ROOT)?.let { AUXILIARY_SHA256[it] }
        }

        private fun optNullableString(obj: JSONObject, name: String): String? {
            // Unlike plain `optString`, a missing key or JSON null gives null instead of being
            // turned into a string.
            return if (obj.has(name) && !obj.isNull(name)) obj.optString(name, "") else null
        }
    }
}
