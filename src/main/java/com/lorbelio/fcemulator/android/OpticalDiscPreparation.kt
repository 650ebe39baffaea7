/*
 * Turns a set of named disc source files into one packaged .fcps1 file in a given directory. roots
 * picks the playable disc roots and their order: a single M3U playlist comes first, then one
 * family of descriptor files, then one lone raw image, and any set it cannot order unambiguously
 * is rejected. normalize walks those roots in order and claims each file a root references through
 * an index keyed by RommFilePlan.key. It builds one Disc per root from a raw image, CUE, CCD, MDS
 * or CHD, or expands an already-packaged file, then merges sidecar SBI data and writes the
 * package. A descriptor, image or protection file left unclaimed aborts the run, and the CHD
 * session is closed on every exit.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.UUID

internal object OpticalDiscPreparation {
    /**
     * Precedence is playlist, then descriptors, then raw image. For example, a.cue plus b.cue
     * gives both in natural order, while a.cue plus b.ccd fails because two extensions are
     * present.
     */
    fun roots(files: Map<String, File>): List<String> {
        val names = files.keys.toList()
        val playlists = names.filter { RommFilePlan.extension(it) in setOf("m3u", "m3u8") }
        if (playlists.size > 1) throw IOException("包含多份M3U，不能猜选多碟清单")
        // At most 64 KiB of the playlist is read, and OpticalPlaylist orders the members against
        // the full name list.
        if (playlists.size == 1) {
            return OpticalPlaylist.ordered(
                bytes = read(files.getValue(playlists.single()), 64 * 1024),
                path = playlists.single(),
                names = names
            )
        }
        val chdNames = names.filter { RommFilePlan.extension(it) == "chd" }
        val chdRoots = if (chdNames.isEmpty()) {
            emptySet()
        } else {
            // Only CHDs that OpticalChd().roots returns, compared by canonical path, count as
            // discs, so the other CHDs in the set never become roots here.
            OpticalChd().roots(chdNames.map(files::getValue)).map { it.canonicalFile }.toSet()
        }
        val directReferenced = names.filter { name ->
            RommFilePlan.extension(name) in setOf(
                "cue", "ccd", "mds", "chd", "fcps1", "fcmcd", "fcpcecd", "fcsat"
            ) && (
                RommFilePlan.extension(name) != "chd" ||
                    files.getValue(name).canonicalFile in chdRoots
                )
        }
        if (directReferenced.isNotEmpty()) {
            // For example, nine .cue files, or one .cue beside one .ccd, are rejected, so the
            // caller must supply an M3U.
            if (directReferenced.size > 8 ||
                directReferenced.map(RommFilePlan::extension).distinct().size > 1
            ) {
                throw IOException("多种光盘格式需用M3U明确次序")
            }
            return directReferenced.sortedWith(RommFilePlan::natural)
        }
        val raw = names.filter { RommFilePlan.extension(it) in setOf("iso", "img", "bin") }
        val boundary = names.any {
            RommFilePlan.extension(it) in setOf(
                "sub", "mdf", "wav", "flac", "ape", "mp3", "ogg", "toc", "ecm"
            )
        }
        // The fallback needs exactly one iso/img/bin and no audio, subchannel or similar sidecar.
        // For example, game.bin with game.sub is refused because the track layout would have to be
        // guessed.
        if (raw.size != 1 || boundary) {
            throw IOException("缺少原轨道描述，不能猜测音轨、子通道或多个镜像的布局")
        }
        return raw
    }

    /**
     * Requires 1 to 4096 files whose names stay distinct under RommFilePlan.key, and 1 to 8
     * ordered roots. The package file it returns lives in directory.
     */
    fun normalize(
        files: Map<String, File>,
        ordered: List<String>,
        directory: File,
        checkpoint: () -> Unit = {},
        chd: OpticalChd = OpticalChd()
    ): File {
        // Because duplicate keys are rejected just below, each index entry holds one name, which
        // the later .single() calls rely on.
        val index = files.keys.groupBy(RommFilePlan::key)
        if (files.isEmpty() || files.size > 4096 || index.values.any { it.size != 1 } ||
            ordered.isEmpty() || ordered.size > 8
        ) throw IOException("光盘来源集合无效或存在冲突")
        val decodedRoots = files.filterKeys { RommFilePlan.extension(it) == "chd" }
            .values
            .toList()
        // A CHD session is opened only when CHD files exist, and its parent cache goes under a
        // fresh random subdirectory.
        val session = decodedRoots.takeIf { it.isNotEmpty() }?.let {
            chd.session(
                candidates = it,
                directory = File(directory, "parent-cache-${UUID.randomUUID()}"),
                checkpoint = checkpoint
            )
        }
        try {
            val consumed = HashSet<String>()

            // Maps a referenced name through safeName and key to its one real entry and records it
            // as consumed, so the unused-file check at the end accepts it.
            fun claim(reference: String): File {
                val safe = RommFilePlan.safeName(reference)
                val name = index[RommFilePlan.key(safe)]?.single()
                    ?: throw IOException("缺少光盘文件：$reference")
                consumed += name
                return files.getValue(name)
            }

            val discs = ArrayList<OpticalPackageWriter.Disc>()
            ordered.forEach { root ->
                checkpoint()
                val sourceFile = claim(root)
                val result = when (RommFilePlan.extension(root)) {
                    "fcpcecd", "fcmcd", "fcps1", "fcsat" -> {
                        val packaged = OpticalPackageWriter.read(sourceFile)
                        // For example, six discs so far plus a package holding three gives nine,
                        // which exceeds the cap of 8. return@forEach then skips the SBI merge for
                        // packaged input.
                        if (discs.size + packaged.discs.size > 8) {
                            throw IOException("多碟包展开后超过8张")
                        }
                        discs += packaged.discs
                        return@forEach
                    }
                    "iso", "img", "bin" -> raw(sourceFile, checkpoint)
                    "cue" -> {
                        val source = OpticalCue.decode(
                            read(sourceFile, 64 * 1024),
                            root,
                            files.keys.toList()
                        )
                        val slices = source.members.map {
                            OpticalPackageWriter.Slice(claim(it))
                        }
                        // A same-named .sub is used only when the CUE has no PREGAP/POSTGAP and
                        // its first INDEX 01 is 00:00:00.
                        val subchannelName = root.substringBeforeLast('.') + ".sub"
                        val subchannelOwner = index[RommFilePlan.key(subchannelName)]?.single()
                        val sbi = subchannelOwner?.let { name ->
                            if (Regex(
                                    pattern = """(?im)^\s*(PREGAP|POSTGAP)\s"""
                                ).containsMatchIn(source.text)
                            ) {
                                throw IOException("CUE+SUB含虚拟间隔，需提供明确CloneCD描述以保存子通道位置")
                            }
                            val start = Regex(
                                pattern = """(?im)^\s*INDEX\s+0*1\s+(\d+:\d+:\d+)\s*$"""
                            ).find(source.text)?.groupValues?.get(1)
                            // find returns only the first match. A CUE without any INDEX 01 leaves
                            // start null, which also fails this check.
                            if (start != "00:00:00") {
                                throw IOException("CUE+SUB含虚拟间隔，需提供明确CloneCD描述以保存子通道位置")
                            }
                            // Integer division per slice; slices of 2352000 and 1176000 bytes give
                            // 1000 + 500 = 1500 sectors for the subchannel reader.
                            val sectors = slices.sumOf { it.bytes / 2352L }
                            OpticalSubchannel.read(claim(name), sectors, checkpoint).sbi()
                        }
                        OpticalPackageWriter.Disc(source.text, slices, sbi)
                    }
                    "ccd" -> {
                        // The CCD image is the descriptor's base name plus .img, looked up in the
                        // descriptor's directory by resolve. A .sub is optional.
                        val image = root.substringBeforeLast('.') + ".img"
                        val resolvedImage = resolve(
                            files = files,
                            reference = image.substringAfterLast('/'),
                            descriptor = root
                        ).first
                        val subName = root.substringBeforeLast('.') + ".sub"
                        val subOwner = index[RommFilePlan.key(subName)]?.single()
                        val subchannel = subOwner?.let(::claim)
                        val source = OpticalDescriptor.ccd(
                            text = RommFilePlan.text(read(sourceFile, 1024 * 1024), 1024 * 1024),
                            image = claim(resolvedImage),
                            sub = subchannel,
                            checkpoint = checkpoint
                        )
                        OpticalPackageWriter.Disc(source.cue, source.slices, source.sbi)
                    }
                    "mds" -> {
                        // MDS follows the same pattern with .mdf. actualName passes the resolved
                        // name without its directory.
                        val image = root.substringBeforeLast('.') + ".mdf"
                        val resolvedImage = resolve(
                            files = files,
                            reference = image.substringAfterLast('/'),
                            descriptor = root
                        ).first
                        val source = OpticalDescriptor.mds(
                            bytes = read(sourceFile, 1024 * 1024),
                            image = claim(resolvedImage),
                            actualName = resolvedImage.substringAfterLast('/')
                        )
                        OpticalPackageWriter.Disc(source.cue, source.slices)
                    }
                    "chd" -> {
                        val decoder = session ?: throw IOException("CHD没有显式候选池")
                        // A CHD is accepted only if the session lists it as a root by canonical
                        // path. Its dependency files are then marked consumed, so parents do not
                        // trip the unused check.
                        if (decoder.roots().none { it.canonicalFile == sourceFile.canonicalFile }) {
                            throw IOException("父CHD是依赖材料，不能当独立可玩碟")
                        }
                        decoder.dependencyFiles(sourceFile).forEach { dependency ->
                            files.filterValues { file ->
                                file.canonicalFile == dependency.canonicalFile
                            }.keys.forEach(consumed::add)
                        }
                        decoder.decode(sourceFile, File(directory, "chd-${UUID.randomUUID()}"))
                    }
                    else -> throw IOException("M3U成员不是受支持光盘描述：$root")
                }
                // A sidecar .sbi is read up to 57348 bytes and validated. If the disc already
                // carries SBI data from a SUB or CHD, the two must be byte-equal, and the sidecar
                // then replaces it through copy.
                val sbiName = root.substringBeforeLast('.') + ".sbi"
                val sbiOwner = index[RommFilePlan.key(sbiName)]?.single()
                val sbi = sbiOwner?.let {
                    read(claim(it), 57348).also(OpticalPackageWriter::validateSBI)
                }
                if (sbi != null && result.sbi != null && !sbi.contentEquals(result.sbi)) {
                    throw IOException("SUB/CHD与SBI保护记录冲突，不能自动覆盖")
                }
                discs += sbi?.let { result.copy(sbi = it) } ?: result
            }
            // Only disc-related extensions count here, and the error lists at most the first three
            // names.
            val unused = files.keys.filter {
                it !in consumed && RommFilePlan.extension(it) in setOf(
                    "cue", "ccd", "mds", "chd", "bin", "img", "iso", "mdf", "sub", "sbi",
                    "fcps1", "fcmcd", "fcpcecd", "fcsat"
                )
            }
            if (unused.isNotEmpty()) {
                throw IOException("存在未引用的光盘/保护数据，不能忽略：${unused.take(3).joinToString()}")
            }
            // Session validation runs after the write, so a failure in either step deletes the
            // partial output before rethrowing.
            val output = File(directory, "${UUID.randomUUID()}.fcps1")
            try {
                OpticalPackageWriter.write(discs, output, checkpoint)
                session?.validateStable()
            } catch (error: Exception) {
                output.delete()
                throw error
            }
            return output
        } finally {
            // Runs on success and on every exception, including the validation failures thrown
            // above.
            session?.close()
        }
    }

    private fun raw(source: File, checkpoint: () -> Unit): OpticalPackageWriter.Disc {
        val length = source.length()
        // For example, a 17-sector 2048-byte ISO is 34816 bytes, and 34816 % 2352 = 1888, so it is
        // rejected.
        if (length < 17 * 2352L || length > 1024L * 1024 * 1024 || length % 2352 != 0L) {
            throw IOException("原始镜像需完整2352字节扇区；2048 ISO不可猜造缺失扇区信息")
        }
        return RandomAccessFile(source, "r").use { input ->
            val header = ByteArray(17 * 2352)
            input.readFully(header)
            val mode = header[15]
            if (!header.copyOfRange(0, 12).contentEquals(
                    byteArrayOf(0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0)
                ) || mode !in 1..2
            ) throw IOException("无法证明原始镜像的数据轨模式，请提供CUE")
            // The mode byte must be 1 or 2, and it fixes where user data starts in each sector:
            // offset 16 for mode 1, 24 for mode 2.
            val base = if (mode.toInt() == 1) 16 else 24
            // Sector 16 holds the ISO 9660 primary volume descriptor.
            val volumeDescriptor = base + 16 * 2352
            val systemName = header.copyOfRange(base + 37640, base + 37672)
                .toString(Charsets.US_ASCII).trim()
            val segaSystem = header.copyOfRange(base, base + 16)
                .toString(Charsets.US_ASCII)
                .let { it.startsWith("SEGADISCSYSTEM") || it.startsWith("SEGABOOTDISC") }
            val segaSaturn = header.copyOfRange(base, base + 16)
                .toString(Charsets.US_ASCII).startsWith("SEGA SEGASATURN")
            val pcEngineCd = header.copyOfRange(base + 2384, base + 2407)
                .toString(Charsets.US_ASCII) == "PC Engine CD-ROM SYSTEM"
            // The CD001 check reads five bytes starting one byte past volumeDescriptor, inside
            // sector 16.
            val iso9660 = String(header.copyOfRange(base + 37633, base + 37638), Charsets.US_ASCII) == "CD001"
            // Any one of the three console signatures is enough. Otherwise the descriptor byte
            // must be 1, CD001 must match, and the system name must be blank or PLAYSTATION.
            if (!segaSystem && !pcEngineCd && !segaSaturn && (
                    header[volumeDescriptor].toInt() != 1 || !iso9660 || systemName.isNotEmpty() &&
                        systemName != "PLAYSTATION"
                    )
            ) {
                throw IOException("原始镜像没有已确认的光盘系统结构")
            }
            // A second full pass reads the file in 16-sector chunks, calling checkpoint between
            // chunks. A short or empty read means the file changed after the length check.
            input.seek(0)
            val buffer = ByteArray(2352 * 16)
            while (input.filePointer < length) {
                checkpoint()
                val count = input.read(buffer)
                if (count <= 0 || count % 2352 != 0) throw IOException("原始镜像读取时发生变化")
            }
            // The generated CUE declares one track in the detected mode over the whole file.
            OpticalPackageWriter.Disc(
                cue = "FILE \"disc.bin\" BINARY\n  TRACK 01 MODE${mode.toInt()}/2352\n    INDEX 01 00:00:00\n",
                members = listOf(OpticalPackageWriter.Slice(source))
            )
        }
    }

    /**
     * Joins the safeName of reference onto the descriptor's directory and needs exactly one key
     * match. For example, descriptor disc/a.ccd with reference a.img looks for the key of
     * disc/a.img. Zero or several matches throw.
     */
    fun resolve(
        files: Map<String, File>,
        reference: String,
        descriptor: String
    ): Pair<String, File> {
        val safeReference = RommFilePlan.safeName(reference)
        val directory = descriptor.substringBeforeLast('/', missingDelimiterValue = "")
        val candidate = if (directory.isEmpty()) {
            safeReference
        } else {
            "$directory/$safeReference"
        }.let(RommFilePlan::key)
        return files.entries
            .filter { RommFilePlan.key(it.key) == candidate }
            .singleOrNull()
            ?.toPair()
            ?: throw IOException("光盘缺少唯一成员：$reference")
    }

    /**
     * Reads at most limit bytes through RemoteStore.readBounded, and use closes the stream
     * afterwards.
     */
    private fun read(file: File, limit: Int): ByteArray = file.inputStream().use {
        RemoteStore.readBounded(it, limit)
    }
}
