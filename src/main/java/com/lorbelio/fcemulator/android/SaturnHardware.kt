/*
 * Validates a Sega Saturn hardware declaration from a game's JSON manifest and derives values from
 * it. parse checks the saturn block and the model, cartridge, firmware, input and persistence
 * entries against fixed constants. The constructor's init rejects a bad region, area code, cart or
 * cache mode, so every instance the getters see is already valid. The instance then supplies the
 * BIOS slot, PAL flag, numeric codes for the core and for saves, and a fingerprint over the
 * declaration plus a BIOS hash.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

/**
 * Sega Saturn 硬件声明。
 *
 * region 决定主机地区与 BIOS 槽位；areaCode 只做校验，必须与地区相符。
 */
class SaturnHardware @Throws(IOException::class) internal constructor(
    val region: String,
    val areaCode: Int,
    val cart: String,
    val cpuCache: String
) {
    /**
     * A failure throws IOException, which parse lets pass through unchanged; after init, region is
     * one of REGIONS and cart is one of CARTS.
     */
    init {
        if (region !in REGIONS) {
            throw IOException("Sega Saturn 地区无效")
        }
        // For example, usa accepts 0x04 or 0x05, japan accepts only 0x01, and europe accepts only
        // 0x0C.
        if (!acceptsAreaCode(region, areaCode)) {
            throw IOException("Sega Saturn 区域码 $areaCode 与地区 $region 不符")
        }
        if (cart !in CARTS) {
            throw IOException("Sega Saturn 卡带无效")
        }
        if (cpuCache != "data" && cpuCache != "full") {
            throw IOException("Sega Saturn CPU 缓存模式无效")
        }
    }

    /**
     * japan maps to its own slot; usa and europe share the overseas slot.
     */
    val biosSlot: String
        get() = biosSlotOf(region)

    val isPAL: Boolean
        get() = region == "europe"

    val hasCartBackup: Boolean
        get() = cart == "backup"

    /**
     * none falls to the else branch and gives 0, so this getter never produces 2.
     */
    val coreCart: Int
        get() = when (cart) {
            "backup" -> 1
            "extram-1m" -> 3
            "extram-4m" -> 4
            else -> 0
        }

    val coreCPUCache: Int
        get() = if (cpuCache == "full") 1 else 0

    val regionSaveCode: Int
        get() = regionSaveCode(region)

    /**
     * The saved code is the index in CARTS: none 0, extram-1m 1, extram-4m 2, backup 3, so
     * reordering CARTS changes saved codes.
     */
    val cartSaveCode: Int
        get() = CARTS.indexOf(cart)

    /**
     * For example, japan, area 0x01, cart none and cache data hash
     * "satv2|saturn|sega-saturn|japan|1|none|" plus the BIOS hash, with the area code written in
     * decimal; with cache full the cart field becomes "none|cpucache-full".
     */
    @Throws(IOException::class)
    fun fingerprint(biosSHA256: String): String {
        // cpuCache=data 不进入身份材料；只有 full 会追加后缀。
        val cacheIdentity = if (cpuCache == "full") "|cpucache-full" else ""
        return MegaDriveHardware.sha256(
            "satv2|$SYSTEM|$MODEL|$region|$areaCode|$cart$cacheIdentity|$biosSHA256"
                .toByteArray(StandardCharsets.UTF_8)
        )
    }

    companion object {
        const val SYSTEM = "saturn"
        const val MODEL = "sega-saturn"

        const val BOARD = "saturn-cd-disc"

        const val PAD = "saturn-pad"

        const val BACKUP_RAM_KIND = "saturn-backup-ram"

        const val CART_BACKUP_KIND = "saturn-cart-backup"

        const val BACKUP_RAM_BYTES = 32 * 1024

        const val CART_BACKUP_BYTES = 512 * 1024

        const val EXTENSION = ".fcsat"

        @JvmField
        val REGIONS = arrayOf("usa", "japan", "europe")

        @JvmField
        val CARTS = listOf("none", "extram-1m", "extram-4m", "backup")

        @JvmStatic
        fun biosSlotOf(region: String): String =
            if (region == "japan") "japan" else "overseas"

        @JvmStatic
        fun regionSaveCode(region: String): Int = when (region) {
            "usa" -> 1
            "japan" -> 2
            "europe" -> 3
            else -> 0
        }

        /** 地区对应的区域码；只用于校验声明，不改变主机地区。 */
        @JvmStatic
        fun regionAreaCode(region: String): Int = when (region) {
            "japan" -> 0x01
            "europe" -> 0x0C
            else -> 0x04
        }

        /**
         * usa is the only region that accepts a second code, 0x05, besides 0x04.
         */
        @JvmStatic
        fun acceptsAreaCode(region: String, code: Int): Boolean =
            code == regionAreaCode(region) || region == "usa" && code == 0x05

        @JvmStatic
        @Throws(IOException::class)
        fun parse(hardware: JSONObject): SaturnHardware {
            // Only JSONException is rewrapped here; the IOExceptions thrown inside the block
            // propagate as they are.
            try {
                val saturn = hardware.optJSONObject("saturn")
                    ?: throw IOException("Sega Saturn 清单缺少 saturn 硬件块")
                // Any key outside this set is rejected, and cpuCache is the only optional one,
                // because get and getString throw JSONException for a missing areaCode, bios or
                // cart.
                val sectionKeys = setOf("areaCode", "bios", "cart", "cpuCache")
                val keys = saturn.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key !in sectionKeys) {
                        throw IOException("saturn 硬件块含未知字段 $key")
                    }
                }
                val region = hardware.getString("region")
                val cart = saturn.getString("cart")
                // An explicit cpuCache must be full, so data is reached only by omitting the
                // field.
                val cpuCache = if (saturn.has("cpuCache")) {
                    val value = saturn.getString("cpuCache")
                    if (value != "full") throw IOException("saturn.cpuCache 只能是 full")
                    value
                } else "data"
                // The area code must be a whole JSON number: 4 and 4.0 pass, 4.5 fails the
                // round-trip check, and the string "4" fails the Number test.
                val area = saturn.get("areaCode")
                if (area !is Number || area.toDouble() != area.toInt().toDouble()) {
                    throw IOException("Sega Saturn 区域码无效")
                }
                // The constructor runs first, so its errors come before the model and BIOS checks,
                // and biosSlot reads an already validated region.
                val result = SaturnHardware(region, area.toInt(), cart, cpuCache)
                if (hardware.getString("model") != MODEL || saturn.getString("bios") != result.biosSlot) {
                    throw IOException("Sega Saturn 主机或 BIOS 槽位与地区不符")
                }
                val cartridge = hardware.getJSONObject("cartridge")
                if (cartridge.getString("board") != BOARD ||
                    cartridge.getJSONArray("features").length() != 0 ||
                    hardware.getJSONArray("firmware").length() != 0
                ) {
                    throw IOException("Sega Saturn 光盘板型或固件声明无效")
                }
                val inputs = hardware.getJSONArray("inputs")
                if (inputs.length() != 2) {
                    throw IOException("Sega Saturn 必须声明两个手柄端口")
                }
                for (port in 0 until 2) {
                    val input = inputs.getJSONObject(port)
                    if (input.getInt("port") != port || input.getString("kind") != PAD) {
                        throw IOException("Sega Saturn 手柄声明无效")
                    }
                }
                // With cart backup the list needs two entries: 32768-byte backup RAM, then a
                // 524288-byte cart backup, both at slot 0; any other cart needs only the first
                // entry.
                val persistence = hardware.getJSONArray("persistence")
                val slots = if (result.hasCartBackup) 2 else 1
                if (persistence.length() != slots) {
                    throw IOException("Sega Saturn 备份介质声明无效")
                }
                for (index in 0 until slots) {
                    val slot = persistence.getJSONObject(index)
                    val kind = if (index == 0) BACKUP_RAM_KIND else CART_BACKUP_KIND
                    val size = if (index == 0) BACKUP_RAM_BYTES else CART_BACKUP_BYTES
                    if (slot.getString("kind") != kind ||
                        slot.getLong("slot") != 0L ||
                        slot.getLong("bytes") != size.toLong()
                    ) {
                        throw IOException("Sega Saturn 备份介质声明无效")
                    }
                }
                return result
            } catch (error: JSONException) {
                throw IOException("Sega Saturn 硬件声明无效：${error.message}", error)
            }
        }

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun of(game: Game): SaturnHardware {
            // Text that is not valid JSON makes the JSONObject constructor throw JSONException
            // outside parse's catch, which is why this method declares it.
            if (game.hardwareManifest.isEmpty()) {
                throw IOException("Sega Saturn 光盘缺少硬件声明，请从资料库重新同步")
            }
            return parse(JSONObject(game.hardwareManifest))
        }

        @JvmStatic
        fun biosSlotOf(game: Game): String? = try {
            of(game).biosSlot
        } catch (_: Exception) {
            null
        }

        /**
         * 从 `名称.<sha256>.fcsat` 形式的文件名中取出光盘 SHA-256；
         * 不符合该形式时返回 null。
         */
        @JvmStatic
        fun discSHAFromFileName(name: String): String? {
            val lower = name.lowercase(Locale.ROOT)
            // With the 6-character extension the name needs at least 71 characters, so the dot
            // index 65 characters before the extension and the 64-character hash both exist.
            if (!lower.endsWith(EXTENSION) || lower.length < EXTENSION.length + 65) return null
            val body = lower.substring(0, lower.length - EXTENSION.length)
            if (body[body.length - 65] != '.') return null
            val sha = body.substring(body.length - 64)
            return sha.takeIf { it.matches(SHA256_HEX) }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun localDiscSHA256(game: Game, disc: File): String =
            PlayStationHardware.localDiscSHA256(game, disc)

        private val SHA256_HEX = Regex("[0-9a-f]{64}")
    }
}
