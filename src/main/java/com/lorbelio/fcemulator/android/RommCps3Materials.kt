/*
 * Checks CPS3 installation material and turns it into the inputs native installation needs. plan
 * picks one BIOS that the inspector recognises among 0x80000-byte files and one 8-byte key, and
 * leaves every other file as disc material. withRaw reduces that disc material to a single raw
 * MODE1/2352 data track and passes it to a callback. prepare runs both steps and compares file
 * identities before and after. checkpoint is called between steps and inside loops, so anything it
 * throws stops the work.
 */
package com.lorbelio.fcemulator.android

import android.system.OsConstants
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.UUID

/** Plans the whole program-code disc, BIOS and key required by native CPS3 installation. */
object RommCps3Materials {
    /** Whether the members look like a CPS3 set: an 8-byte key together with disc data. */
    fun hint(members: List<Pair<String, Long>>): Boolean {
        // The key test must pass first. For example, [a.key 8, x.rom 0x80000, y.bin 100] passes
        // through the third branch, because the 0x80000-byte member has a different .bin beside
        // it.
        if (members.none { RommFilePlan.extension(it.first) == "key" && it.second == 8L }) return false
        return members.any { RommFilePlan.extension(it.first) in setOf("cue", "chd", "img", "iso") } ||
            members.count { RommFilePlan.extension(it.first) == "bin" } >= 2 ||
            members.any { candidate -> candidate.second == 0x80000L && members.any { other -> other.first != candidate.first && RommFilePlan.extension(other.first) == "bin" } }
    }

    fun plan(files: Map<String, File>, inspect: (File) -> String?, checkpoint: () -> Unit): Plan? {
        if (files.isEmpty()) return null
        // Names are normalised with safeName and then key, so two names that collide after
        // normalising throw before any file is inspected.
        if (files.size > 4096 || files.keys.map { RommFilePlan.key(RommFilePlan.safeName(it)) }.distinct().size != files.size) {
            throw IOException("材料来源文件数量或名称冲突")
        }
        val biosFiles = files.filter { (_, file) ->
            checkpoint()
            file.length() == 0x80000L && inspect(file) != null
        }
        if (biosFiles.isEmpty()) return null
        // This count is checked only after a BIOS is found, so a larger set with no recognised
        // BIOS returns null instead of throwing.
        if (files.size > 32) throw IOException("已识别CPS3材料超过32个文件，请整理为单套完整材料")
        if (biosFiles.size != 1) throw IOException("CPS3材料含多个已识别BIOS，请明确选择一套")
        val keys = files.filter { RommFilePlan.extension(it.key) == "key" }
        if (keys.size != 1 || keys.values.single().length() != 8L) {
            throw IOException("CPS3安装需要本材料内唯一8字节.key；不会从其他游戏或key表补取")
        }
        val biosEntry = biosFiles.entries.single()
        val key = small(keys.values.single(), 8, checkpoint)
        if (key.size != 8) throw IOException("CPS3 key在读取时发生变化")
        val driver = inspect(biosEntry.value) ?: throw IOException("CPS3 BIOS在识别时变化")
        return Plan(biosEntry.value, driver, key, files.filterKeys { it != biosEntry.key && it != keys.keys.single() })
    }

