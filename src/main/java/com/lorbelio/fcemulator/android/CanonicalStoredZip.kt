/*
 * Builds an uncompressed ZIP archive from existing files with deterministic bytes. Members are
 * sorted by UTF-8 bytes, every header carries the same fixed version, flag and time fields, and
 * file data is copied unchanged. write streams each local header and body to an exclusively
 * created output while it collects central directory records in memory, then appends the directory
 * and the end record and syncs. OwnedOutput ties the open descriptor to the path's device:inode
 * identity, so cleanup deletes only the file this call created.
 */
package com.lorbelio.fcemulator.android

import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.zip.CRC32
import kotlin.text.Charsets

object CanonicalStoredZip {
    /**
     * crc is the expected CRC-32 of file. It is written into the headers before the data is
     * copied, then checked against the copied bytes.
     */
    data class Member(val name: String, val file: File, val crc: Long)

    /**
     * maximum caps both the summed source lengths and the finished archive. checkpoint runs before
     * each member, before each read and before the final check, so an exception thrown from it
     * aborts the write and removes the partial output.
     */
    fun write(
        members: List<Member>,
        output: File,
        maximum: Long = 512L * 1024 * 1024,
        checkpoint: () -> Unit = {}
    ) {
        if (members.isEmpty() || members.size > 4096 || output.exists() || members.sumOf { it.file.length() } > maximum) {
            throw IOException("规范街机ZIP超过预算或输出已存在")
        }
        // Reserves an upper estimate: 22 bytes of end record plus, per member, the 30-byte local
        // and 46-byte central fixed headers, the data and the name twice. A 5-byte name with 100
        // bytes of data adds 76+100+10=186.
        RommPreparationBudget.reserve(22 + members.sumOf { member ->
            76 + member.file.length() + member.name.toByteArray(Charsets.UTF_8).size * 2L
        })
        val sorted = members.sortedWith { left, right -> compareUtf8(left.name, right.name) }
        val seenKeys = HashSet<String>()
        var offset = 0L
        val central = ByteArrayOutputStream()
        output.parentFile?.mkdirs()
        val owned = try { OwnedOutput.open(output) } catch (error: Exception) {
            throw IOException("无法独占创建规范ZIP", error)
        }
        // Any failure removes the partially written archive, as long as it is still the file we created.
        try {
            owned.use { destination ->
                val stream: OutputStream = destination.stream
                sorted.forEach { member ->
                    checkpoint(); RommFilePlan.safeName(member.name)
                    val nameBytes = member.name.toByteArray(Charsets.UTF_8)
                    val size = member.file.length()
                    val stamp = member.file.lastModified()
                    // Rejects names that map to the same RommFilePlan key, names too long for the
                    // 2-byte length field, and sources that are not regular files.
                    if (!seenKeys.add(RommFilePlan.key(member.name)) || nameBytes.size > 65535 ||
                        !member.file.isFile || size < 0 || size > maximum
                    ) throw IOException("规范ZIP成员名称或大小无效")
                    val header = ByteArrayOutputStream().apply {
                        // These fields are shared by the local and central headers: version 20,
                        // flag 0x800 for UTF-8 names, method 0 (stored), fixed time and date, the
                        // CRC, and the same compressed and uncompressed size.
                        le(20L,2); le(0x800L,2); le(0L,2); le(0L,2); le(33L,2)
                        le(member.crc,4); le(size,4); le(size,4); le(nameBytes.size.toLong(),2)
                    }.toByteArray()
                    val local = ByteArrayOutputStream().apply {
                        le(0x04034b50L,4); write(header); le(0L,2); write(nameBytes)
                    }.toByteArray()
                    stream.write(local)
                    val crc = CRC32()
                    var copied = 0L
                    member.file.inputStream().use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            checkpoint()
                            val count = input.read(buffer)
                            if (count < 0) break
                            // Stops as soon as the source yields more bytes than the length
                            // already written into the header.
                            copied += count; if (copied > size) throw IOException("ZIP源成员长度变化")
                            crc.update(buffer, 0, count); stream.write(buffer, 0, count)
                        }
                    }
                    // The header already holds member.crc and size. Any mismatch, or a changed
                    // modification time, would make that header wrong, so the archive is
                    // abandoned.
                    if (copied != size || crc.value != member.crc || member.file.lastModified() != stamp) {
                        throw IOException("ZIP源成员CRC/身份变化")
                    }
                    central.le(0x02014b50L,4); central.le(20L,2); central.write(header)
                    // Writes zero extra, comment, disk-start and internal-attribute fields, zero
                    // external attributes, and then this member's local header offset, taken
                    // before offset advances.
                    repeat(4) { central.le(0L,2) }; central.le(0L,4); central.le(offset,4)
                    central.write(nameBytes)
                    offset += local.size + size
                    if (central.size() + offset + 22 > maximum) throw IOException("规范ZIP总量超过预算")
                }
                stream.write(central.toByteArray())
                val end = ByteArrayOutputStream()
                // The directory offset equals the byte total of all local entries. The entry count
                // appears twice because both disk fields are zero.
                end.le(0x06054b50L,4); end.le(0L,2); end.le(0L,2)
                end.le(sorted.size.toLong(),2); end.le(sorted.size.toLong(),2)
                end.le(central.size().toLong(),4); end.le(offset,4); end.le(0L,2)
                stream.write(end.toByteArray())
                destination.sync()
                // The path identity is read before and after the final checkpoint, so a change to
                // the output during that checkpoint fails the write.
                val outputStamp = stamp(output)
                checkpoint()
                if (!destination.matches() || stamp(output) != outputStamp) throw IOException("规范ZIP输出在末次检查时发生变化")
            }
        } catch (error: Throwable) {
            // Runs after use has closed the stream.
            owned.removeIfOwned()
            throw error
        }
    }

    /**
     * Orders by unsigned byte values, then by length. So "a" comes before "ab", and "é" (first
     * byte 0xC3) comes after "z" (0x7A), the reverse of what a signed comparison gives.
     */
    internal fun compareUtf8(left: String, right: String): Int {
        val leftBytes = left.toByteArray(Charsets.UTF_8)
        val rightBytes = right.toByteArray(Charsets.UTF_8)
        for (index in 0 until minOf(leftBytes.size, rightBytes.size)) {
            val compare = (leftBytes[index].toInt() and 255).compareTo(rightBytes[index].toInt() and 255)
            if (compare != 0) return compare
        }
        return leftBytes.size.compareTo(rightBytes.size)
    }

    /**
     * Appends the low size bytes of value, least significant first. le(0x800, 2) writes 0x00 then
     * 0x08.
     */
    private fun ByteArrayOutputStream.le(value: Long, size: Int) {
        repeat(size) { write(((value ushr (8 * it)).toInt() and 255)) }
    }

    private class OwnedOutput private constructor(
        private val file: File,
        val stream: OutputStream,
        private val expectedOwner: String,
        private val channel: FileChannel? = null,
        private val descriptor: FileDescriptor? = null
    ) : Closeable {
        companion object {
            /**
             * O_EXCL fails if the path exists, O_NOFOLLOW refuses a symlink as the final
             * component, and the mode allows only the owner to read and write.
             */
            fun open(file: File): OwnedOutput {
                val nativeFd = Os.open(
                    file.absolutePath,
                    OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or
                        OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
                    OsConstants.S_IRUSR or OsConstants.S_IWUSR
                )
                var owner: String? = null
                try {
                    val stat = Os.fstat(nativeFd)
                    owner = "${stat.st_dev}:${stat.st_ino}"
                    // Requires a single-link regular file, and requires that the path, read with
                    // lstat, still resolves to the inode just opened.
                    if (!OsConstants.S_ISREG(stat.st_mode) || stat.st_nlink != 1L ||
                        owner(file) != owner
                    ) throw IOException("规范ZIP独占输出在创建时变化")
                    return OwnedOutput(
                        file,
                        FileOutputStream(nativeFd),
                        owner,
                        descriptor = nativeFd
                    )
                } catch (error: Throwable) {
                    Os.close(nativeFd)
                    // Deletes only if the path still names the opened inode. A failed lookup
                    // counts as not owned.
                    owner?.let {
                        if (runCatching { owner(file) == it }.getOrDefault(false)) file.delete()
                    }
                    throw error
                }
            }
        }
        /**
         * open supplies a descriptor and no channel, so on that path this syncs the descriptor.
         */
        fun sync() {
            channel?.force(true) ?: requireNotNull(descriptor).sync()
        }
        /**
         * Any exception during the checks yields false.
         */
        fun matches(): Boolean = runCatching {
            (if (descriptor != null) {
                val stat = Os.fstat(descriptor)
                "${stat.st_dev}:${stat.st_ino}" == expectedOwner && OsConstants.S_ISREG(stat.st_mode) && stat.st_nlink == 1L
            } else {
                channel?.isOpen == true && (Files.getAttribute(file.toPath(), "unix:nlink", LinkOption.NOFOLLOW_LINKS) as Number).toLong() == 1L
            }) && owner(file) == expectedOwner
        }.getOrDefault(false)
        /**
         * Leaves the path alone if it is missing or now names a different file.
         */
        fun removeIfOwned() {
            if (runCatching { owner(file) == expectedOwner }.getOrDefault(false)) file.delete()
        }
        override fun close() { stream.close() }
    }

    private fun stamp(file: File): String {
        return NativeArchiveTransport.identity(file.absolutePath)
    }

    /**
     * lstat does not follow links, so a symlink at the path throws instead of reporting its
     * target's identity.
     */
    private fun owner(file: File): String {
        val stat = Os.lstat(file.absolutePath)
        if (!OsConstants.S_ISREG(stat.st_mode)) throw IOException("输出不是普通文件")
        return "${stat.st_dev}:${stat.st_ino}"
    }
}
