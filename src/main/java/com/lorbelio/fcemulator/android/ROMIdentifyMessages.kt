/*
 * Turns a failed ROM identification into the Chinese refusal text shown to the user. refusal is
 * the entry point: it reads the error code and parameters from ROMIdentification and handles the
 * two special codes first. It then sends NES_/FDS_, PCE_ and ATARI_ codes to nes, pce and atari,
 * and otherwise falls back on the ambiguous status or the file extension. nes and pce match an
 * exact "code:reason" string, while atari looks the reason up in the ATARI_MESSAGES table of
 * render functions. Parameters are read with JSONObject opt* calls, so an absent key yields a
 * default value instead of a JSONException, and none of the lookup maps is ever modified.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONArray
import org.json.JSONObject

/**
 * ROM 识别错误码到中文文案的渲染。
 *
 * 规则：同一错误码按错误参数精确命中（"CODE:reason"），未命中回退通用文案。
 */
object ROMIdentifyMessages {
    /**
     * Being const vals in an object, these compile to static final fields that Java callers can
     * reference directly; this one holds the same wording that atariDeclarationRequired appends
     * inline.
     */
    const val ATARI_DECLARE_ON_SERVER =
        "Android 无法在本机补充硬件声明，请把文件上传到资料库服务器，在管理页选择后同步，或导入带 manifest 的 .fcgame.zip 游戏包。"
    /**
     * nes returns exactly this string for the "NES_IMPORT_INVALID:header" key, so a caller
     * comparing against the constant matches that output.
     */
    const val NES_NO_HEADER = "NES ROM 缺少有效的 iNES/NES 2.0 文件头。"
    const val PCE_UNKNOWN = "PC Engine HuCard 无法识别。"

    /** NES/FDS：部分 FDS 文案按 .qd 扩展名区分措辞。 */
    @JvmStatic
    fun nes(code: String?, params: JSONObject, fileName: String?): String =
        when ("${code}:${params.optString("reason", "")}") {
            "NES_IMPORT_INVALID:header" -> NES_NO_HEADER
            "NES_IMPORT_INVALID:no-prg" -> "NES ROM 的 PRG/CHR 数据不完整，拒绝导入。"
            "NES_IMPORT_UNSUPPORTED:format" -> "NES ROM 是核心不支持的格式（UNIF、FDS 磁盘头或带附加 ROM 的 NES 2.0），拒绝导入。"
            "NES_IMPORT_UNSUPPORTED:mapper" -> "NES ROM 使用 Mapper ${params.opt("mapper")}，客户端核心暂不支持，拒绝导入。"
            "NES_IMPORT_INVALID:truncated" -> "NES ROM 的 PRG/CHR 数据不完整，拒绝导入。"
            "NES_IMPORT_INVALID:limit" -> "NES ROM 声明的 PRG/CHR 尺寸超出核心上限，拒绝导入。"
            "FDS_IMPORT_INVALID:header" -> if ((fileName ?: "").lowercase().endsWith(".qd")) "QD 镜像大小必须是 65,536 字节磁盘面的整数倍。"
                else "FDS 镜像大小必须是 65,500 字节磁盘面的整数倍。"
            "FDS_IMPORT_INVALID:fds-header" -> "FDS 文件头无效：面数为 0、保留字节非零，或磁盘面之后还有多余数据。"
            "FDS_IMPORT_INVALID:truncated" -> "FDS 文件头声明的磁盘面数据不完整。"
            "FDS_IMPORT_INVALID:limit" -> "FDS 镜像超过 255 个磁盘面或 16 MiB 的上限。"
            "FDS_IMPORT_INVALID:structure" ->
                if ((fileName ?: "").lowercase().endsWith(".qd")) "QD 磁盘块结构无效、已截断或 CRC-16/KERMIT 不匹配。"
                else "FDS 磁盘块结构无效或已截断。"
            else -> "NES/FDS ROM 无法识别（${code ?: "unknown"}）。"
        }

    /**
     * 主机固件/数据文件：不属于游戏，应到资料库服务器管理页的
     * 「BIOS / 系统文件」区域上传。
     */
    @JvmStatic
    fun auxiliary(params: JSONObject): String =
        params.optString("name", "主机固件") +
            "，不是游戏 ROM；请在资料库服务器管理页的 BIOS / 系统文件区域上传。"

