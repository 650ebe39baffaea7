/*
 * Keeps one SRAM+RTC battery envelope per content sha and hardware fingerprint in
 * root/snes-battery-v1/<sha>-<fingerprint>.fcsnesbattery. The constructor validates the identity,
 * and read, write and remove each run under SNESPendingSaveStore.localWriteLock after checkPath.
 * write encodes, decodes to check, writes a synced temporary file, renames it into place, then
 * reads it back and compares.
 */
package com.lorbelio.fcemulator.android

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID

/**
 * Authenticated local SRAM+RTC battery store. Every write is decoded before atomic publication.
 */
class SNESRTCBatteryStore @Throws(IOException::class) constructor(
    privateContainer: File,
    private val sha: String,
    private val hardware: SNESHardware
) {
    /**
     * The container is canonicalized so the checkPath walk ends at a link-free root.
     */
    private val root = File(privateContainer.canonicalPath)
    private val destination = File(
        File(root, "snes-battery-v1"),
        "$sha-${hardware.fingerprint}.fcsnesbattery"
    )

    init {
        // Both hashes must be 64 lowercase hex digits, so uppercase hex is refused; the RTC block
        // must be exactly 16 bytes.
        if (!SHA256_HEX.matches(sha) || hardware.rtcBytes != 16 || !SHA256_HEX.matches(hardware.fingerprint)) {
            throw IOException("RTC 电池身份无效")
        }
    }

    fun file(): File = destination

    /**
     * Fails unless this store belongs to the given content sha and hardware: same fingerprint,
     * same persistence size and an RTC size of 16.
     */
    @Throws(IOException::class)
    fun requireIdentity(contentSHA: String, expected: SNESHardware?) {
        if (expected == null || sha != contentSHA ||
            hardware.fingerprint != expected.fingerprint ||
            hardware.persistenceBytes != expected.persistenceBytes ||
            expected.rtcBytes != 16
        ) {
            throw IOException("RTC 电池 store 与存档身份不一致")
        }
    }

    @Throws(IOException::class)
    private fun checkPath() {
        // Walks from the destination up through its parents to root, checking every existing
        // entry.
        var current: File? = destination
        while (current != null) {
            if (current.isSymbolicLink()) throw IOException("RTC 电池路径不允许符号链接")
            // When they exist, the destination must be a regular file and every ancestor a
            // directory.
            if (current.exists() && if (current == destination) !current.isFile else !current.isDirectory) {
                throw IOException("RTC 电池路径类型无效")
            }
            if (current == root) break
            current = current.parentFile
        }
    }

    @Throws(IOException::class)
    fun read(): SNESSaveEnvelope? = synchronized(SNESPendingSaveStore.localWriteLock()) {
        checkPath()
        if (!destination.exists()) return@synchronized null
        // Valid files are between 64 and 133,120 bytes.
        if (destination.length() < 64L || destination.length() > MAX_BYTES) {
            throw IOException("RTC 电池文件大小无效")
        }
        val encoded = destination.inputStream().use { source ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(4_096)
            while (true) {
                val read = source.read(buffer)
                if (read == -1) break
                // Written as a subtraction to avoid overflow; it also catches a file that grows
                // while being read. Example: with 130,000 bytes buffered and 4,096 read, the limit
                // is 129,024, so reading stops.
                if (output.size() > MAX_BYTES - read) throw IOException("RTC 电池文件过大")
                output.write(buffer, 0, read)
            }
            output.toByteArray()
        }
        // Decoding checks the file against this store's sha and hardware; a full save-state
        // envelope is rejected.
        SNESSaveEnvelope.decodeSyncedProgress(encoded, sha, hardware).also { envelope ->
            if (!envelope.batteryOnly) throw IOException("即时存档不是 RTC 电池文件")
        }
    }

    @Throws(IOException::class)
    fun write(sram: ByteArray?, rtc: ByteArray?) {
        val encoded = SNESSaveEnvelope.encodeBattery(sha, hardware, sram, rtc)
        // Encoding and decoding happen outside the lock; verified is the expected content for the
        // check after publication.
        val verified = SNESSaveEnvelope.decodeSyncedProgress(encoded, sha, hardware)
        synchronized(SNESPendingSaveStore.localWriteLock()) {
            checkPath()
            val parent = destination.parentFile
            if (parent == null || !parent.isDirectory && !parent.mkdirs()) {
                throw IOException("无法创建 RTC 电池目录")
            }
            // Repeated after the directory may have been created, so new path entries are checked
            // too.
            checkPath()
            // A random name in the same directory keeps concurrent writers apart and keeps the
            // rename within one directory.
            val temporary = File(parent, "${destination.name}.tmp-${UUID.randomUUID()}")
            try {
                FileOutputStream(temporary).use { output ->
                    output.write(encoded)
                    output.flush()
                    // Forces the bytes to storage before the rename publishes them.
                    output.fd.sync()
                }
                if (destination.exists() && !destination.isFile) throw IOException("RTC 电池路径不是普通文件")
                if (!temporary.renameTo(destination)) throw IOException("RTC 电池发布失败")
                // JVM monitors are reentrant, so read can take the same lock again. Persistence
                // and RTC must both match what was encoded.
                val published = read()
                if (published == null ||
                    !verified.persistence.contentEquals(published.persistence) ||
                    !verified.rtcPersistence.contentEquals(published.rtcPersistence)
                ) {
                    throw IOException("RTC 电池发布校验失败")
                }
            } finally {
                // After a successful rename the temporary file no longer exists, so only a failed
                // write leaves one to delete.
                if (temporary.exists()) temporary.delete()
            }
        }
    }

    @Throws(IOException::class)
    fun remove() {
        synchronized(SNESPendingSaveStore.localWriteLock()) {
            checkPath()
            // A missing file counts as already removed.
            if (destination.exists() && !destination.delete()) {
                throw IOException("无法删除 RTC 电池文件")
            }
        }
    }

    companion object {
        private const val MAX_BYTES = 133_120
        private val SHA256_HEX = Regex("[0-9a-f]{64}")

        // A path whose canonical form differs from its lexical form, or a dangling entry, is a link.
        private fun File.isSymbolicLink(): Boolean {
            // Canonicalizes only the parent, so the comparison checks whether this last name
            // component is itself a link.
            val parent = parentFile?.let { File(it.canonicalPath) }
            val lexical = parent?.let { File(it, name) } ?: this
            if (lexical.canonicalFile != lexical.absoluteFile) return true
            // exists() follows links, so a name that the parent lists but that reports as missing
            // is counted as a link.
            if (parentFile == null || exists()) return false
            return parentFile.list()?.any { it == name } == true
        }
    }
}
