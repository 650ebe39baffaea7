/*
 * Installs the root-level BIOS and firmware dependencies that a remote library index declares, and
 * keeps a cached snapshot of those declarations for each source. sync keeps only the "bios" and
 * "firmware" entries, validates them against the source root, and checks for cancellation and the
 * current connection. It then hands each group to RemoteBiosSync and finally calls record, which
 * writes the snapshot atomically inside a publish block. needsRepair reads that snapshot back and
 * reports true when it is missing, unreadable or stale, or when any installed file fails
 * validation.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object PortableDependencySync {
    /**
     * Source ids become snapshot file names, so only letters, digits and hyphens, up to 64
     * characters, are accepted; dots and path separators cannot enter the cache path.
     */
    private val SOURCE_ID = Regex("[A-Za-z0-9-]{1,64}")

    fun sync(
        context: Context,
        source: ServerConfig,
        index: JSONObject,
        beforePublish: () -> Unit = {},
        fetch: ((String, Int) -> ByteArray)? = null,
        indexETag: String? = null,
        indexLastModified: String? = null
    ) {
        val declarations = declarations(index)
        val root = root(source)
        validate(declarations, root)
        // SMB sources must pass a fetch reader; other sources may leave fetch null.
        if (SmbLibraryClient.supports(source) && fetch == null) throw IOException("SMB 根依赖需要当前共享连接提供读取器")
        RemoteCatalogCancellation.checkpoint()
        ServerConfig.requireCurrentConnection(context, source)
        RemoteBiosSync.syncRemoteBios(context, source, root, declarations.optJSONObject("bios"), true, beforePublish, fetch)
        RemoteBiosSync.syncRemoteSnesFirmware(context, source, root, declarations.optJSONObject("firmware"), true, beforePublish, fetch)
        RemoteBiosSync.syncRemoteNeoGeoPocketNvram(context, source, root, declarations.optJSONObject("firmware"), true, beforePublish, fetch)
        // The snapshot is written only after all three install calls return without throwing.
        record(context, source, declarations, beforePublish, indexETag, indexLastModified)
    }

    fun record(
        context: Context, source: ServerConfig, index: JSONObject, beforePublish: () -> Unit = {},
        indexETag: String? = null, indexLastModified: String? = null
    ) {
        val declarations = declarations(index)
        validate(declarations, root(source))
        if (indexETag != null || indexLastModified != null) {
            // A missing ETag or Last-Modified is stored as "", the same default needsRepair uses
            // when it compares, so a null value compares equal.
            declarations.put("indexVersion", JSONObject().put("etag", indexETag ?: "").put("lastModified", indexLastModified ?: ""))
        }
        val target = snapshotFile(context, source)
        val bytes = declarations.toString().toByteArray(Charsets.UTF_8)
        // beforePublish and a last checkpoint run inside the connection guard, just before the
        // write, so a cancellation after validation can still stop it.
        RemoteCatalogCancellation.publish {
            ServerConfig.withCurrentConnection(context, source) {
                beforePublish()
                RemoteCatalogCancellation.checkpoint()
                AppStorage.writeAtomically(target, bytes)
            }
        }
    }

    fun needsRepair(
        context: Context,
        source: ServerConfig,
        indexETag: String? = null,
        indexLastModified: String? = null
    ): Boolean {
        RemoteCatalogCancellation.checkpoint()
        return try {
            val snapshot = snapshotFile(context, source)
            if (!PrivateMediaFile.regular(snapshot)) return true
            val declarations = PortableConnectionIndex.parseStrictJSON(RemoteStore.readFile(snapshot, 8 * 1024 * 1024))
            // Any top-level key other than the three that record can write makes the snapshot
            // count as needing repair.
            if (declarations.keys().asSequence().any { it !in setOf("bios", "firmware", "indexVersion") }) return true
            if (indexETag != null || indexLastModified != null) {
                // The version is compared only when the caller passes one; for example, a stored
                // etag "a" against an index etag "b" returns true.
                val version = declarations.optJSONObject("indexVersion") ?: return true
                if (version.optString("etag", "") != (indexETag ?: "") ||
                    version.optString("lastModified", "") != (indexLastModified ?: "")) return true
            }
            validate(declarations, root(source))
            RommRootDependencies.parse(declarations).any { spec ->
                RemoteCatalogCancellation.checkpoint()
                !validInstalled(context, spec.role, spec.declaration.getString("sha256"))
            }
        } catch (_: Exception) {
            RemoteCatalogCancellation.checkpoint()
            true
        }
    }

    internal fun validInstalled(context: Context, role: String, sha: String): Boolean {
        // The check runs while holding PrivateDependencyTransaction.lock. The sha is lowercased,
        // so "ABC" and "abc" resolve to the same target file.
        synchronized(PrivateDependencyTransaction.lock) {
        return try {
            val file = File(context.filesDir, RommRootDependencies.target(role, sha.lowercase(Locale.ROOT)))
            PrivateMediaFile.regular(file) && run { RommRootDependencies.validate(role, file, sha.lowercase(Locale.ROOT)); true }
        } catch (_: Exception) { false }
        }
    }

    private fun declarations(index: JSONObject) =
        JSONObject().also { snapshot ->
            listOf("bios", "firmware").forEach { role -> if (index.has(role)) snapshot.put(role, index.get(role)) }
        }.let { snapshot ->
            val bytes = snapshot.toString().toByteArray(Charsets.UTF_8)
            // This 8 MiB limit matches the read limit that needsRepair applies to the stored
            // snapshot.
            if (bytes.size > 8 * 1024 * 1024) throw IOException("根依赖声明超过大小预算")
            PortableConnectionIndex.parseStrictJSON(bytes)
        }

    private fun validate(snapshot: JSONObject, root: URL) {
        RommRootDependencies.parse(snapshot)
        // The declarations are checked against the root's string form; for SMB sources this is the
        // fixed placeholder root.
        PortableConnectionIndex.validateKnownDeclarations(snapshot, root.toExternalForm())
    }

    // SMB sources have no HTTP address, so a fixed placeholder root is used for validation.
    private fun root(source: ServerConfig) =
        if (SmbLibraryClient.supports(source)) URL("https://smb-index.invalid/")
        else URL(source.address)

    private fun snapshotFile(context: Context, source: ServerConfig): File {
        if (!SOURCE_ID.matches(source.id)) throw IOException("根依赖来源标识无效")
        // For example, source id "home-1" maps to
        // cacheDir/remote-library/dependencies/home-1.json.
        return File(File(context.cacheDir, "remote-library/dependencies"), "${source.id}.json")
    }
}
