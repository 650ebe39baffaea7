/*
 * Keeps per-game save data as files under a private directory, addressed by a Key that validates
 * and normalizes its parts on construction. Writes go to a synced temporary file, which is renamed
 * over the target and read back for comparison. Reads check the size against MAX_BYTES and the
 * caller's expected size. Every write replaces a process-wide generation token for its system and
 * ROM hash.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID

class PortablePersistenceStore(
    privateContainer: File,
) {
    private val directory: File = File(File(privateContainer, "persistence"), "v1")

    constructor(context: Context) : this(context.filesDir)

    /**
     * Invalid input throws IOException, so a bad system, hash, kind or slot never yields a path;
     * "fds" folds into "nes", so both share one directory.
     */
    class Key
    @Throws(IOException::class)
    constructor(systemName: String, sha256: String?, kindName: String, @JvmField val slot: Long) {
        @JvmField
        val system: String = systemName.takeUnless { it == "fds" } ?: "nes"
        @JvmField
        val contentSHA256: String = sha256.orEmpty().lowercase(Locale.ROOT)
            .also { normalized ->
                if (!normalized.matches(Regex("\\A[0-9a-f]{64}\\z"))) {
                    throw IOException("ROM SHA-256 无效")
                }
            }
        @JvmField
        val kind: String = kindName
        init {
            // Slot must fit in an unsigned 32-bit value; it becomes the file name, e.g. slot 3
            // gives 3.bin.
            if (slot !in 0..0xffff_ffffL) throw IOException("持久化 slot 无效")
            if (this.system == "playStation" && slot !in 0L until 2L) {
                throw IOException("PlayStation 记忆卡 slot 无效")
            }
            if (!allows(this.system, kind)) throw IOException("持久化类型与系统不匹配")
        }

        private companion object {
            /**
             * Allowed kinds for each normalized system; unknown systems reject every kind, and
             * Nintendo 64 kinds are decided by N64Hardware.persistenceKindAllowed.
             */
            fun allows(system: String, kind: String): Boolean {
                return when (system) {
                    "nes" -> kind == "nes-battery" || kind == "fds-side"
                    "neoGeo" -> kind == "neogeo-backup-ram" || kind == "neogeo-memory-card"
                    "arcade" -> kind == "cps1-eeprom" ||
                        kind == "xboard-backup-ram" ||
                        kind == "arcade-nvram"
                    "megaDrive" -> kind == "mega-drive-sram" || kind == "mega-drive-eeprom"
                    "pgm" -> kind == "pgm-nvram"
                    "masterSystem", "gameGear", "sg1000" -> kind == "sega8-cartridge-ram"
                    "gameBoy", "gameBoyColor" ->
                        kind == "game-boy-ram" || kind == "game-boy-rtc"
                    "gameBoyAdvance" -> kind == "gba-backup" || kind == "gba-rtc"
                    "playStation" -> kind == "ps1-memory-card"
                    "megaCD" -> kind == "mega-cd-backup-ram"
                    "saturn" ->
                        kind == "saturn-backup-ram" || kind == "saturn-cart-backup"
                    "wonderSwan" -> kind == "wonderswan-sram" || kind == "wonderswan-eeprom"
                    "neoGeoPocket" -> kind == "neogeopocket-flash"
                    "pcEngine", "pcEngineCD" -> kind == "pce-backup-ram"
                    "snes" -> kind == "snes-sram" || kind == "snes-rtc"
                    "atari7800" -> kind == "atari7800-high-score-ram"
                    "nintendo64" -> N64Hardware.persistenceKindAllowed(kind)
                    else -> false
                }
            }
        }
    }

    /**
     * Returns null when no regular file exists; expectedBytes 0 accepts any size from 1 up to
     * MAX_BYTES, otherwise the size must match exactly.
     */
    @Throws(IOException::class)
    fun read(key: Key, expectedBytes: Long): ByteArray? {
        validateExpectedBytes(expectedBytes)
        val file = file(key)
        if (!file.isFile) return null
        // Checked only once the file exists, so a missing file yields null rather than a path
        // error.
        requireRegularPath(file, "持久化文件路径不安全")
        val size = file.length()
        if (size <= 0L || size > MAX_BYTES ||
            expectedBytes > 0L && size != expectedBytes
        ) {
            throw IOException("持久化大小不匹配")
        }
        val result = ByteArray(size.toInt())
        file.inputStream().use { input ->
            var offset = 0
            // A single read may return fewer bytes than asked, so this loops; hitting end of
            // stream first means the file shrank.
            while (offset < result.size) {
                val read = input.read(result, offset, result.size - offset)
                if (read < 0) throw IOException("持久化读取不完整")
                offset += read
            }
            // One more byte means the file grew after length() was taken.
            if (input.read() != -1) throw IOException("持久化读取长度变化")
        }
        return result
    }

    @Throws(IOException::class)
    fun write(key: Key, bytes: ByteArray?, expectedBytes: Long) {
        // The shared lock keeps write, migrateLegacy, remove and mediaGeneration from interleaving
        // with each other.
        synchronized(RommCloudSaveStore.publicationLock) {
            mediaGenerations[generationKey(key.system, key.contentSHA256)] = UUID.randomUUID().toString()
            validateExpectedBytes(expectedBytes)
            if (bytes == null || bytes.isEmpty() || bytes.size > MAX_BYTES ||
                expectedBytes > 0L && bytes.size.toLong() != expectedBytes
            ) {
                throw IOException("持久化大小不匹配")
            }
            val target = file(key)
            if (target.exists() && !target.isFile) {
                throw IOException("持久化路径不是普通文件")
            }
            val parent = target.parentFile ?: throw IOException("无法创建持久化目录")
            if (!(parent.isDirectory || parent.mkdirs())) {
                throw IOException("无法创建持久化目录")
            }
            // Write and sync a temporary file, rename it into place, then read it back to verify.
            val temporary = File(parent, "${target.name}.tmp-${UUID.randomUUID()}")
            try {
                // channel.force(true) pushes data and metadata to the device before the rename
                // publishes the file.
                temporary.outputStream().use { output ->
                    output.channel.use { channel ->
                        output.write(bytes)
                        output.flush()
                        channel.force(true)
                    }
            }
                    // On failure this throws, and finally deletes the leftover temporary.
                    if (!temporary.renameTo(target)) {
                        throw IOException("无法原子发布持久化文件")
                    }
                    // Going through read repeats the path and size checks on the published file
                    // before comparing bytes.
                    if (!read(key, expectedBytes).contentEquals(bytes)) {
                        throw IOException("持久化发布校验失败")
                    }
            } finally {
                if (temporary.isFile) temporary.delete()
            }
        }
    }

    /**
     * An existing canonical file wins: the legacy file is deleted unread and the canonical bytes
     * are returned.
     */
    @Throws(IOException::class)
    fun migrateLegacy(legacy: File, key: Key, expectedBytes: Long): ByteArray? {
        synchronized(RommCloudSaveStore.publicationLock) {
            read(key, expectedBytes)?.let { canonical ->
                if (legacy.isFile) {
                    requireRegularPath(legacy, "旧持久化路径不安全")
                    if (!legacy.delete()) {
                        throw IOException("旧持久化迁移后无法清理")
                    }
                }
                return canonical
            }
            if (!legacy.isFile) return null
            requireRegularPath(legacy, "旧持久化路径不安全")
            // The legacy bytes go through write, which checks their size; the legacy file is
            // deleted only after that succeeds.
            val migrated = AppStorage.readIfPresent(legacy)
            write(key, migrated, expectedBytes)
            if (!legacy.delete()) {
                throw IOException("旧持久化迁移后无法清理")
            }
            return migrated
        }
    }

    @Throws(IOException::class)
    fun remove(key: Key) {
        synchronized(RommCloudSaveStore.publicationLock) {
            val target = file(key)
            if (target.isFile && !target.delete()) {
                throw IOException("无法删除持久化文件")
            }
        }
    }

    @Throws(IOException::class)
    fun quarantine(key: Key): File? = AppStorage.quarantine(file(key))

    /**
     * Layout is directory/system/sha256/kind/slot.bin, e.g. nes/<hash>/nes-battery/0.bin.
     */
    fun file(key: Key): File = File(
        File(File(File(directory, key.system), key.contentSHA256), key.kind),
        "${key.slot}.bin",
    )

    /**
     * Repeats Key's fds-to-nes folding and lowercasing so raw names reach the token write stored;
     * the canonical directory keeps different stores apart.
     */
    private fun generationKey(system: String, sha: String): String {
        val normalizedSystem = system.takeUnless { it == "fds" } ?: "nes"
        return "${directory.canonicalPath}:$normalizedSystem:${sha.lowercase(Locale.ROOT)}"
    }

    internal fun mediaGeneration(system: String, sha: String): String = synchronized(
        RommCloudSaveStore.publicationLock,
    ) {
        // Yields "unwritten" until this process writes for that system and hash; tokens live only
        // in memory.
        mediaGenerations[generationKey(system, sha)] ?: "unwritten"
    }

    companion object {
        // Generation token per store directory, system and ROM hash; replaced on every write.
        private val mediaGenerations = mutableMapOf<String, String>()
        /**
         * A 128 MiB cap, checked on read and write, keeps sizes within Int range for ByteArray.
         */
        const val MAX_BYTES = 128L * 1024L * 1024L

        private fun validateExpectedBytes(expectedBytes: Long) {
            if (expectedBytes !in 0..MAX_BYTES) throw IOException("持久化声明大小无效")
        }

        /**
         * Throws if the canonical path has another parent or name, as when the last component is a
         * symbolic link elsewhere.
         */
        private fun requireRegularPath(file: File, message: String) {
            val parent = file.parentFile
            val canonical = file.canonicalFile
            if (parent == null || canonical.parentFile != parent.canonicalFile ||
                canonical.name != file.name
            ) {
                throw IOException(message)
            }
        }

        /**
         * Kind 17 and unknown values return 0, which lets read and write accept any size up to
         * MAX_BYTES.
         */
        @JvmStatic
        fun arcadeExpectedBytes(nativeKind: Int): Long = when (nativeKind) {
            3 -> 64L * 1024L
            4 -> 2L * 1024L
            5 -> 128L
            14 -> 32L * 1024L
            else -> 0L
        }

        /**
         * Unknown codes throw; Key still checks that the mapped kind belongs to system, and the
         * slot is always 0.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun arcadeKey(system: String, contentSHA256: String?, nativeKind: Int): Key {
            val kind = when (nativeKind) {
                3 -> "neogeo-backup-ram"
                4 -> "neogeo-memory-card"
                5 -> "cps1-eeprom"
                14 -> "xboard-backup-ram"
                17 -> "arcade-nvram"
                else -> throw IOException("未知持久化类型")
            }
            return Key(system, contentSHA256, kind, 0L)
        }
    }
}
