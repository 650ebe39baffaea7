package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets

import kotlin.jvm.JvmStatic

import org.json.JSONException
import org.json.JSONObject

/**
 * Identifies an optical package (.fcps1, .fcmcd, .fcpcecd, .fcsat) on disk. The native
 * identifier reads the package and answers with a document in the same status/system protocol
 * as cartridge identification, plus the console region the disc declares.
 */
object DiscIdentity {
    class Identity(
        @JvmField val identified: Boolean,
        @JvmField val system: String?,
        @JvmField val region: String?,
    )

    @JvmStatic
    @Throws(IOException::class)
    fun of(path: String): Identity {
        val document = try {
            JSONObject(String(NativeROMIdentify.nativeIdentifyDisc(path), StandardCharsets.UTF_8))
        } catch (error: JSONException) {
            throw IOException("光盘识别库返回了无效结果", error)
        }
        // isNull covers both a missing key and JSON null, so neither becomes the text "null".
        val system = if (document.isNull("system")) null else document.optString("system", "").ifEmpty { null }
        val region = if (document.isNull("region")) null else document.optString("region", "").ifEmpty { null }
        return Identity("identified" == document.optString("status", "unknown"), system, region)
    }

    /**
     * Accepts the package only when it is identified as exactly [system].
     */
    @JvmStatic
    @Throws(IOException::class)
    fun require(path: String, system: String) {
        val identity = of(path)
        if (!identity.identified || identity.system != system) {
            throw IOException("光盘包无法识别为 $system" +
                (identity.system?.takeIf { it != system }?.let { "（识别为 $it）" } ?: ""))
        }
    }
}