    /** 不支持的文件：有扩展名时在文案中注明扩展名。 */
    @JvmStatic
    fun unsupportedFile(extension: String?): String =
        if (extension.isNullOrEmpty()) "无法识别的文件：不是本 App 能运行的游戏 ROM。"
        else "不支持 .$extension 文件：不是本 App 能识别的游戏 ROM 或游戏包，未导入。"

    /**
     * ROM 导入的统一拒绝入口：按错误码前缀分派到对应主机的中文拒绝文案，
     * 没有错误码时按识别状态或扩展名给出通用文案。
     */
    @JvmStatic
    fun refusal(result: ROMIdentification, fileName: String?): String {
        // errorCode may be null, which skips every code-based branch below and leaves only the
        // status and extension fallbacks.
        val code = result.errorCode
        // errorParams is passed to the renderers unchanged; they read it only through opt* calls.
        val params = result.errorParams
        // The branches are checked top to bottom, so the exact codes win over prefix matches. For
        // example, a code "GB_X" with status "identified" and file "a/b.gb" matches no branch
        // until the last one, which gives the unsupported-.gb text.
        return when {
            // Firmware and data files get the "upload as a BIOS / system file" text, whichever
            // console they belong to.
            code == "ROM_AUXILIARY_FILE" -> auxiliary(params)
            // An absent or JSON-null extension parameter becomes null here, which makes
            // unsupportedFile choose its wording without an extension.
            code == "UNSUPPORTED_FILE" ->
                unsupportedFile(params.optNullableString("extension"))
            // FDS codes share the NES renderer because both are handled in one when table inside
            // nes.
            code != null && (code.startsWith("NES_") || code.startsWith("FDS_")) ->
                nes(code, params, fileName)
            // pce ignores fileName because its messages have no per-extension wording.
            code != null && code.startsWith("PCE_") -> pce(code, params)
            // The status check below is reached only when the code is null or has a prefix that
            // none of these branches knows.
            code != null && code.startsWith("ATARI_") -> atari(code, params)
            "ambiguous" == result.status -> "无法确定这个文件属于哪种主机，未导入。"
            else -> unsupportedFile(extensionOf(fileName ?: ""))
        }
    }

    /** 取路径最后一段的小写扩展名；没有扩展名或扩展名超过 15 个字符时返回 null。 */
    @JvmStatic
    fun extensionOf(fileName: String): String? {
        // Only '/' is treated as a separator. When there is no slash, lastIndexOf gives -1, the +1
        // makes it 0, and the whole string is kept: "roms/Game.NES" becomes "Game.NES".
        val name = fileName.substring(fileName.lastIndexOf('/') + 1)
        // lastIndexOf picks the final suffix, so "x.tar.gz" yields "gz".
        val dot = name.lastIndexOf('.')
        // A leading dot (".hidden", dot 0), a trailing dot ("game.", dot equal to length minus 1)
        // and a suffix longer than 15 characters all give null, which makes the caller use the
        // generic text.
        if (dot <= 0 || dot == name.length - 1 || name.length - dot - 1 > 15) return null
        // The result is lowercased, so "Game.NES" gives "nes".
        return name.substring(dot + 1).lowercase()
    }

    /** PCE：无按扩展名的分流。 */
    @JvmStatic
    fun pce(code: String?, params: JSONObject): String =
        when ("${code}:${params.optString("reason", "")}") {
            "PCE_IMPORT_UNSUPPORTED:system-card" -> "这是 PC Engine CD 的 System Card（BIOS），不是 HuCard 游戏。"
            "PCE_IMPORT_INVALID:size" -> "PC Engine HuCard 大小必须在 8 KiB 到 2.5 MiB 之间。"
            "PCE_IMPORT_INVALID:no-program" -> "PC Engine HuCard 开头 8 KiB 没有程序代码，拒绝导入。"
            "PCE_IMPORT_INVALID:reset-vector" -> "PC Engine HuCard 的复位向量不在 \$E000-\$FFFF，不是完整的卡带镜像。"
            else -> "PC Engine HuCard 无法识别（${code ?: "unknown"}）。"
        }