    fun <T> withRaw(plan: Plan, directory: File, checkpoint: () -> Unit, body: (File) -> T): T {
        val discs = plan.discs
        // CHD mode requires every disc file to be a CHD and the session to report exactly one
        // root.
        val chds = discs.filterKeys { RommFilePlan.extension(it) == "chd" }
        if (chds.isNotEmpty()) {
            if (chds.size != discs.size) throw IOException("CPS3 CHD材料含未绑定文件，不能忽略")
            // mkdir fails if the directory already exists. The finally block deletes the
            // workspace, so the decoded track is valid only while body runs.
            val workspace = File(directory, "cps3-disc-${UUID.randomUUID()}")
            if (!workspace.mkdir()) throw IOException("无法独占创建CPS3光盘暂存目录")
            try {
                OpticalChd().session(chds.values.toList(), File(workspace, "parents"), checkpoint).use { session ->
                    val root = session.roots().singleOrNull()
                        ?: throw IOException("CPS3安装必须是一张明确光盘")
                    val disc = session.decode(root, File(workspace, "tracks"))
                    // The decoded sheet must match this exact text: one BINARY file with a single
                    // MODE1/2352 track indexed at 00:00:00.
                    if (disc.members.size != 1 || disc.sbi != null || disc.cue != "FILE \"track01.bin\" BINARY\n  TRACK 01 MODE1/2352\n    INDEX 01 00:00:00\n") {
                        throw IOException("CPS3 CHD必须是无间隔/音轨/保护副通道的单MODE1/2352轨")
                    }
                    // validateStable runs after body, so a change to a CHD source while body runs
                    // discards body's result.
                    return body(disc.members.single().file).also { session.validateStable() }
                }
            } finally { workspace.deleteRecursively() }
        }
        val bin = if (discs.keys.any { RommFilePlan.extension(it) == "cue" }) {
            val cues = discs.filterKeys { RommFilePlan.extension(it) == "cue" }
            // Exactly one CUE plus exactly one other file is allowed.
            if (cues.size != 1 || discs.size != 2) throw IOException("CPS3 CUE必须绑定唯一数据轨")
            val cueEntry = cues.entries.single()
            if (cueEntry.value.length() > 65536L) throw IOException("CPS3 CUE超过64 KiB")
            val cue = OpticalCue.decode(small(cueEntry.value, 65536, checkpoint), cueEntry.key, discs.keys.toList())
            // Blank and REM lines are dropped, and exactly three lines must remain: a FILE line
            // whose third capture group is BINARY, TRACK 01 MODE1/2352, and INDEX 01 00:00:00.
            val lines = cue.text.lineSequence().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("REM ", true) }.toList()
            val file = lines.firstOrNull()?.let { OpticalCue.fileLine.matchEntire(it) }
            if (cue.members.size != 1 || lines.size != 3 || file == null || !file.groupValues[3].equals("BINARY", true) ||
                !Regex("""TRACK\s+01\s+MODE1/2352""", RegexOption.IGNORE_CASE).matches(lines[1]) ||
                !Regex("""INDEX\s+01\s+00:00:00""", RegexOption.IGNORE_CASE).matches(lines[2])
            ) throw IOException("CPS3 CUE必须是从零开始的单MODE1/2352，不能丢弃其他布局")
            discs.getValue(cue.members.single())
        } else {
            val entry = discs.entries.singleOrNull() ?: throw IOException("CPS3材料缺少唯一完整数据盘")
            entry.takeIf { RommFilePlan.extension(it.key) in setOf("bin", "img", "iso") }?.value
                ?: throw IOException("CPS3材料没有明确raw数据盘")
        }
        checkpoint()
        // The size must be a whole number of 2352-byte sectors. For example, 2352000 passes and
        // 2352001 fails.
        if (!PrivateMediaFile.regular(bin) || bin.length() !in 2352L..943718400L || bin.length() % 2352 != 0L) {
            throw IOException("CPS3数据盘必须是完整2352字节扇区且不超过900 MiB")
        }
        return body(bin)
    }

    internal fun prepare(files: Map<String, File>, directory: File, checkpoint: () -> Unit): NativeCps3Installation.Prepared? {
        val before = files.mapValues { (_, file) -> identity(file) }
        // Equal identities mean two map entries point at the same physical file.
        if (before.values.toSet().size != before.size) throw IOException("CPS3材料含同一物理文件的重复引用")
        val plan = plan(files, NativeCps3Installation::inspect, checkpoint) ?: return null
        // prepared is recorded so that, if a later check throws after native preparation
        // succeeded, the parent directory of its output is removed.
        var prepared: NativeCps3Installation.Prepared? = null
        return try {
            withRaw(plan, directory, checkpoint) { raw ->
                NativeCps3Installation.prepare(plan.bios, raw, plan.key, directory, checkpoint).also { prepared = it }
            }.also { files.forEach { (key, file) -> checkpoint(); if (identity(file) != before[key]) throw IOException("CPS3原材料在安装期间发生变化") } }
        } catch (error: Exception) {
            prepared?.file?.parentFile?.deleteRecursively()
            throw error
        }
    }

    internal fun small(file: File, maximum: Int, checkpoint: () -> Unit): ByteArray {
        // Up to maximum+1 bytes are read so that an oversized file is detected instead of silently
        // cut off.
        if (maximum !in 1..65536) throw IOException("材料小文件预算无效")
        val expected = identity(file)
        checkpoint()
        // O_NOFOLLOW refuses a final symlink, and O_NONBLOCK keeps the open from blocking on a
        // FIFO.
        val input = android.system.Os.open(file.absolutePath, OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_NONBLOCK, 0).let { descriptor ->
            runCatching {
                val status = android.system.Os.fstat(descriptor)
                val parts = expected.split(':')
                // fstat on the open descriptor must match the device, inode and size fields of the
                // identity taken before, which ties the opened file to that identity.
                if (!android.system.OsConstants.S_ISREG(status.st_mode) || status.st_size > maximum ||
                    parts.size != 7 || parts[0] != status.st_dev.toULong().toString() ||
                    parts[1] != status.st_ino.toULong().toString() || parts[2] != status.st_size.toString()
                ) throw IOException("材料小文件身份或大小变化")
                FileInputStream(descriptor)
            }.getOrElse {
                // No stream owns the descriptor yet, so it is closed here before rethrowing.
                android.system.Os.close(descriptor)
                throw it
            }
        }
        val data = input.use { stream ->
            val output = java.io.ByteArrayOutputStream(minOf(maximum + 1, 4096))
            val buffer = ByteArray(minOf(maximum + 1, 4096))
            while (true) {
                checkpoint()
                // Each request is capped so the total never passes maximum+1. With maximum 8, a
                // 9-byte read makes the size 9 and throws.
                val count = stream.read(buffer, 0, minOf(buffer.size, maximum + 1 - output.size()))
                if (count < 0) break
                // The request is always at least one byte here, so a zero return would otherwise
                // loop forever.
                if (count == 0) throw IOException("材料小文件读取无进展")
                output.write(buffer, 0, count)
                if (output.size() > maximum) throw IOException("材料小文件超过读取上限")
            }
            output.toByteArray()
        }
        checkpoint()
        // Identity is compared again after the read to catch a file replaced or changed while it
        // was being read.
        if (expected != identity(file)) throw IOException("材料小文件在读取期间变化")
        return data
    }

    private fun identity(file: File) = NativeArchiveTransport.identity(file.absolutePath)

    /**
     * discs keeps the original names of every file except the BIOS and the key.
     */
    data class Plan(val bios: File, val driver: String, val key: ByteArray, val discs: Map<String, File>)
}
