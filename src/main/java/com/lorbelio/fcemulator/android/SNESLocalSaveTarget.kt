/*
 * Installs a downloaded Super NES save envelope into local storage and can undo only its own
 * writes. At construction it records the state file, SRAM and RTC as a baseline. `install`
 * re-reads them under the same lock and refuses to write if any differ, then writes either battery
 * data only or a full checkpoint. `rollbackOwnWrites` restores the baseline for whatever `install`
 * touched. Games with RTC keep their SRAM inside the RTC bundle rather than the plain persistence
 * store, and every file access is checked to stay inside `root`.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Arrays

/** Local Super NES save target that snapshots state, SRAM and RTC so its own writes can be rolled back exactly. */
class SNESLocalSaveTarget(
    root: File,
    stateFile: File,
    private val sha: String,
    private val hardware: SNESHardware,
    private val publisher: SNESCheckpointStore.Publisher,
    private val verifier: Verifier,
) : SNESQueuedSaveAdoption.Target {
    fun interface Verifier { fun verify(envelope: SNESSaveEnvelope) }

    private val root = root.absoluteFile
    private val stateFile = stateFile.absoluteFile
    private val store = PortablePersistenceStore(this.root)
    private val key = PortablePersistenceStore.Key("snes", sha, "snes-sram", 0L)
    /**
     * Null when the hardware has no RTC bytes; SRAM then lives under `key` in the plain store.
     */
    private val rtcStore = if (hardware.rtcBytes == 0) null else SNESRTCBatteryStore(this.root, sha, hardware)
    private val originalState: ByteArray?
    private val originalSRAM: ByteArray?
    private val originalRTC: ByteArray?
    private var touchedSRAM = false
    private var touchedState = false

    init {
        // Take the rollback baseline under the local write lock so the reads are consistent with each other.
        synchronized(SNESPendingSaveStore.localWriteLock()) {
            originalState = readState()
            val originalRTCBundle = rtcStore?.read()
            // With RTC, SRAM is taken from the bundle, so a missing bundle leaves both baselines
            // null.
            originalSRAM = if (rtcStore == null) readSRAM() else originalRTCBundle?.persistence
            originalRTC = originalRTCBundle?.rtcPersistence
        }
    }

    override fun verify(envelope: SNESSaveEnvelope) = verifier.verify(envelope)

    override fun install(envelope: SNESSaveEnvelope, encoded: ByteArray) {
        synchronized(SNESPendingSaveStore.localWriteLock()) {
            val currentRTC = rtcStore?.read()
            val currentSRAM = if (rtcStore == null) readSRAM() else currentRTC?.persistence
            val currentRTCBytes = currentRTC?.rtcPersistence
            // Refuse to write if local progress changed since the baseline was taken.
            if (!Arrays.equals(originalState, readState()) ||
                !Arrays.equals(originalSRAM, currentSRAM) ||
                !Arrays.equals(originalRTC, currentRTCBytes)
            ) throw IOException("下载期间本机进度已更新，未覆盖新存档")
            // The flags are set before writing, so a write that fails partway is still rolled
            // back.
            touchedSRAM = envelope.persistence != null || rtcStore != null
            // Battery-only envelopes leave the state file alone; without RTC and with null
            // persistence, nothing is written.
            if (envelope.batteryOnly) {
                if (rtcStore != null) rtcStore.write(envelope.persistence, envelope.rtcPersistence) else {
                    if (envelope.persistence != null) store.write(key, envelope.persistence, hardware.persistenceBytes.toLong())
                }
            } else {
                touchedState = true
                if (rtcStore != null) SNESCheckpointStore.saveRTC(sha, hardware, envelope.state, envelope.persistence, envelope.rtcPersistence, rtcStore, publisher) else SNESCheckpointStore.save(sha, hardware, envelope.state, envelope.persistence, store, publisher)
            }
        }
    }

    override fun rollbackOwnWrites() {
        // Both restorations are attempted even if the first fails; a second failure is attached as
        // suppressed.
        var failure: IOException? = null
        synchronized(SNESPendingSaveStore.localWriteLock()) {
            if (touchedSRAM) try {
                if (rtcStore != null) {
                    // A null RTC byte array means no RTC bundle existed at the rollback baseline.
                    if (originalRTC == null) rtcStore.remove() else rtcStore.write(originalSRAM, originalRTC)
                } else {
                    checkPath(store.file(key))
                    // A null baseline removes the entry; otherwise the original bytes are written
                    // back.
                    if (originalSRAM == null) store.remove(key) else store.write(key, originalSRAM, hardware.persistenceBytes.toLong())
                }
            } catch (exception: IOException) { failure = exception }
            if (touchedState) try {
                checkPath(stateFile)
                if (originalState == null) {
                    // If no state file existed at the baseline, it is deleted; otherwise the old
                    // bytes are republished through `publisher`.
                    if (stateFile.exists() && !stateFile.delete()) throw IOException("无法删除回滚前写入的状态文件")
                } else publisher.publish(originalState)
            } catch (exception: IOException) { failure = failure?.also { it.addSuppressed(exception) } ?: exception }
            // On failure the flags stay set, so a later call retries the rollback.
            failure?.let { throw it }
            touchedSRAM = false
            touchedState = false
        }
    }

    private fun readSRAM(): ByteArray? {
        checkPath(store.file(key))
        // The path is still checked when the hardware has no SRAM, in which case null is returned.
        return if (hardware.persistenceBytes == 0) null else store.read(key, hardware.persistenceBytes.toLong())
    }

    private fun readState(): ByteArray? {
        checkPath(stateFile)
        if (!stateFile.exists()) return null
        stateFile.inputStream().use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (true) {
                val read = stream.read(buffer)
                if (read == -1) return output.toByteArray()
                // 24 MiB upper bound for a local state file.
                if (output.size() > 25165824 - read) throw IOException("本地SNES存档过大")
                output.write(buffer, 0, read)
            }
        }
    }

    private fun checkPath(file: File) {
        val canonicalRoot = root.canonicalPath
        val canonicalFile = file.canonicalPath
        // Appending the separator rejects the root itself and sibling paths such as "root2".
        if (!canonicalFile.startsWith(canonicalRoot + File.separator)) throw IOException("SNES私有存储路径无效")
        if (file.isSymbolicLink()) throw IOException("SNES私有文件不允许符号链接")
        if (file.exists() && !file.isFile) throw IOException("SNES私有文件类型无效")
        var parent = file.parentFile
        // Each existing ancestor up to the root must be a directory.
        while (parent != null && parent.canonicalPath != canonicalRoot) {
            if (parent.exists() && !parent.isDirectory) throw IOException("SNES私有文件类型无效")
            parent = parent.parentFile
        }
    }

    companion object {
        // java.io.File has no symbolic-link query; compare the path with only its parent resolved.
        private fun File.isSymbolicLink(): Boolean {
            // With no parent, the whole absolute path is compared with its canonical form.
            val parentPath = parentFile?.canonicalPath ?: return absoluteFile.canonicalFile != absoluteFile
            // Only the parent is resolved, so a difference means the final name itself is a link.
            return File(File(parentPath), name).let { it.canonicalFile != it.absoluteFile }
        }
    }
}