    /** 已知卡带条目的展示文案（MAME：description（softlist/name））。 */
    internal fun knownCartLabel(cart: JSONObject?): String =
        if (cart == null) "该卡带"
        else "${cart.optString("description", "")}（MAME ${cart.optString("softlist", "")}/" +
            "${cart.optString("name", "")}）"

    /** Atari：按 reason 查文案表，未命中回退通用文案。 */
    @JvmStatic
    fun atari(code: String?, params: JSONObject): String {
        // This mirrors the check in refusal, so atari can also be called directly with that code.
        if (code == "ROM_AUXILIARY_FILE") return auxiliary(params)
        // The declaration-required case is built from the needs array instead of from the reason
        // table.
        if (code == "ATARI_DECLARATION_REQUIRED") return atariDeclarationRequired(params)
        // Inside let, return is a non-local return from atari. A reason that is in the table
        // therefore renders through its function and ends the call here.
        ATARI_MESSAGES[params.optString("reason", "")]?.let { return it(params) }
        // An unknown or absent reason falls through: code "ATARI_X" with reason "foo" renders
        // "Atari ROM 无法识别（ATARI_X/foo）。", and the "/foo" part is dropped when the reason is empty.
        val reason = params.optString("reason", "")
        return "Atari ROM 无法识别（${code ?: "unknown"}" +
            (if (reason.isEmpty()) "" else "/$reason") + "）。"
    }

    /**
     * Builds a lead clause chosen by reason, appends a list of the declarations that are still
     * missing, and ends with the instruction to declare the hardware on the server or to import a
     * .fcgame.zip package with a manifest.
     */
    @JvmStatic
    fun atariDeclarationRequired(params: JSONObject): String {
        // An absent system gives "", which misses ATARI_SYSTEM_LABELS, so the default lead says
        // just "Atari".
        val system = params.optString("system", "")
        // A missing needs array is replaced by an empty one, which yields no board list and no
        // missing clause.
        val needs = params.optJSONArray("needs") ?: JSONArray()
        // A null knownCart makes knownCartLabel print the generic "该卡带".
        val knownCart = params.optJSONObject("knownCart")
        // Only the choices of the first need feed the "board" lead. optJSONObject(0) on an empty
        // array returns null, which leaves boardList empty.
        val boardChoices = needs.optJSONObject(0)?.optJSONArray("choices")
        val boardList = boardChoices?.let { joinStrings(it) } ?: ""
        // The lead depends only on reason; any other reason uses the system label, e.g.
        // "atari7800" gives "Atari 7800 ROM 不含制式信息".
        val lead = when (params.optString("reason", "")) {
            "board" -> "Atari 2600 .a26 没有文件头，${params.opt("bytes")} 字节可对应 $boardList，无法确定卡带板"
            "model-known" -> "${knownCartLabel(knownCart)} 在已知卡带表中没有制式"
            "cartridge-type" -> "Atari 5200 raw ROM 的 cartridge type 有歧义"
            else -> "${ATARI_SYSTEM_LABELS[system] ?: "Atari"} ROM 不含制式信息"
        }
        // Each entry that is an object and not marked optional becomes one line of the
        // missing-declarations list.
        val missing = buildList {
            for (i in 0 until needs.length()) {
                // Entries that are not JSON objects are skipped, not rendered.
                val need = needs.optJSONObject(i) ?: continue
                // Optional needs are left out, so a needs array made only of optional entries
                // produces no missing clause.
                if (need.optBoolean("optional", false)) continue
                // Known parameter names are shown by their label, and unknown names are shown as
                // the raw name.
                var line = ATARI_NEED_LABELS[need.optString("parameter", "")]
                    ?: need.optString("parameter", "")
                // For example, {"parameter":"atariModel","choices":["NTSC","PAL"]} becomes
                // "制式（NTSC、PAL）".
                need.optJSONArray("choices")?.let { line += "（${joinStrings(it)}）" }
                add(line)
            }
        }
        // Lines are joined with "；" after a "；缺少的声明：" prefix, and the whole clause is omitted when
        // the list is empty.
        val missingClause = if (missing.isEmpty()) "" else "；缺少的声明：${missing.joinToString("；")}"
        // This tail repeats the text of ATARI_DECLARE_ON_SERVER, so the constant and this message
        // read the same.
        return "$lead$missingClause。Android 无法在本机补充硬件声明，" +
            "请把文件上传到资料库服务器，在管理页选择后同步，或导入带 manifest 的 .fcgame.zip 游戏包。"
    }

