/*
 * Lists and extracts archive members through a pluggable Backend, which defaults to the native
 * one, while holding every listing and output to fixed size, count and name budgets. `entries`
 * turns the backend's flat string rows into checked Entry values that carry the archive's identity
 * and member ceiling. `extractSelected` and `extract` reserve the byte total and write to random
 * file names in the target directory. They then compare the source identity and each output's
 * identity and length again, and delete outputs that still match their recorded identity if
 * anything fails. The volume overloads wrap the backend with `grouped` so one validated list of
 * files goes through the single-file path, and `passwordBackend` wraps a backend so plain calls
 * reach its password variants.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.UUID

object BoundedArchive {
    /**
     * One listed non-directory member, together with row 0 of the listing it came from and the
     * ceiling it was listed under; a batch passed to `extractSelected` must share both values
     * across all its entries.
     */
    data class Entry(
        val index: Int,
        val name: String,
        val bytes: Long,
        val sourceIdentity: String,
        /** Fixed caller-owned member ceiling captured before native inspection. */
        val maximumMemberBytes: Long = 1_073_741_824L,
    )

    /**
     * Every optional operation defaults to throwing, so an implementation supports volume groups
     * or passwords only by overriding them. The volume password variants throw
     * ArchivePasswordFailure instead of a plain IOException.
     */
    interface Backend {
        fun entries(input: File, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String>
        fun entriesVolumes(inputs: List<File>, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
            throw IOException("Backend does not support explicit volume groups")
        fun identity(output: File): String
        fun identityVolumes(inputs: List<File>): String =
            throw IOException("Backend does not support explicit volume groups")

        fun extract(input: File, entry: Entry, output: File, checkpoint: () -> Unit)

        /** Extracts members one by one; on failure, outputs that still carry their recorded identity are removed. */
        fun extractSelected(input: File, entries: List<Entry>, outputs: List<File>, checkpoint: () -> Unit): List<String> {
            // A length mismatch throws IllegalArgumentException, not IOException.
            require(entries.size == outputs.size)
            val written = mutableListOf<Pair<File, String>>()
            try {
                entries.forEachIndexed { index, entry ->
                    checkpoint()
                    extract(input, entry, outputs[index], checkpoint)
                    // The identity is read right after each member is written, so cleanup later
                    // deletes only files unchanged since then.
                    written += outputs[index] to identity(outputs[index])
                }
                return written.map { it.second }
            } catch (error: Throwable) {
                for ((file, expected) in written) {
                    // A file whose identity now differs, or cannot be read because of an
                    // IOException, is left in place.
                    if ((try { identity(file) } catch (e: IOException) { null }) == expected) file.delete()
                }
                // The original error is rethrown after cleanup, so callers see the real cause.
                throw error
            }
        }

        fun extractSelectedVolumes(
            inputs: List<File>,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = throw IOException("Backend does not support explicit volume groups")

        fun entriesPassword(input: File, password: ByteArray, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
            throw IOException("Backend does not support password archives")
        fun entriesVolumesPassword(inputs: List<File>, password: ByteArray, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
            throw ArchivePasswordFailure(-6)
        fun extractSelectedPassword(
            input: File,
            password: ByteArray,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = throw IOException("Backend does not support password archives")
        fun extractSelectedVolumesPassword(
            inputs: List<File>,
            password: ByteArray,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = throw ArchivePasswordFailure(-6)

        /**
         * The starting charge that `entries` and `extractSelected` add to their per-member
         * budgets, so wrapping backends can count their own overhead against the same limits.
         */
        val sourceMetadataBytes: Long get() = 0

    }

    /** Routes plain backend calls through the password variants while the password bytes are in scope. */
    fun passwordBackend(password: ArchivePassword, backend: Backend = NativeBackend): Backend =
        object : Backend {
            // Each password wrapper adds 4_096 to whatever the wrapped backend already charges.
            override val sourceMetadataBytes = backend.sourceMetadataBytes + 4_096
            override fun identity(output: File) = backend.identity(output)
            override fun identityVolumes(inputs: List<File>) = backend.identityVolumes(inputs)
            override fun entries(input: File, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
                password.withBytes { backend.entriesPassword(input, it, maximumMemberBytes, checkpoint) }
            override fun entriesVolumes(inputs: List<File>, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
                password.withBytes { backend.entriesVolumesPassword(inputs, it, maximumMemberBytes, checkpoint) }
            override fun extractSelectedVolumes(
                inputs: List<File>,
                entries: List<Entry>,
                outputs: List<File>,
                checkpoint: () -> Unit,
            ): List<String> = password.withBytes { backend.extractSelectedVolumesPassword(inputs, it, entries, outputs, checkpoint) }
            override fun extractSelected(input: File, entries: List<Entry>, outputs: List<File>, checkpoint: () -> Unit): List<String> =
                password.withBytes { backend.extractSelectedPassword(input, it, entries, outputs, checkpoint) }
            // A single extract goes through the one-element password batch. It then checks that
            // the output still has the one identity the batch returned.
            override fun extract(input: File, entry: Entry, output: File, checkpoint: () -> Unit) {
                val members = extractSelected(input, listOf(entry), listOf(output), checkpoint)
                if (members.size != 1 || backend.identity(output) != members.single()) {
                    throw IOException("Archive output changed after password extraction")
                }
            }
        }

    /**
     * Validates an explicit volume list and returns a Backend that ignores its single-file
     * argument and forwards listing and batch extraction for the whole list. Passing a password
     * wrapper as `backend` therefore makes volume calls reach the password volume variants.
     */
    private fun grouped(
        inputVolumes: List<File>,
        checkpoint: () -> Unit,
        backend: Backend,
    ): Backend {
        // Copies the list so later changes to the caller's list cannot alter the group.
        val volumes = inputVolumes.toList()
        // Only groups of 2 to 64 files are accepted.
        if (volumes.size !in 2..64) throw IOException("分卷必须显式选择2至64个文件")
        var total = 0L
        var pathBytes = 0L
        val identities = HashSet<String>()
        for (input in volumes) {
            checkpoint()
            // Each volume must be regular and non-empty, and must fit in what is left of
            // 4_328_521_728 after the earlier volumes. For example, after a first volume of
            // 4_000_000_000 bytes, the next may hold at most 328_521_728. A repeated backend
            // identity means the same file was chosen twice.
            if (!PrivateMediaFile.regular(input) ||
                input.length() !in 1L..4_328_521_728L - total ||
                !identities.add(backend.identity(input))) {
                throw IOException("分卷包含重复、特殊或超预算文件")
            }
            total += input.length()
            // Charges each path by its UTF-16 length times 4, plus its UTF-8 size times 2, plus
            // 256. A 50-character ASCII path costs 200 + 100 + 256 = 556.
            pathBytes += input.absolutePath.length.toLong() * 4 + input.absolutePath.toByteArray(Charsets.UTF_8).size * 2L + 256
            if (pathBytes > 2_097_152) throw IOException("卷组路径超过前端预算")
        }
        return object : Backend {
            /**
             * Path charges are carried into the metadata starting value, so volume paths count
             * against the listing and batch budgets.
             */
            override val sourceMetadataBytes = pathBytes + backend.sourceMetadataBytes
            override fun entries(input: File, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
                backend.entriesVolumes(volumes, maximumMemberBytes, checkpoint)
            /**
             * The first volume's identity stands for the whole group. Row 0 of the listing and the
             * source check in `extractSelected` therefore refer to the group, not to one file.
             */
            override fun identity(output: File) =
                if (output == volumes.first()) backend.identityVolumes(volumes)
                else backend.identity(output)
            /**
             * Volume groups are extracted only as a batch.
             */
            override fun extract(input: File, entry: Entry, output: File, checkpoint: () -> Unit) =
                throw IOException("卷组只支持原子批量提取")
            override fun extractSelected(input: File, entries: List<Entry>, outputs: List<File>, checkpoint: () -> Unit): List<String> =
                backend.extractSelectedVolumes(volumes, entries, outputs, checkpoint)
        }
    }

    /**
     * The first volume is the file the single-file path checks for being regular and bounded,
     * while the rows come from the whole group.
     */
    fun entries(
        volumes: List<File>,
        checkpoint: () -> Unit,
        backend: Backend = NativeBackend,
        maximumMemberBytes: Long = 1_073_741_824L,
    ): List<Entry> {
        val first = volumes.firstOrNull() ?: throw IOException("没有选择卷组")
        return entries(first, checkpoint, grouped(volumes, checkpoint, backend), maximumMemberBytes)
    }

    /**
     * The first volume serves as the `file` argument, and the grouped backend resolves its
     * identity to the group's.
     */
    fun extractSelected(
        volumes: List<File>,
        entries: List<Entry>,
        directory: File,
        checkpoint: () -> Unit,
        backend: Backend = NativeBackend,
    ): Map<String, File> {
        val first = volumes.firstOrNull() ?: throw IOException("没有选择卷组")
        return extractSelected(first, entries, directory, checkpoint, grouped(volumes, checkpoint, backend))
    }

    fun entries(
        file: File,
        checkpoint: () -> Unit,
        backend: Backend = NativeBackend,
        maximumMemberBytes: Long = 1_073_741_824L,
    ): List<Entry> {
        checkpoint()
        // Rejects non-regular files and sizes outside 1 to 4_328_521_728 before the backend opens
        // anything.
        if (!PrivateMediaFile.regular(file) || file.length() !in 1L..<4_328_521_729L) {
            throw IOException("归档不是有界普通文件")
        }
        // The ceiling must lie between 1 and 4_294_967_296.
        if (maximumMemberBytes !in 1L..<4_294_967_297L) throw IOException("归档成员预算无效")
        val rows = backend.entries(file, maximumMemberBytes, checkpoint)
        // Row 0 is the source identity, followed by index/name/size/kind quadruples.
        if (rows.size !in 5..<16_386 || (rows.size - 1) % 4 != 0 || rows[0].isEmpty() || rows[0].length > 255) {
            throw IOException("归档目录无效或超预算")
        }
        // Maps each member's key to whether that member is a directory. A non-null result from
        // `put` means two members share a key.
        val files = HashMap<String, Boolean>()
        val selected = ArrayList<Entry>()
        val indexes = HashSet<Int>()
        var total = 0L
        // Name budgeting starts from the backend's charge: each member adds its name's byte length
        // plus 64, with a limit of 16 MiB.
        var namesBytes = backend.sourceMetadataBytes
        var parentBytes = 0L
        val parentByKey = HashMap<String, String>()
        for (offset in 1..<rows.size step 4) {
            checkpoint()
            val index = rows[offset].toIntOrNull() ?: throw IOException("归档成员索引无效")
            val name = RommFilePlan.safeName(rows[offset + 1])
            val bytes = rows[offset + 2].toLongOrNull() ?: throw IOException("归档成员大小无效")
            if (rows[offset + 3] != "0" && rows[offset + 3] != "1") {
                throw IOException("归档成员种类无效")
            }
            val directory = rows[offset + 3] == "1"
            namesBytes += name.toByteArray().size + 64L
            // Indexes must be unique and within 0 to 4_095, and names at most 1_024 bytes.
            // Directories must report size zero. The running total is checked as `bytes > limit −
            // total`, so the sum cannot overflow past 4_294_967_296.
            if (index !in 0..<4_096 || !indexes.add(index) || name.toByteArray().size > 1_024 ||
                namesBytes > 16 * 1024 * 1024L ||
                bytes !in 0L..maximumMemberBytes || (directory && bytes != 0L) ||
                bytes > 4_294_967_296L - total ||
                files.put(RommFilePlan.key(name), directory) != null) {
                throw IOException("归档成员越界或名称冲突")
            }
            total += bytes
            // Directory rows pass the checks but are not returned.
            if (!directory) selected += Entry(
                index, name, bytes, rows[0], maximumMemberBytes,
            )
        }
        // Implicit parent directories must not collide with listed files or with each other's spelling.
        for (offset in 1..<rows.size step 4) {
            val parts = rows[offset + 1].split('/')
            if (parts.size > 64) throw IOException("归档路径超过64层")
            // A directory row counts itself as an ancestor, while a file row counts only its
            // parents. For the file "a/b/c.nes", the loop checks "a" and "a/b". For the directory
            // "a/b", it checks "a" and "a/b", which is marked true in `files` and passes.
            val ancestorCount = if (rows[offset + 3] == "1") parts.size else parts.size - 1
            for (depth in 1..ancestorCount) {
                val parent = parts.take(depth).joinToString("/")
                val parentKey = RommFilePlan.key(parent)
                // False marks a listed file, so a file whose name is some member's ancestor is
                // rejected.
                if (files[parentKey] == false) throw IOException("归档文件/目录路径冲突")
                // The same key reached through a different spelling is rejected.
                parentByKey[parentKey]?.let { if (it != parent) throw IOException("归档父目录Unicode或大小写冲突") }
                // Only the first sighting of a parent costs its byte length plus 128. The limits
                // are 4_096 distinct parents and 2 MiB in total.
                if (parentByKey.put(parentKey, parent) == null) {
                    parentBytes += parent.toByteArray().size + 128L
                    if (parentByKey.size > 4_096 || parentBytes > 2 * 1024 * 1024L) {
                        throw IOException("归档隐式目录超过4096个或2 MiB路径预算")
                    }
                }
            }
        }
        checkpoint()
        return selected
    }

    fun extractSelected(
        file: File,
        entries: List<Entry>,
        directory: File,
        checkpoint: () -> Unit,
        backend: Backend = NativeBackend,
    ): Map<String, File> {
        checkpoint()
        // An empty batch returns before any budget is reserved or the backend is called.
        if (entries.isEmpty()) return emptyMap()
        if (entries.size > 4_096) throw IOException("批量归档成员超过4096个")
        // The first entry fixes the source and ceiling, and the loop below requires every other
        // entry to match. A batch therefore cannot mix listings.
        val source = entries.first().sourceIdentity
        val maximumMemberBytes = entries.first().maximumMemberBytes
        if (source.isEmpty() || maximumMemberBytes !in 1L..<4_294_967_297L) {
            throw IOException("批量归档来源或成员预算无效")
        }
        val indexes = HashSet<Int>()
        val names = HashSet<String>()
        var total = 0L
        var frontendBytes = backend.sourceMetadataBytes
        val destinations = entries.map { entry ->
            checkpoint()
            // Keys come from the cleaned name, so two entries whose names clean to the same key
            // are rejected.
            val key = RommFilePlan.key(RommFilePlan.safeName(entry.name))
            if (entry.sourceIdentity != source || entry.maximumMemberBytes != maximumMemberBytes ||
                entry.index !in 0..<4_096 || !indexes.add(entry.index) ||
                !names.add(key) ||
                entry.bytes !in 0L..maximumMemberBytes || entry.bytes > 4_294_967_296L - total) {
                throw IOException("批量归档成员与来源或预算不一致")
            }
            total += entry.bytes
            // Outputs get random names, so member names never become paths on disk.
            val output = File(directory, "${UUID.randomUUID()}.member")
            // Charges both names and the output path in UTF-16 and default-charset bytes, plus 640
            // per member, on top of the backend's metadata charge.
            frontendBytes += entry.name.length.toLong() * 2 + key.length.toLong() * 2 +
                entry.name.toByteArray().size + output.absolutePath.length.toLong() * 2 +
                output.absolutePath.toByteArray().size + 640
            if (frontendBytes > 16 * 1024 * 1024L) {
                throw IOException("批量归档前端目录超过16 MiB预算")
            }
            output
        }
        // The whole batch total is reserved before the backend writes anything.
        RommPreparationBudget.reserve(total)
        // This call sits outside the `try` block, so a backend that throws must clean up its own
        // outputs, as the default `extractSelected` does.
        val members = backend.extractSelected(file, entries, destinations, checkpoint)
        var finished = false
        try {
            // Requires exactly one identity per entry, each 1 to 255 characters long.
            if (members.size != entries.size ||
                members.any { it.isEmpty() || it.length > 255 }) throw IOException("批量归档没有完整的输出身份")
            checkpoint()
            // Rereads the source's identity after extraction, so the batch is rejected if the
            // archive changed while it was being read.
            if (backend.identity(file) != source) throw IOException("归档原件在批量返回前发生变化")
            // Every output must be a regular file of exactly the listed size that still has the
            // identity the backend returned.
            destinations.forEachIndexed { index, destination ->
                if (!PrivateMediaFile.regular(destination) || destination.length() != entries[index].bytes ||
                    backend.identity(destination) != members[index]) {
                    throw IOException("批量归档输出在完成前发生变化")
                }
            }
            finished = true
        } finally {
            // On failure, deletes only outputs that have a returned identity and still match it.
            if (!finished) destinations.forEachIndexed { index, destination ->
                val expected = members.getOrNull(index)
                if (expected != null && expected.isNotEmpty() &&
                    (try { backend.identity(destination) } catch (e: IOException) { null }) == expected
                ) destination.delete()
            }
        }
        // Keys are the original entry names. Equal names would have had equal keys and been
        // rejected above, so no entry is lost in the map.
        return entries.mapIndexed { index, entry -> entry.name to destinations[index] }.toMap()
    }

    fun extract(
        file: File,
        entry: Entry,
        directory: File,
        checkpoint: () -> Unit,
        backend: Backend = NativeBackend,
    ): File {
        checkpoint()
        // Only the ceiling and size are checked here; the index and source are passed to the
        // backend unchanged.
        if (entry.maximumMemberBytes !in 1L..<4_294_967_297L ||
            entry.bytes !in 0L..entry.maximumMemberBytes) {
            throw IOException("归档成员预算与目录不符")
        }
        RommPreparationBudget.reserve(entry.bytes)
        val output = File(directory, "${UUID.randomUUID()}.member")
        backend.extract(file, entry, output, checkpoint)
        // The output's identity is read right after it is written, and the checks below compare
        // against this value.
        val expected = backend.identity(output)
        var finished = false
        try {
            checkpoint()
            // The source must still have the identity recorded when it was listed.
            if (backend.identity(file) != entry.sourceIdentity) {
                throw IOException("归档原件在单成员返回前发生变化")
            }
            if (!PrivateMediaFile.regular(output) || output.length() != entry.bytes ||
                backend.identity(output) != expected) {
                throw IOException("归档成员输出不完整")
            }
            finished = true
            return output
        } finally {
            // A failed or changed result is deleted only while the output still has the identity
            // read just after it was written.
            if (!finished && (try { backend.identity(output) } catch (e: IOException) { null }) == expected) {
                output.delete()
            }
        }
    }

    /**
     * Forwards each call to NativeArchiveTransport with absolute paths, unpacking entries into
     * parallel index, name and size arrays. The source identity and ceiling come from the first
     * entry, which `extractSelected` has already checked is shared by all entries and is
     * non-empty.
     */
    private object NativeBackend : Backend {
        override fun entries(input: File, maximumMemberBytes: Long, checkpoint: () -> Unit): Array<String> =
            NativeArchiveTransport.entries(input.absolutePath, maximumMemberBytes, checkpoint)

        override fun entriesPassword(
            input: File,
            password: ByteArray,
            maximumMemberBytes: Long,
            checkpoint: () -> Unit,
        ): Array<String> =
            NativeArchiveTransport.entriesPassword(input.absolutePath, password, maximumMemberBytes, checkpoint)

        override fun entriesVolumes(
            inputs: List<File>,
            maximumMemberBytes: Long,
            checkpoint: () -> Unit,
        ): Array<String> =
            NativeArchiveTransport.entriesVolumes(
                inputs.map(File::getAbsolutePath).toTypedArray(),
                maximumMemberBytes,
                checkpoint,
            )

        override fun entriesVolumesPassword(
            inputs: List<File>,
            password: ByteArray,
            maximumMemberBytes: Long,
            checkpoint: () -> Unit,
        ): Array<String> =
            NativeArchiveTransport.entriesVolumesPassword(
                inputs.map(File::getAbsolutePath).toTypedArray(),
                password,
                maximumMemberBytes,
                checkpoint,
            )

        /**
         * Both this identity and the group identity below are the strings that the source and
         * output checks compare.
         */
        override fun identity(output: File): String = NativeArchiveTransport.identity(output.absolutePath)

        override fun identityVolumes(inputs: List<File>): String =
            NativeArchiveTransport.identityVolumes(inputs.map(File::getAbsolutePath).toTypedArray())

        override fun extractSelectedVolumes(
            inputs: List<File>,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = NativeArchiveTransport.extractSelectedVolumes(
            inputs.map(File::getAbsolutePath).toTypedArray(),
            entries.first().sourceIdentity, entries.map { it.index }.toIntArray(),
            entries.map { it.name }.toTypedArray(), entries.map { it.bytes }.toLongArray(),
            entries.first().maximumMemberBytes,
            outputs.map(File::getAbsolutePath).toTypedArray(), checkpoint,
        ).toList()

        override fun extractSelectedVolumesPassword(
            inputs: List<File>,
            password: ByteArray,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = NativeArchiveTransport.extractSelectedVolumesPassword(
            inputs.map(File::getAbsolutePath).toTypedArray(),
            password,
            entries.first().sourceIdentity,
            entries.map { it.index }.toIntArray(),
            entries.map { it.name }.toTypedArray(),
            entries.map { it.bytes }.toLongArray(),
            entries.first().maximumMemberBytes,
            outputs.map(File::getAbsolutePath).toTypedArray(),
            checkpoint,
        ).toList()

        override fun extractSelected(
            input: File,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = NativeArchiveTransport.extractSelected(
            input.absolutePath, entries.first().sourceIdentity, entries.map { it.index }.toIntArray(),
            entries.map { it.name }.toTypedArray(), entries.map { it.bytes }.toLongArray(),
            entries.first().maximumMemberBytes,
            outputs.map(File::getAbsolutePath).toTypedArray(), checkpoint,
        ).toList()

        override fun extractSelectedPassword(
            input: File,
            password: ByteArray,
            entries: List<Entry>,
            outputs: List<File>,
            checkpoint: () -> Unit,
        ): List<String> = NativeArchiveTransport.extractSelectedPassword(
            input.absolutePath,
            password,
            entries.first().sourceIdentity,
            entries.map { it.index }.toIntArray(),
            entries.map { it.name }.toTypedArray(),
            entries.map { it.bytes }.toLongArray(),
            entries.first().maximumMemberBytes,
            outputs.map(File::getAbsolutePath).toTypedArray(),
            checkpoint,
        ).toList()

        /**
         * The single-member native call receives the entry's source identity and ceiling alongside
         * its index, name and size.
         */
        override fun extract(input: File, entry: Entry, output: File, checkpoint: () -> Unit) =
            NativeArchiveTransport.extract(
                input.absolutePath, entry.sourceIdentity, entry.index, entry.name,
                entry.bytes, entry.maximumMemberBytes, output.absolutePath, checkpoint,
            )
    }
}
