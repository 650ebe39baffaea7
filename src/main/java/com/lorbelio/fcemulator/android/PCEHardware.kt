/*
 * Describes a PC Engine machine as a region (0 for japan, 1 for usa) plus a board, built from ROM
 * identification, a JSON hardware declaration or a system card. HuCards pass through identify,
 * fromIdentification and fromDeclaration, and resolveIdentified then checks a stored manifest
 * against that result. Discs use disc and checkDiscManifest instead. Names, numeric codes and the
 * SHA-256 fingerprint are all derived from region and board, alongside helpers for disc file names
 * and SHA-1.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import org.json.JSONObject

/** PC Engine / TurboGrafx-16 的主机、卡带板与硬件指纹。 */
internal class PCEHardware(@JvmField val region: Int, @JvmField val board: String) {
    /**
     * Region must be 0 or 1, and board must be one of BOARDS or the disc board; anything else
     * fails at construction.
     */
    init {
        if ((region != 0 && region != 1) || board !in BOARDS && board != DISC_BOARD)
            throw IOException("PC Engine 主机或卡带板无效")
    }

    @JvmField val system: String = if (board == DISC_BOARD) CD_SYSTEM else SYSTEM
    /**
     * Hashes a pipe-joined string of version tag, system, model, region and board, such as
     * pcev1|pcEngine|pc-engine|japan|pce-hucard, so changing any of these values yields a new
     * fingerprint.
     */
    @JvmField val fingerprint: String = MegaDriveHardware.sha256(
        "pcev1|$system|${modelName()}|${regionName()}|$board".toByteArray(StandardCharsets.UTF_8))

    val isDisc: Boolean get() = board == DISC_BOARD

    fun modelName(): String = if (region == 1) "turbografx-16" else "pc-engine"
    fun regionName(): String = if (region == 1) "usa" else "japan"
    fun consoleName(): String = if (isDisc) if (region == 1) "TurboGrafx-CD" else "PC Engine CD"
        else if (region == 1) "TurboGrafx-16" else "PC Engine"
    fun modelCode(): Int = if (region == 1) 2 else 1
    fun systemCode(): Int = if (isDisc) 2 else 1
    /**
     * Codes follow BOARDS order starting at 1, so pce-hucard is 1 and pce-populous is 3, and the
     * disc board takes the next value, 4.
     */
    fun boardCode(): Int = (if (isDisc) BOARDS.size else BOARDS.indexOf(board)) + 1

