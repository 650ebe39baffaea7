/*
 * Checks a Nintendo 64 hardware manifest held as JSON against a fixed shape, then turns it into a
 * launch description and a content fingerprint. validateDeclared must pass before launch reads
 * anything, because launch uses throwing getters and assumes every field has already been checked.
 * The manifest flows through validation, then gets packed into a nine-slot int config, a list of
 * Medium save media and a hash of its canonical JSON text. The CIC table, the save-size table and
 * the persistence-kind constants are shared by the validator and the builder so the two stay in
 * agreement.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object N64Hardware {
    /**
     * One save medium for launch, with a numeric kind (1 to 4, set in launch), a port, a byte
     * size, the declared persistence kind string and its slot.
     */
    class Medium(
        @JvmField val kind: Int,
        @JvmField val port: Int,
        @JvmField val bytes: Int,
        @JvmField val persistenceKind: String,
        @JvmField val slot: Long
    )

    /**
     * Result of launch: the packed config array, the save media, the RTC flag, the controller
     * count, the region string and the manifest fingerprint.
     */
    class Launch(
        @JvmField val config: IntArray,
        @JvmField val media: List<Medium>,
        @JvmField val hasRTC: Boolean,
        @JvmField val controllers: Int,
        @JvmField val region: String,
        @JvmField val fingerprint: String
    )

    private const val CONTROLLER = "n64-controller"
    private const val CONTROLLER_PAK = "controller-pak"
    private const val RUMBLE_PAK = "rumble-pak"
    private const val RTC_FEATURE = "rtc"
    private const val CONTROLLER_PAK_PERSISTENCE = "n64-controller-pak"

    /**
     * Maps each accepted CIC name to the integer written into config[0]; its key set is also the
     * list of CIC names the validator allows.
     */
    private val cicCodes = mapOf(
        "nus-6101-7102" to 2,
        "nus-6102" to 3,
        "nus-6103-7103" to 4,
        "nus-6105-7105" to 5,
        "nus-6106-7106" to 6
    )
    private val cics = cicCodes.keys
    /**
     * Cartridge save kinds and the exact byte count each must declare, e.g. "n64-eeprom-4k" must
     * declare 512 bytes.
     */
    private val cartridgeSaves = mapOf(
        "n64-eeprom-4k" to 512L,
        "n64-eeprom-16k" to 2048L,
        "n64-sram" to 32768L,
        "n64-flashram" to 131072L
    )

    @JvmStatic
    fun persistenceKindAllowed(kind: String): Boolean {
        return kind == CONTROLLER_PAK_PERSISTENCE || cartridgeSaves.containsKey(kind)
    }

    /**
     * Rejects the manifest with IOException on the first rule it breaks, working top-down through
     * the top-level keys, the nintendo64 block, region and features, inputs, accessories, firmware
     * and persistence; persistence is checked last because it refers back to the accessory ports.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun validateDeclared(hardware: JSONObject) {
        if (!exactKeys(
                hardware, "schemaVersion", "model", "region", "cartridge", "firmware", "inputs",
                "persistence", "referenceTraces", "nintendo64")
        ) {
            throw IOException("Nintendo 64 hardware 含未知或缺失字段")
        }
        if (!exactKeys(hardware.optJSONObject("cartridge"), "board", "features")) {
            throw IOException("Nintendo 64 cartridge 含未知或缺失字段")
        }
        val n64 = hardware.optJSONObject("nintendo64") ?: throw IOException("Nintendo 64 清单缺少 nintendo64 硬件声明")
        if (!exactKeys(n64, "cic", "rdramBytes", "accessories")) {
            throw IOException("Nintendo 64 专属块含未知或缺失字段")
        }
        val cic = n64.opt("cic")
        // exactInteger yields -1 for a missing or non-integral value, so such values fail the
        // RDRAM test below, which accepts only 4 MiB or 8 MiB.
        val rdram = exactInteger(n64, "rdramBytes")
        if (cic !is String || !cics.contains(cic) || rdram != 4_194_304L && rdram != 8_388_608L) {
            throw IOException("Nintendo 64 CIC 或 RDRAM 声明无效")
        }
        val region = hardware.opt("region")
        val features = (hardware.optJSONObject("cartridge"))?.optJSONArray("features")
        // Features must be either empty or exactly ["rtc"]; by the && and || precedence, any
        // non-empty array other than that single entry is rejected.
        if (region !is String || !setOf("japan", "usa", "europe").contains(region) ||
            features == null || features.length() != 0 &&
            (features.length() != 1 || features.opt(0) != RTC_FEATURE)
        ) {
            throw IOException("Nintendo 64 地区或卡带 feature 声明无效")
        }
        val inputs = hardware.optJSONArray("inputs") ?: throw IOException("Nintendo 64 清单缺少输入设备")
        if (inputs.length() !in 1..4) {
            throw IOException("Nintendo 64 手柄数量无效")
        }
        // Collects controller ports, and add returning false catches a port declared twice.
        val ports = mutableSetOf<Int>()
        for (index in 0 until inputs.length()) {
            val input = inputs.optJSONObject(index) ?: throw IOException("Nintendo 64 手柄声明无效")
            if (!exactKeys(input, "port", "kind")) {
                throw IOException("Nintendo 64 手柄含未知或缺失字段")
            }
            val port = exactPort(input)
            if (input.opt("kind") != CONTROLLER || !ports.add(port)) {
                throw IOException("Nintendo 64 手柄端口或类型无效")
            }
        }
        if (!ports.contains(0)) {
            throw IOException("Nintendo 64 必须声明端口 0 手柄")
        }
        // Requires ports 0..n-1 for n controllers; e.g. two inputs on ports 0 and 2 fail here
        // because port 1 is missing.
        for (port in 0 until inputs.length()) {
            if (!ports.contains(port)) {
                throw IOException("Nintendo 64 手柄端口必须从 0 连续")
            }
        }
        val accessories = n64.optJSONArray("accessories") ?: throw IOException("Nintendo 64 清单缺少附件声明")
        if (accessories.length() > 4) {
            throw IOException("Nintendo 64 附件数量无效")
        }
        // Port to accessory kind; put returning a prior value flags a second accessory on one
        // port, and an accessory is only allowed on a port that has a controller.
        val declaredAccessories = mutableMapOf<Int, String>()
        for (index in 0 until accessories.length()) {
            val accessory = accessories.optJSONObject(index) ?: throw IOException("Nintendo 64 附件声明无效")
            if (!exactKeys(accessory, "port", "kind")) {
                throw IOException("Nintendo 64 附件含未知或缺失字段")
            }
            val port = exactPort(accessory)
            val kind = accessory.opt("kind")
            if (kind !is String || kind != CONTROLLER_PAK && kind != RUMBLE_PAK || !ports.contains(port) ||
                declaredAccessories.put(port, kind) != null
            ) {
                throw IOException("Nintendo 64 附件端口或类型无效")
            }
        }
        val firmware = hardware.optJSONArray("firmware") ?: throw IOException("Nintendo 64 清单缺少 firmware")
        if (firmware.length() != 0) {
            throw IOException("Nintendo 64 清单不得声明固件")
        }
        val persistence = hardware.optJSONArray("persistence") ?: throw IOException("Nintendo 64 清单缺少 persistence")
        // At most one cartridge save is allowed, and each Controller Pak persistence entry must
        // pair with a distinct pak accessory port.
        var cartridgeSaveCount = 0
        val pakPersistencePorts = mutableSetOf<Int>()
        for (index in 0 until persistence.length()) {
            val item = persistence.optJSONObject(index) ?: throw IOException("Nintendo 64 持久化声明无效")
            if (!exactKeys(item, "kind", "slot", "bytes")) {
                throw IOException("Nintendo 64 持久化含未知或缺失字段")
            }
            val kind = item.opt("kind")
            val slot = exactInteger(item, "slot")
            val bytes = exactInteger(item, "bytes")
            if (kind !is String) {
                throw IOException("Nintendo 64 持久化类型无效")
            }
            // A null lookup means the kind is not a cartridge save, so it must be a Controller Pak
            // entry whose slot is the port number.
            val cartridgeSize = cartridgeSaves[kind]
            if (cartridgeSize == null) {
                if (kind != CONTROLLER_PAK_PERSISTENCE) {
                    throw IOException("Nintendo 64 持久化类型无效")
                }
                // A pak entry needs a slot of 0 to 3 and exactly 32768 bytes, needs a
                // controller-pak accessory on that port, and must be the only pak entry for that
                // port.
                if (slot !in 0L..3L ||
                    bytes != 32_768L || declaredAccessories[slot.toInt()] != CONTROLLER_PAK ||
                    !pakPersistencePorts.add(slot.toInt())
                ) {
                    throw IOException("Nintendo 64 Controller Pak 持久化声明无效")
                }
                continue
            }
            // A cartridge save must be the only one, must use slot 0 and must declare exactly its
            // table size; e.g. n64-sram with 32768 bytes passes.
            if (++cartridgeSaveCount > 1 || slot != 0L || bytes != cartridgeSize) {
                throw IOException("Nintendo 64 卡带存档声明无效")
            }
        }
        // The reverse check: every declared Controller Pak must have its own persistence entry.
        for ((port, accessory) in declaredAccessories) {
            if (accessory == CONTROLLER_PAK && !pakPersistencePorts.contains(port)) {
                throw IOException("Nintendo 64 Controller Pak 缺少持久化声明")
            }
        }
    }

    /**
     * Validates first, then reads the manifest with throwing getters into a Launch; config is laid
     * out as [cic code, RDRAM bytes, save type, RTC flag, controller count, accessory for ports 0
     * to 3].
     */
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun launch(hardware: JSONObject): Launch {
        validateDeclared(hardware)
        val n64 = hardware.getJSONObject("nintendo64")
        val inputs = hardware.getJSONArray("inputs")
        // Validation allows only an empty features array or ["rtc"], so a length of 1 means RTC is
        // present.
        val hasRTC = hardware.getJSONObject("cartridge").getJSONArray("features").length() == 1
        val config = IntArray(9).apply {
            this[0] = cicCodes[n64.getString("cic")] ?: throw IOException("Nintendo 64 CIC 声明无效")
            // RDRAM is at most 8388608 after validation, so toInt cannot overflow.
            this[1] = n64.getLong("rdramBytes").toInt()
            this[3] = if (hasRTC) 1 else 0
            this[4] = inputs.length()
        }
        val media = mutableListOf<Medium>()
        val persistence = hardware.getJSONArray("persistence")
        for (index in 0 until persistence.length()) {
            val item = persistence.getJSONObject(index)
            val kind = item.getString("kind")
            val slot = item.getLong("slot")
            val bytes = item.getLong("bytes").toInt()
            // Sets config[2] to a save type from 1 to 4 for a cartridge save and leaves it 0 when
            // there is none. Pak entries do not touch config and become Medium kind 4 on port
            // slot; cartridge saves are always on port 0.
            when (kind) {
                "n64-eeprom-4k" -> {
                    config[2] = 1
                    media += Medium(1, 0, bytes, kind, slot)
                }
                "n64-eeprom-16k" -> {
                    config[2] = 2
                    media += Medium(1, 0, bytes, kind, slot)
                }
                "n64-sram" -> {
                    config[2] = 3
                    media += Medium(2, 0, bytes, kind, slot)
                }
                "n64-flashram" -> {
                    config[2] = 4
                    media += Medium(3, 0, bytes, kind, slot)
                }
                "n64-controller-pak" -> media += Medium(4, slot.toInt(), bytes, kind, slot)
            }
        }
        val accessories = n64.getJSONArray("accessories")
        for (index in 0 until accessories.length()) {
            val item = accessories.getJSONObject(index)
            // Ports are 0 to 3 after validation, so the index stays within 5..8 of the nine-slot
            // array; pak is written as 1, rumble as 2, and a port with no accessory stays 0.
            config[5 + item.getInt("port")] =
                if (item.getString("kind") == CONTROLLER_PAK) 1 else 2
        }
        return Launch(
            config,
            media,
            hasRTC,
            inputs.length(),
            hardware.getString("region"),
            fingerprint(hardware)
        )
    }

    /**
     * Serializes the manifest canonically and passes its UTF-8 bytes to MegaDriveHardware.sha256,
     * so manifests that differ only in key order give the same string.
     */
    @JvmStatic
    @Throws(IOException::class, JSONException::class)
    fun fingerprint(hardware: JSONObject): String {
        val canonical = StringBuilder()
        canonical(hardware, canonical)
        return MegaDriveHardware.sha256(canonical.toString().toByteArray(Charsets.UTF_8))
    }

    // Writes JSON with sorted object keys so equal manifests give the same fingerprint.
    @Throws(JSONException::class)
    private fun canonical(value: Any?, out: StringBuilder) {
        when (value) {
            is JSONObject -> {
                out.append('{')
                val keys = mutableListOf<String>()
                val iterator = value.keys()
                while (iterator.hasNext()) keys += iterator.next()
                // Sorting makes the output independent of JSONObject key iteration order.
                keys.sort()
                keys.forEachIndexed { index, key ->
                    if (index > 0) out.append(',')
                    string(key, out)
                    out.append(':')
                    canonical(value.get(key), out)
                }
                out.append('}')
            }
            is JSONArray -> {
                out.append('[')
                for (index in 0 until value.length()) {
                    if (index > 0) out.append(',')
                    canonical(value.get(index), out)
                }
                out.append(']')
            }
            is String -> string(value, out)
            is Boolean -> out.append(if (value) "true" else "false")
            is Number -> out.append(value.toLong())
            else -> out.append("null")
        }
    }

    /**
     * Writes value as a quoted JSON string, escaping quotes, backslashes, the slash and the named
     * control characters.
     */
    private fun string(value: String, out: StringBuilder) {
        out.append('"')
        for (character in value) {
            when (character) {
                '"' -> out.append("\\\"")
                '\\' -> out.append("\\\\")
                '/' -> out.append("\\/")
                '\n' -> out.append("\\n")
                '\r' -> out.append("\\r")
                '\t' -> out.append("\\t")
                '\b' -> out.append("\\b")
                '\u000C' -> out.append("\\f")
                else -> if (character.code < 0x20) {
                    out.append(String.format("\\u%04x", character.code))
                } else {
                    out.append(character)
                }
            }
        }
        out.append('"')
    }

    /**
     * Tests a country code character against the declared region: japan accepts J, usa accepts E
     * or A, europe accepts one of eight letters, and any other region string returns false.
     */
    @JvmStatic
    fun regionMatches(countryCode: Int, declared: String): Boolean {
        return when (declared) {
            "japan" -> countryCode == 'J'.code
            "usa" -> countryCode == 'E'.code || countryCode == 'A'.code
            "europe" -> countryCode in setOf('D'.code, 'F'.code, 'I'.code, 'P'.code,
                'S'.code, 'X'.code, 'U'.code, 'Y'.code)
            else -> false
        }
    }

    @Throws(IOException::class)
    private fun exactPort(obj: JSONObject): Int {
        val value = exactInteger(obj, "port")
        if (value !in 0L..3L) throw IOException("Nintendo 64 端口无效")
        return value.toInt()
    }

    /**
     * Returns the field as a Long only when it is a finite number with no fractional part, so 2.0
     * gives 2 while 2.5, strings and missing keys give -1. Callers rely on -1 failing their range
     * checks.
     */
    private fun exactInteger(obj: JSONObject, name: String): Long {
        val value = obj.opt(name)
        return if (value is Number) {
            val number = value.toDouble()
            if (!number.isInfinite() && !number.isNaN() && number == value.toLong().toDouble()) {
                value.toLong()
            } else {
                -1L
            }
        } else {
            -1L
        }
    }

    /**
     * True only when the object's keys equal the allowed set exactly, so a missing key and an
     * extra key both fail; a null object fails as well.
     */
    private fun exactKeys(obj: JSONObject?, vararg allowed: String): Boolean {
        if (obj == null) return false
        val expected = allowed.toSet()
        val actual = mutableSetOf<String>()
        val iterator = obj.keys()
        while (iterator.hasNext()) actual += iterator.next()
        return actual == expected
    }
}