    /**
     * Maps a system id to its display name for the default lead in atariDeclarationRequired.
     */
    internal val ATARI_SYSTEM_LABELS = mapOf(
        "atari2600" to "Atari 2600", "atari5200" to "Atari 5200", "atari7800" to "Atari 7800")
    /**
     * Its keys are the need parameter names, which are the same strings as the values of
     * ATARI_DECLARED_PARAMETERS.
     */
    private val ATARI_NEED_LABELS = mapOf(
        "atariBoard" to "卡带板（board）", "atariModel" to "制式", "atariInputs" to "输入设备")
    /**
     * Links a short manifest field name to the need parameter name used in the needs array, e.g.
     * "model" to "atariModel".
     */
    internal val ATARI_DECLARED_PARAMETERS = mapOf(
        "board" to "atariBoard", "model" to "atariModel", "inputs" to "atariInputs")
    /**
     * Used by the render functions to show a field name; "board" is kept as it is and the other
     * two are translated.
     */
    internal val ATARI_FIELD_LABELS = mapOf(
        "board" to "board", "model" to "制式", "inputs" to "输入")

    /**
     * Joins every element's string form with "、", so sizesKiB [8, 16] becomes "8、16"; an empty
     * array gives "".
     */
    private fun joinStrings(array: JSONArray): String =
        buildList { for (i in 0 until array.length()) add(array.optString(i, "")) }
            .joinToString("、")

    /** 键存在且不为 JSON null 时取字符串，否则为 null。 */
    private fun JSONObject.optNullableString(name: String): String? =
        if (has(name) && !isNull(name)) optString(name, "") else null

