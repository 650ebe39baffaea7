/*
 * Lists and extracts members of a 7z archive through NativeOpticalTransport, rejecting archives
 * that are empty or over 16,777,216 bytes. entries builds Entry records and stamps each one with
 * the archive's length and modification time, then rechecks both at the end. extract needs an
 * Entry from entries, because it compares that stamp before and after writing one member to a
 * uniquely named .member file.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.UUID

object SmallSevenZip {
    data class Entry(val index: Int, val name: String, val bytes: Long, val crc: Long, val hasCRC: Boolean, val sourceBytes: Long, val modified: Long)

    fun entries(file: File, checkpoint: () -> Unit): List<Entry> {
        checkpoint()
        val compressed = file.length()
        val modified = file.lastModified()
        if (compressed !in 1L..16_777_216L) throw IOException("移动端7z限16 MiB，请改用ZIP或独立轨道")
        val raw = NativeOpticalTransport.sevenZipEntries(file.absolutePath)
        /**
         * A limit of 24576 fields allows at most 4096 members of six fields each.
         */
        if (raw.size % 6 != 0 || raw.size > 24576) throw IOException("7z成员目录无效")
        val paths = HashSet<String>(); var total = 0L
        // Each member is six fields: index, path, size, CRC, has-CRC flag, directory flag.
        return raw.toList().chunked(6).mapNotNull {
            val directory = it[5] == "1"
            val name = RommFilePlan.safeName(if (directory) it[1].trimEnd('/') else it[1])
            // Directories are registered here too, so a file and a directory that share a key also
            // collide.
            if (!paths.add(RommFilePlan.key(name))) throw IOException("7z路径重复或Unicode冲突")
            val size = it[2].toLong(); total += size
            if (size < 0 || total > 16_777_216L) throw IOException("7z展开超过16 MiB")
            // Directories map to null and are dropped. Afterwards, any file whose key is a
            // directory prefix of another file's key is rejected.
            if (directory) null else Entry(it[0].toInt(), name, size, it[3].toLong(), it[4] == "1", compressed, modified)
        }.also { output -> output.forEach { parent -> if (output.any { it !== parent && RommFilePlan.key(it.name).startsWith("${RommFilePlan.key(parent.name)}/") }) throw IOException("7z文件/目录路径冲突") } }.also { checkpoint(); if (file.length() != compressed || file.lastModified() != modified) throw IOException("7z源件已变化") }
    }

    fun extract(file: File, entry: Entry, directory: File, checkpoint: () -> Unit): File {
        checkpoint()
        if (file.length() != entry.sourceBytes || file.lastModified() != entry.modified) throw IOException("7z源件已变化")
        // Reserves budget for the member's declared size before any bytes are written.
        RommPreparationBudget.reserve(entry.bytes)
        val output = File(directory, "${UUID.randomUUID()}.member")
        NativeOpticalTransport.extractSevenZip(file.absolutePath, entry.index, output.absolutePath, checkpoint)
        checkpoint()
        // A change during extraction discards the partly trusted output file rather than returning
        // it.
        if (file.length() != entry.sourceBytes || file.lastModified() != entry.modified) {
            output.delete()
            throw IOException("7z源件已变化")
        }
        return output
    }
}