    companion object {
        const val SYSTEM = "pcEngine"
        const val CD_SYSTEM = "pcEngineCD"
        const val DISC_BOARD = "pce-cd-disc"
        const val DISC_EXTENSION = ".fcpcecd"
        private val SHA256_HEX = Regex("[0-9a-f]{64}")
        @JvmField val BOARDS = arrayOf("pce-hucard", "pce-sf2", "pce-populous")

        @JvmStatic fun identify(content: ByteArray?, fileName: String?): PCEHardware {
            // Null content is reported with the size error message.
            if (content == null) throw IOException("PC Engine HuCard 大小必须在 8 KiB 到 2.5 MiB 之间。")
            return fromIdentification(NativeROMIdentify.identify(content, fileName, SYSTEM))
        }

        @JvmStatic fun fromIdentification(identified: ROMIdentification): PCEHardware {
            if (identified.system != SYSTEM) throw IOException("PC Engine HuCard 无法识别。")
            if (!identified.isIdentified) {
                throw IOException(ROMIdentifyMessages.pce(identified.errorCode, identified.errorParams))
            }
            // An identified result must also carry a hardware declaration.
            return fromDeclaration(identified.hardware ?: throw IOException("PC Engine HuCard 无法识别。"))
        }

        @JvmStatic fun fromDeclaration(hardware: JSONObject): PCEHardware {
            val model = hardware.optString("model", "")
            val region = hardware.optString("region", "")
            // A missing cartridge object gives an empty board, which fails the check below.
            val board = hardware.optJSONObject("cartridge")?.optString("board", "").orEmpty()
            val turbo = model == "turbografx-16" && region == "usa"
            val console = model == "pc-engine" && region == "japan"
            // Only turbografx-16 with usa or pc-engine with japan is accepted. The disc board is
            // not in BOARDS, so declarations can yield only HuCards here.
            if ((!turbo && !console) || board !in BOARDS) {
                throw IOException("PC Engine 主机、地区或卡带板声明无效")
            }
            return PCEHardware(if (turbo) 1 else 0, board)
        }

        @JvmStatic fun resolve(game: Game, content: ByteArray?): PCEHardware =
            resolveIdentified(game.hardwareManifest, identify(content, game.localFile ?: "card.pce"))

        @JvmStatic fun resolveIdentified(hardwareManifest: String, identified: PCEHardware): PCEHardware {
            // An empty manifest skips every check and keeps the identified hardware as is.
            if (hardwareManifest.isEmpty()) return identified
            val hardware = JSONObject(hardwareManifest)
            val declaredBoard = hardware.optJSONObject("cartridge")?.optString("board", "")
            // A manifest without a cartridge object gives a null board, which never equals
            // identified.board, so it throws.
            if (identified.modelName() != hardware.optString("model", "") ||
                identified.regionName() != hardware.optString("region", "") ||
                declaredBoard != identified.board)
                throw IOException("PC Engine 主机、地区或卡带板声明与 HuCard 本身不一致，请从资料库重新同步")
            val inputs = hardware.optJSONArray("inputs")
            val persistence = hardware.optJSONArray("persistence")
            // The manifest must list exactly one pce-pad input on port 0 and exactly one
            // pce-backup-ram entry in slot 0 of 2048 bytes.
            if (inputs == null || inputs.length() != 1 || inputs.getJSONObject(0).optInt("port", -1) != 0 ||
                inputs.getJSONObject(0).optString("kind", "") != "pce-pad" ||
                persistence == null || persistence.length() != 1 ||
                persistence.getJSONObject(0).optString("kind", "") != "pce-backup-ram" ||
                persistence.getJSONObject(0).optInt("slot", -1) != 0 ||
                persistence.getJSONObject(0).optLong("bytes", -1L) != 2048L)
                throw IOException("PC Engine 手柄或备份 RAM 声明与主机不一致")
            return identified
        }

        @JvmStatic fun disc(card: PCESystemCardStore.Card): PCEHardware =
            PCEHardware(card.region, DISC_BOARD)

        @JvmStatic fun discSHAFromFileName(name: String): String? {
            val lower = name.lowercase(Locale.ROOT)
            // The name needs at least the extension, 64 hex digits and a dot, so game.<64
            // hex>.fcpcecd returns the 64-digit hash. Lowercasing first means uppercase hex is
            // accepted and returned in lowercase.
            if (!lower.endsWith(DISC_EXTENSION) || lower.length < DISC_EXTENSION.length + 65) return null
            val stem = lower.substring(0, lower.length - DISC_EXTENSION.length)
            if (stem[stem.length - 65] != '.') return null
            val nameHash = stem.substring(stem.length - 64)
            return nameHash.takeIf { SHA256_HEX.matches(it) }
        }

        /** CD 记录可缺省该声明；若存在，必须逐项匹配。 */
        @JvmStatic fun checkDiscManifest(game: Game) {
            if (game.hardwareManifest.isEmpty()) return
            val hardware = JSONObject(game.hardwareManifest)
            val cartridge = hardware.optJSONObject("cartridge")
            val inputs = hardware.optJSONArray("inputs")
            val persistence = hardware.optJSONArray("persistence")
            // Unlike a HuCard manifest, this one must declare model pc-engine-cd and region world
            // whatever the card's region. It also needs the same single pad and 2048-byte backup
            // RAM entries.
            if (hardware.optString("model", "") != "pc-engine-cd" ||
                hardware.optString("region", "") != "world" ||
                cartridge == null || cartridge.optString("board", "") != DISC_BOARD ||
                inputs == null || inputs.length() != 1 ||
                inputs.getJSONObject(0).optInt("port", -1) != 0 ||
                inputs.getJSONObject(0).optString("kind", "") != "pce-pad" ||
                persistence == null || persistence.length() != 1 ||
                persistence.getJSONObject(0).optString("kind", "") != "pce-backup-ram" ||
                persistence.getJSONObject(0).optInt("slot", -1) != 0 ||
                persistence.getJSONObject(0).optLong("bytes", -1L) != 2048L)
                throw IOException("PC Engine CD 手柄或备份 RAM 声明与主机不一致，请从资料库重新同步")
        }

        @JvmStatic fun sha1(bytes: ByteArray): String = try {
            // Each byte becomes two lowercase hex digits, and a missing SHA-1 provider surfaces as
            // an IOException.
            MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(Locale.ROOT, it) }
        } catch (error: NoSuchAlgorithmException) { throw IOException(error) }
    }
}
