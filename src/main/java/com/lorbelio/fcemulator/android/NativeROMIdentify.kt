/*
 * Routes ROM identification to native code and wraps the results as ROMIdentification values.
 * identify and identifyOutput both call nativeIdentify, then read entry 0 as the UTF-8 document
 * and entry 1 as optional evidence. A missing document raises IOException. classifyName wraps a
 * name-only classification with no evidence. identifyCartridge meets the Identifier interface by
 * forwarding to identifyOutput without a hash table.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.nio.charset.StandardCharsets

import kotlin.jvm.JvmStatic

/**
 * ROM identification bridge.
 *
 * Parsing, hashing and database lookup stay in native code; each call
 * returns the summary document together with its evidence bytes.
 */
internal object NativeROMIdentify : ROMIdentification.Identifier {
    init {
        System.loadLibrary("fcnes_jni")
    }

    @JvmStatic
    external fun nativeVersion(): String

    @JvmStatic
    private external fun nativeClassifyName(fileName: String?): ByteArray

    @JvmStatic
    private external fun nativeIdentify(
        content: ByteArray,
        fileName: String?,
        container: String?,
        requestedSystem: String?,
        hashTableJson: String?,
        optionsJSON: String?
    ): Array<Any?>

    @JvmStatic
    external fun nativeIdentifyDisc(path: String): ByteArray

    @JvmStatic
    fun classifyName(fileName: String?): ROMIdentification =
        ROMIdentification(String(nativeClassifyName(fileName), StandardCharsets.UTF_8), null)

    @JvmStatic
    @JvmOverloads
    fun identify(
        content: ByteArray,
        fileName: String?,
        requestedSystem: String? = null,
        optionsJSON: String? = null
    ): ROMIdentification {
        val result = nativeIdentify(
            content,
            fileName,
            /* container = */ null,
            requestedSystem,
            /* hashTableJson = */ null,
            optionsJSON
        )
        // With as?, a missing or non-ByteArray first entry becomes null and raises IOException
        // rather than ClassCastException. Entry 1 uses a plain cast to a nullable type, so null is
        // accepted but any other type throws.
        val document = result[0] as? ByteArray
            ?: throw IOException("ROM identification returned no document")
        return ROMIdentification(
            String(document, StandardCharsets.UTF_8),
            result[1] as ByteArray?
        )
    }

    @JvmStatic
    fun identifyOutput(
        content: ByteArray,
        fileName: String?,
        container: String?,
        requestedSystem: String?,
        hashTableJson: String?
    ): ROMIdentification.Output {
        // identifyOutput is the reverse of identify: it passes container and hashTableJson through
        // but fixes optionsJSON to null.
        val result = nativeIdentify(
            content,
            fileName,
            container,
            requestedSystem,
            hashTableJson,
            /* optionsJSON = */ null
        )
        val document = result[0] as? ByteArray
            ?: throw IOException("ROM identification returned no document")
        return ROMIdentification.Output(
            String(document, StandardCharsets.UTF_8),
            result[1] as ByteArray?
        )
    }

    /**
     * The hash table is null here, so cartridge identification runs without a caller-supplied
     * table.
     */
    override fun identifyCartridge(
        bytes: ByteArray,
        fileName: String,
        container: String?,
        requestedSystem: String?
    ): ROMIdentification.Output = identifyOutput(bytes, fileName, container, requestedSystem, null)
}