    /** reason → 渲染。 */
    private val ATARI_MESSAGES: Map<String, (JSONObject) -> String> = mapOf(
        "2600-board-unsupported" to { p ->
            "${ATARI_FIELD_LABELS["board"]}: '${p.opt("value")}' is not supported."
        },
        "2600-size-board" to { p ->
            val sizes = joinStrings(p.optJSONArray("sizesKiB") ?: JSONArray())
            "A2600 board ${p.optString("board", "")} requires an image size of $sizes KiB; this file is ${p.opt("actualKiB")} KiB."
        },
        "2600-size-no-board" to { p ->
            val sizes = joinStrings(p.optJSONArray("sizesKiB") ?: JSONArray())
            "A2600 has no board presets for $sizes KiB, and the section is not specified."
        },
        "5200-cart-truncated" to { "A5200 cartridge image is truncated." },
        "5200-cart-reserved" to
            { "A5200 cartridge type ${it.optInt("type", 0)} is reserved and cannot be loaded." },
        "5200-cart-type" to
            { "A5200 cartridge type ${it.optInt("type", 0)} is invalid or unsupported." },
        "5200-cart-type-conflict" to { "A5200 cartridge type is ambiguous." },
        "5200-cart-length" to {
            "A5200 ROM data length is inconsistent: bank data is ${it.optInt("special", 0)} bytes, " +
                "so ${it.opt("actual")} KiB is non-integral."
        },
        "5200-cart-checksum" to
            { "A5200 cartridge checksum is invalid (expected ${it.opt("expected")}, computed ${it.opt("actual")})." },
        "5200-raw-type-ambiguous" to
            { "Cannot determine the A5200 raw ROM type from the ${it.opt("length")}-byte image." },
        "5200-type-unsupported" to
            { "The manifest-declared A5200 view does not support cartridge type ${it.optString("cartType", "")}." },
        "5200-size-type" to { p ->
            val sizes = joinStrings(p.optJSONArray("sizesKiB") ?: JSONArray())
            "The manifest-declared A5200 view does not support $sizes KiB for type ${p.optString("cartType", "")}."
        },
        "5200-board-type" to { p ->
            val sizes = joinStrings(p.optJSONArray("sizesKiB") ?: JSONArray())
            "The manifest-declared A5200 view does not support type " +
                "${p.optString("cartType", "")} with board ${p.optString("board", "")} for $sizes KiB."
        },
        "5200-board-unsupported" to
            { "The manifest-declared A5200 view does not support board=${it.opt("board")}." },
        "5200-model" to { p ->
            "The manifest-declared A5200 model is invalid; expected " +
                joinStrings(p.optJSONArray("expected") ?: JSONArray()) + "."
        },
        "a78-truncated" to { "A7800 image is truncated." },
        "a78-magic" to { "A7800 header signature is not 'ATARI7800'." },
        "a78-version" to
            { "A7800 header version ${it.optInt("version", 0)} is invalid or unsupported." },
        "a78-footer" to { "The A7800 header length ${it.optInt("length", 0)} does not contain a complete A78 footer." },
        "a78-reserved" to { p ->
            "The A7800 ${p.opt("field")} field is ${p.optInt("actual", 0)} at 0x${Integer.toHexString(p.optInt("offset", 0))}, not 0x00."
        },
        "a78-payload-length" to { p ->
            "A7800 payload length is inconsistent: bank data is ${p.optInt("special", 0)} bytes, " +
                "so ${p.opt("actual")} KiB is non-integral."
        },
        "a78-fields" to
            { "The A78 header is inconsistent (v1 type ${it.optString("v1Type", "")} expects ${it.optString("expected", "")})." },
        "a78-legacy-v4-conflict" to
            { "A7800 legacy and v4 headers have conflicting semantics (${it.optString("field", "")})." },
        "a78-v1-reserved" to { p ->
            "The A7800 v1 reserved field is ${p.optInt("actual", 0)} at 0x${Integer.toHexString(p.optInt("offset", 0))}, not 0x00."
        },
        "a78-v4-fields" to
            { "The A7800 v4 header is inconsistent (${it.optString("field", "")} expects ${it.optString("expected", "")})." },
        "a78-4000-conflict" to { "A7800 four-digit types cannot declare the 0x4000 region." },
        "a78-unsupported-hardware" to { "A7800 header requests unsupported hardware." },
        "a78-linear-options" to
            { "A7800 cartridge type ${it.optInt("type", 0)} declares unsupported linear-memory options." },
        "a78-supergame-options" to
            { "A7800 cartridge type ${it.optInt("type", 0)} declares unsupported SuperGame options." },
        "a78-special-options" to
            { "A7800 cartridge type ${it.optInt("type", 0)} declares unsupported Special chip options." },
        "a78-mapper-unsupported" to { "A7800 cartridge type ${it.optInt("type", 0)} is not supported." },
        "a78-bankset" to { "A7800 cartridge type ${it.optInt("type", 0)} selects an unsupported bank set." },
        "a78-legacy-mapper-bits" to
            { "A7800 legacy header declares nonzero mapper bits ${it.opt("bits")}." },
        "a78-legacy-4000-bits" to
            { "A7800 legacy header declares mapper-independent 0x4000 bits ${it.opt("bits")}." },
        "a78-legacy-option-mapper" to
            { "A7800 legacy header declares SuperGame options for non-SuperGame mapper ${it.opt("mapper")}." },
        "a78-legacy-option-special" to
            { "A7800 legacy header declares option bits ${it.opt("bits")} without mapper ${it.opt("mapper")} or Special chip." },
        "a78-legacy-pokey-bits" to { "A7800 legacy header declares POKEY sound bits with an unused low bit." },
        "a78-legacy-interrupt-bits" to { "A7800 legacy header declares reserved interrupt bits." },
        "7800-a78-field-conflict" to
            { "The declared A7800 view conflicts with a header field (field ${it.opt("field")})." },
        "7800-raw-unknown" to { p ->
            val userActions = p.optJSONArray("userActions") ?: JSONArray()
            // Each user action becomes "声明 field=value", and actions are joined with " 或 ". A
            // field with no label is shown raw, and a non-object entry is replaced by an empty
            // JSONObject instead of being skipped.
            val actions = (0 until userActions.length()).joinToString(" 或 ") { i ->
                val a = userActions.optJSONObject(i) ?: JSONObject()
                "声明 ${ATARI_FIELD_LABELS[a.optString("field", "")] ?: a.optString("field", "")}=${a.opt("value")}"
            }
            // JSONObject.isNull is true both for an absent key and for JSON null. An empty
            // cartType string also takes this branch, which blames the missing cart-type bits
            // instead of naming a type.
            if (p.isNull("cartType") || p.optString("cartType", "") == "") {
                "A7800 raw ROM 在 payload 偏移 ${p.opt("payloadBytes")} 处没有 cart-type 位，" +
                    "无法确定映射器，$actions。"
            } else {
                "A7800 cartridge type ${p.optString("cartType", "")} is not a known hardware type; $actions."
            }
        },
        "7800-raw-declaration-incomplete" to
            { "The manifest-declared A7800 view is incomplete (${it.optString("field", "")})." },
        "7800-board-unsupported" to { "The manifest-declared A7800 view does not support board ${it.opt("board")}." },
        "7800-raw-legacy-omitted" to { p ->
            "The A7800 cartridge type ${p.optString("cartType", "")} identifies an unsupported hardware board; " +
                "裸 ROM 必须声明 board ${p.optString("boardId", "")}（${p.optString("label", "")}）。"
        },
        "7800-raw-legacy-v4-conflict" to { "A7800 raw ROM legacy payload and v4 header have conflicting values." },
        "7800-raw-board-mapper" to
            { "Board ${it.opt("board")} is incompatible with mapper bits ${it.opt("bits")} in cartridge type byte ${it.opt("flags")}." },
        "7800-raw-fields" to
            { "The declared A7800 raw ROM view is inconsistent (${it.optString("field", "")} expects ${it.optString("expected", "")})." },
        "7800-model-header" to
            { "The declared A7800 ${it.optString("model", "")} view conflicts with the tv-type field ${it.optInt("flags", 0)}." },
        "known-cart-multiple-systems" to { p ->
            val lines = (p.optJSONObject("systems") ?: JSONObject()).keys().asSequence().map { system ->
                "Atari ${p.optJSONObject("systems")?.optJSONObject(system)?.optString("model", "").orEmpty()} " +
                    "cartridge type ${p.optJSONObject("systems")?.optJSONObject(system)?.optString("cartType", "").orEmpty()}"
            }.toList()
            "该 payload 在已知卡带表中同时匹配到 ${lines.joinToString(" 与 ")}，无法二选一。\n可用声明：\n" +
                "[按 -system] 强制按某个系列的已知卡带板解析。"
        },
        "known-carts-format" to
            { p -> "known-carts database format ${p.opt("actual")} is outside supported ${p.opt("supported")}." },
        "known-carts-entry" to { "Invalid known cartridge database entry." },
        "known-carts-parts" to { p ->
            "known cart payload SHA-1 ${p.optString("sha1", "")} declares ${p.opt("actual")} parts; database uses ${p.opt("database")}."
        },
        "known-carts-parts-size" to { p ->
            "known cart part ${p.opt("part")} SHA-1 ${p.optString("sha1", "")} declares ${p.opt("actual")} bytes; database uses ${p.opt("database")}."
        },
        "known-carts-sha1" to { p ->
            "known cart part ${p.opt("part")} SHA-1 ${p.optString("actual", "")} does not match database SHA-1 ${p.optString("database", "")}."
        },
        "inputs" to { "Invalid A5200 input-device selection." },
        "empty" to { "Atari ROM header declares an empty image." },
        "halt-ram" to { "A7800 payload length ${it.opt("length")} is not supported by the HALT RAM target." },
        "known-cart-unsupported" to { p ->
            "${knownCartLabel(p.optJSONObject("knownCart"))} 需要核心尚未实现的硬件：${p.optString("hardware", "")} " +
                "（${p.optString("model", "")}）。"
        },
        "known-cart-conflict" to { p ->
            val fields = joinStrings(p.optJSONArray("conflictingFields") ?: JSONArray())
            "manifest `kind:\"known\"` 与 .a78 表头给出了互相矛盾的卡带板（冲突字段：$fields）；请移除 manifest 声明或使用与头完全一致的声明。"
        },
    )
}
