/*
 * Picks the one cartridge file out of an archive and writes it into a directory. singleCartridge
 * reads the first byte to choose OpticalZip or SmallSevenZip and lists the members. singleMember
 * picks the index, and that member is extracted. The result pairs the extracted file with the
 * member's name without its folders. A null result means the archive does not hold exactly one
 * candidate file with a cartridge extension.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException

import kotlin.jvm.JvmStatic

/** Extracts the single cartridge member from a small ZIP or 7z archive. */
internal object NativeRommArchive {
    init {
        System.loadLibrary("fcnes_jni")
    }

    @JvmStatic
    private external fun nativeEntries(path: String): Array<String>

    @JvmStatic
    private external fun nativeExtract(path: String, index: Int): ByteArray?

    fun singleCartridge(
        archive: File,
        directory: File,
        checkpoint: () -> Unit = {}
    ): Pair<File, String>? {
        // ZIP archives start with 'P'; anything else is treated as 7z.
        val isZip = archive.inputStream().use { it.read() == 0x50 }
        // read() returns -1 for an empty file, so an empty archive takes the 7z path.
        if (isZip) {
            val members = OpticalZip.entries(archive, checkpoint)
            val index = singleMember(members.map { it.name })
                ?: return null
            // The ZIP member's listed size is checked before extraction against 64 × 1024 × 1024 =
            // 67,108,864 bytes.
            if (members[index].bytes > 64 * 1024 * 1024)
                throw IOException("卡带成员超过64 MiB预算")
            val extracted = OpticalZip.extract(archive, members[index], directory, checkpoint)
            // The folders are dropped from the name, so "games/a.nes" yields "a.nes".
            return extracted to members[index].name.substringAfterLast('/')
        }

        val members = SmallSevenZip.entries(archive, checkpoint)
        val index = singleMember(members.map { it.name }) ?: return null
        val extracted = SmallSevenZip.extract(archive, members[index], directory, checkpoint)
        return extracted to members[index].name.substringAfterLast('/')
    }

    @JvmStatic
    fun singleMember(names: List<String>): Int? {
        // Directory entries, dot-files and __MACOSX entries at any depth are skipped. The kept
        // values are indices into the original list, so they map back to the members.
        val files = names.mapIndexedNotNull { index, name ->
            val leaf = name.substringAfterLast('/')
            if (!name.endsWith('/') && !leaf.startsWith('.') &&
                !name.startsWith("__MACOSX/") && !name.contains("/__MACOSX/")
            ) index else null
        }
        // Having no candidates and having several both give null; ["a.nes", "b.nes"] returns null.
        if (files.size != 1) return null
        // The extension is lowercased, so "GAME.NES" matches "nes".
        val extension = names[files[0]].substringAfterLast('.', "").lowercase()
        val cartridgeExtensions = ROMIdentification.CARTRIDGE_EXTENSIONS +
            setOf("nes", "fds", "qd", "z64", "v64", "n64", "pce", "a26", "a52", "a78", "car")
        // A lone file with an unlisted extension still gives null, while ["x/", "x/a.pce"] gives
        // 1.
        return files[0].takeIf { extension in cartridgeExtensions }
    }
}
