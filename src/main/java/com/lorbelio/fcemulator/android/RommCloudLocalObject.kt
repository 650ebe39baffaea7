/*
 * Describes one local save or state file for cloud sync. read() loads and validates it, and
 * networkData() applies the upload encoding to that result. accepts() matches remote assets, and
 * fileName() builds remote names from content hashes.
 */
package com.lorbelio.fcemulator.android

import java.io.File

internal class RommCloudLocalObject(
    val id: String,
    val title: String,
    val kind: String,
    val slot: String,
    val emulator: String,
    val file: File,
    val acceptsSize: (Long) -> Boolean,
    val validate: (ByteArray) -> Unit
) {
    /**
     * Both transforms default to returning the bytes unchanged.
     */
    var encodeUpload: (ByteArray) -> ByteArray = { it }
    var decodeDownload: (ByteArray) -> ByteArray = { it }
    fun read(): ByteArray? = RommCloudSaveStore.read(file)?.also(validate)
    fun networkData(): ByteArray? = read()?.let(encodeUpload)
    /**
     * For "saves", an asset matches on slot and an accepted size. Any other kind matches only
     * names shaped fc-<sha>-…fcstate.
     */
    fun accepts(asset: RommCloudSaveAsset, sha: String): Boolean =
        asset.emulator == emulator && (if (kind == "saves") asset.slot == slot && acceptsSize(asset.bytes) else asset.fileName.startsWith("fc-${sha}-") && asset.fileName.endsWith(".fcstate"))
    fun fileName(bytes: ByteArray, sha: String): String = if (kind == "states") "fc-$sha-${RommCloudSaveClient.sha(bytes)}.fcstate" else "fc-${RommIdentity.digest(id).take(16)}-${RommCloudSaveClient.sha(bytes)}.sav"
}
