/*
 * A Context wrapper that copies the local firmware directories into a fresh staging root and
 * records a verification value for each copied file. It redirects the files directory, cache
 * directory, application context and shared preferences into that root, so an import can run
 * against the copy. Construction holds the dependency transaction lock while it recovers pending
 * transactions and copies. `close` deletes the root and every preference file opened through this
 * wrapper.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import java.io.File
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.UUID

/**
 * Context that redirects files, cache and preferences into a temporary staging
 * area seeded with a snapshot of the local firmware; [close] removes them.
 */
class RommImportStaging @Throws(IOException::class, NoSuchAlgorithmException::class) constructor(
    private val original: Context,
    directory: File,
) : ContextWrapper(original), AutoCloseable {
    /**
     * The random token keeps both the staging directory and the preference names separate for each
     * instance.
     */
    private val token = UUID.randomUUID().toString()
    private val root = File(directory, "preparation-$token")
    private val stagedFiles = File(root, "files").apply { mkdirs() }
    private val stagedCache = File(root, "cache").apply { mkdirs() }
    private val preferences = hashSetOf<String>()
    /**
     * Keys are the directory name plus the relative path with forward slashes. Values are the
     * results of `RommDownloader.verify` on the copy, kept in copy order.
     */
    val dependencySnapshot = linkedMapOf<String, String>()

    init {
        synchronized(PrivateDependencyTransaction.lock) {
            // Pending transactions are recovered before anything is copied, inside the same lock
            // as the copy.
            PrivateDependencyTransaction.recover(
                File(original.filesDir, "configuration/romm-dependency-transactions"),
                RommRootDependencies.allowedRoots(original))
            RommRootDependencies.directories.forEach { directoryName ->
                val source = File(original.filesDir, directoryName)
                if (!source.isDirectory) return@forEach
                source.walkTopDown()
                    .filter(File::isFile)
                    .forEach { file ->
                        val canonical = file.canonicalPath
                        // A file whose canonical path leaves its source directory, for example
                        // through a symlink, aborts construction, as does one over 16_777_216
                        // bytes.
                        if (!canonical.startsWith(source.canonicalPath + File.separator) ||
                            file.length() > 16_777_216L) {
                            throw IOException("本机固件文件越界或超过准备预算")
                        }
                        val target = File(File(stagedFiles, directoryName), file.relativeTo(source).path)
                        // Each file's length is charged to the shared preparation budget before
                        // the copy is made.
                        RommPreparationBudget.reserve(file.length())
                        target.parentFile?.mkdirs()
                        // Copying throws if the target already exists instead of overwriting it.
                        file.copyTo(target, overwrite = false)
                        dependencySnapshot["$directoryName/${file.relativeTo(source).invariantSeparatorsPath}"] =
                            RommDownloader.verify(target)
                    }
            }
            // Mirror the explicit Neo Geo BIOS preference into the staged context.
            NeoGeoBiosStore.copyExplicitPreference(original, this)
        }
    }

    override fun getFilesDir(): File = stagedFiles
    override fun getCacheDir(): File = stagedCache
    /**
     * Returning this wrapper keeps code that reaches for the application context inside the staged
     * directories.
     */
    override fun getApplicationContext(): Context = this

    override fun getSharedPreferences(name: String, mode: Int): SharedPreferences =
        "fc-romm-staging.$token.$name".also(preferences::add).let {
            original.getSharedPreferences(it, mode)
        }

    override fun close() {
        root.deleteRecursively()
        // Only preference files opened through this wrapper are deleted; the original context's
        // own preferences remain.
        preferences.forEach { original.deleteSharedPreferences(it) }
    }
}
