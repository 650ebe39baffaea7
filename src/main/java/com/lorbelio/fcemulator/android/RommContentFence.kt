/*
 * Checks that a RomM entry and its dependencies still match the identity or revision recorded when
 * they were prepared, fetching each entry and file again through the supplied callbacks. validate
 * checks the root entry first and then each dependency in order. checkpoint runs before each fetch
 * and once more at the end. Any mismatch throws IOException.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import org.json.JSONArray

object RommContentFence {
    private fun validateCurrent(
        checkpoint: () -> Unit,
        fetchEntry: (String) -> RommEntry,
        fetchFile: (String) -> RommFile?,
        id: String,
        identity: String,
        revision: String,
        sourceFiles: JSONArray?
    ) {
        checkpoint()
        val current = fetchEntry(id)
        if (current.id != id ||
            current.missing ||
            !current.filesProvided ||
            current.files.isEmpty() ||
            (if (identity.isNotEmpty()) RommContentIdentity.of(current) != identity
            else current.contentRevision != revision)
        ) throw IOException("RomM源件或依赖在准备/核心验证期间发生变化，请重新准备")
        // When sourceFiles is null or empty, every current file is fetched again; otherwise only
        // the listed fileIDs are, and they must be unique and all present in the fetched entry.
        val exactFiles = sourceFiles?.takeIf { it.length() > 0 }?.let { source ->
            (0 until source.length()).map { index ->
                RommIdentity.id(source.getJSONObject(index).get("fileID"))
            }
        }
        if (exactFiles != null && (exactFiles.distinct().size != exactFiles.size ||
                exactFiles.any { id -> current.files.none { it.id == id } })
        ) throw IOException("最终文件清单缺少实际下载fileID")
        for (file in current.files.filter { exactFiles == null || it.id in exactFiles }) {
            checkpoint()
            // Any difference between the fetched RommFile and the one in the entry, under RommFile
            // equality, counts as a change.
            if (fetchFile(file.id) != file) {
                throw IOException("RomM具体fileID在最终发布前变化")
            }
        }
    }

    fun validate(
        original: RommEntry,
        dependencies: JSONArray,
        details: (String) -> RommEntry,
        file: (String) -> RommFile?,
        sourceFiles: JSONArray? = null,
        checkpoint: () -> Unit
    ) {
        validateCurrent(checkpoint, details, file, original.id, RommContentIdentity.of(original), original.contentRevision, sourceFiles)
        for (index in 0 until dependencies.length()) {
            val dependency = dependencies.getJSONObject(index)
            validateCurrent(
                checkpoint,
                details,
                file,
                dependency.getString("romID"),
                dependency.optString("contentIdentity"),
                dependency.optString("contentRevision"),
                dependency.optJSONArray("sourceFiles")
            )
        }
        checkpoint()
    }
}
