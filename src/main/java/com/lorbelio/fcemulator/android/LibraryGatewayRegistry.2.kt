package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File
import java.io.IOException

/** Checks that the content can be run by the core its game declares, without keeping it open. */
internal fun admitGatewayRuntime(
    context: Context,
    game: Game,
    file: File?,
    sha: String,
    assetBytes: ByteArray?
) {
    // Only NES cartridges and FDS disks are checked here by probing the NES core; other systems
    // are checked through their dependency validation instead.
    if (game.system == "nes" || game.isFDS) {
        // Asset bytes take precedence; without them a file must be given, or requireNotNull
        // throws.
        val bytes = assetBytes ?: GameLibrary.readContentFile(
            requireNotNull(file)
        )
        // Disk content is always identified under an .fds name; a cartridge without a file falls
        // back to a fixed name.
        val name = if (game.isFDS) "runtime.fds" else (file?.name ?: "builtin.nes")
        val result = NativeROMIdentify.identify(bytes, name, "nes")
        if (!result.isIdentified) {
            throw IOException(
                "NES/FDS 内容识别失败：${result.errorCode ?: result.status}"
            )
        }
        if (result.system != "nes") {
            throw IOException(
                "主机声明与内容不一致：声明 ${game.system}，识别为 ${result.system}"
            )
        }
        // A missing manifest or mapper becomes -1, which the mapper check below always rejects.
        val mapper = result.manifest?.optInt("mapper", -1) ?: -1
        // A disk image needs both a disk extension and a disk format in the identification details.
        val actualFDS = result.canonicalExtension in setOf("fds", "qd") &&
            result.document.optJSONObject("details")
                ?.optJSONObject("nes")
                ?.optString("format") in setOf("FDS", "QD")
        if (game.isFDS) {
            // A declared FDS game must identify as a disk image and report mapper 20.
            if (!actualFDS || mapper != 20) {
                throw IOException("FDS 声明与实际磁碟格式不一致")
            }
        } else if (actualFDS || result.canonicalExtension != "nes") {
            throw IOException("NES 卡带声明与实际媒体格式不一致")
        }
        // A negative declared mapper accepts any identified mapper.
        if (mapper < 0 || game.mapper >= 0 && mapper != game.mapper) {
            throw IOException("Mapper 与实际内容不一致：声明 ${game.mapper}，识别为 $mapper")
        }
        val handle = if (game.isFDS) {
            NativeNes.nativeCreateFds(bytes, FdsBiosStore.read(context))
        } else {
            NativeNes.nativeCreate(bytes, null)
        }
        // A zero handle means the core refused; a created handle is destroyed at once because this
        // only probes.
        if (handle == 0L) throw IOException("核心拒绝此运行内容")
        NativeNes.nativeDestroy(handle)
    } else {
        if (file == null) throw IOException("此系统需要本机运行文件")
        // Only non-Romm arcade games pass security bytes.
        val securityBytes = if (!game.isRomm && game.isArcade) {
            Cps3KeyStore.arcadeSecurity(context, game.arcadeDriverID)
        } else {
            null
        }
        RommContentPreparation.validateDependencies(
            context, game, file, sha, securityBytes
        )
    }
}
