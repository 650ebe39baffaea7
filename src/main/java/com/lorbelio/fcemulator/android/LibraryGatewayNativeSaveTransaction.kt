/*
 * Snapshots a save family directory and checkpoint files, then refuses to proceed if any of them
 * changed. capture validates system and sha and builds Captured, which records identity, hash and
 * size per file at construction. withUnchanged and publish re-snapshot and compare under the same
 * nested locks; publish then installs and commits, rolling back the installation if either throws.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

object LibraryGatewayNativeSaveTransaction {
    class Captured internal constructor(
        private val family: File,
        private val checkpoints: List<File>,
        private val identity: (File) -> String?,
    ) {
        private val before = capture()

        private fun capture(): Map<String, Evidence> {
            val files = buildSet {
                if (RommCloudSaveStore.exists(family)) {
                    // Canonical differing from absolute means the path resolves through a link.
                    if (!family.isDirectory || family.canonicalFile != family.absoluteFile)
                        throw IOException("存档目录路径无效")
                    family.walkTopDown().forEachIndexed { index, file ->
                        if (index >= 256) throw IOException("存档目录超过预算")
                        // Any entry whose real path leaves the family tree, such as a symlink,
                        // fails here.
                        if (file.canonicalFile != File(family.canonicalFile, file.relativeTo(family).path))
                            throw IOException("存档目录包含链接")
                        if (file.isFile) add(file)
                    }
                }
                addAll(checkpoints)
            }
            if (files.size > 16 * 4 + 4) throw IOException("存档整组超过预算")
            var total = 0L
            return files.associate { file ->
                file.absolutePath to if (!RommCloudSaveStore.exists(file)) {
                    // Missing files get empty evidence, so a file appearing later counts as a
                    // change.
                    Evidence(null, null, 0L)
                } else {
                    if (!PrivateMediaFile.regular(file)) throw IOException("存档文件类型无效")
                    val identityBefore = identity(file)
                    val size = file.length()
                    // Checked against the remaining budget, so the sum cannot overflow; with 60
                    // MiB counted, a 5 MiB file exceeds the 4 MiB left.
                    if (size < 0L || size > 64L * 1_048_576L - total) {
                        throw IOException("存档整组超过64MiB")
                    }
                    total += size
                    val hash = LibraryGatewayRegistry.hash(file) {}
                    // Identity is checked again after hashing to catch a write during the read.
                    if (identity(file) != identityBefore) throw IOException("存档在读取时变化")
                    Evidence(identityBefore, hash, size)
                }
            }
        }

        fun requireUnchanged() {
            // Evidence is a data class, so map equality compares every file's identity, hash and
            // size.
            if (capture() != before) {
                throw IOException("读取服务器期间本机进度已更新，未覆盖")
            }
        }

        fun <T> withUnchanged(block: () -> T): T = locked {
            requireUnchanged()
            block()
        }

        fun <T> publish(
            installation: SNESPendingSaveStore.Installation,
            beforeInstall: () -> Unit = {},
            commit: () -> T,
        ): T = locked {
            requireUnchanged()
            beforeInstall()
            try {
                installation.install()
                commit()
            } catch (error: Exception) {
                // A rollback failure is attached to the original error, which is rethrown.
                try {
                    installation.rollback()
                } catch (rollback: Exception) {
                    error.addSuppressed(rollback)
                }
                throw error
            }
        }
    }

    fun capture(
        privateRoot: File,
        system: String,
        sha: String,
        checkpoints: List<File>,
        identity: (File) -> String? = { NativeArchiveTransport.identity(it.path) },
    ): Captured = locked {
        if (!Regex("[A-Za-z0-9]{1,32}").matches(system) || !RemoteContentVerify.validSHA256(sha)) {
            throw IOException("存档内容身份无效")
        }
        // fds shares the nes directory.
        val family = File(
            privateRoot.canonicalFile,
            "persistence/v1/${if (system == "fds") "nes" else system}/$sha",
        )
        Captured(family, checkpoints.distinctBy { it.absolutePath }, identity)
    }

    /**
     * Every entry point nests the two locks in this same order.
     */
    private fun <T> locked(block: () -> T): T = synchronized(SNESPendingSaveStore.localWriteLock()) {
        synchronized(RommCloudSaveStore.publicationLock) {
            block()
        }
    }

    private data class Evidence(
        val identity: String?,
        val sha: String?,
        val bytes: Long,
    )
}
