/*
 * Turns a CPS3 BIOS, a raw CD image and an 8-byte key into a runnable package through native code,
 * then checks what native code reports before returning it. prepare reserves a budget and creates
 * a private working directory. It then runs install with the caller's checkpoint hooked in,
 * validates the driver, family and length triple, and cross-checks the driver against
 * NativeArcadeRepair. Any failure, including an exception from the checkpoint, deletes the working
 * directory; only a fully validated result keeps it.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.io.IOException
import java.util.UUID

import kotlin.jvm.JvmStatic

internal object NativeCps3Installation {
    init { System.loadLibrary("fcnes_jni") }

    data class Prepared(
        val file: File,
        val driver: String,
        val family: String,
        val key: ByteArray
    )

    /**
     * Lets native install call back into Kotlin so the caller's checkpoint runs during the native
     * step.
     */
    fun interface Checkpoint { fun check() }

    fun inspect(file: File): String = inspectBIOS(file.absolutePath)

    fun prepare(
        bios: File,
        rawCD: File,
        key: ByteArray,
        directory: File,
        checkpoint: () -> Unit
    ): Prepared {
        if (key.size != 8) {
            throw IOException("CPS3安装需要当前材料中唯一8字节key")
        }
        // 536,870,912 bytes is 512 MiB. The same figure is passed to install as maximum and bounds
        // the reported length.
        RommPreparationBudget.reserve(536_870_912L)
        // Unique working directory owned by this preparation; removed unless the result is kept.
        val owned = File(directory, "cps3-install-${UUID.randomUUID()}")
        // mkdir returns false if the randomly named directory already exists, so an existing
        // directory is never reused.
        if (!owned.mkdir()) throw IOException("无法独占创建CPS3安装事务目录")
        val outputDirectory = File(owned, "installation")
        var retainedSuccessfully = false
        try {
            checkpoint()
            val result = install(
                bios.absolutePath,
                rawCD.absolutePath,
                key,
                outputDirectory.absolutePath,
                536_870_912L,
                Checkpoint { checkpoint() }
            )
            checkpoint()
            val packageFile = File(outputDirectory, "package.fcc3")
            // Expected result: driver, family, package length in bytes.
            val exactLength = result.getOrNull(2)?.toLongOrNull()
            // The size test comes first, so result[0] and result[1] are read only when three
            // entries exist. A missing or non-numeric length makes exactLength null, which fails
            // the range test. Example: ["abc_1", "f", "4096"] passes only if package.fcc3 is a
            // regular file of exactly 4096 bytes.
            if (
                result.size != 3 ||
                !("[a-z0-9_]{1,64}".toRegex().matches(result[0])) ||
                result[1].isEmpty() || exactLength !in
                    1L..536_870_912L ||
                !PrivateMediaFile.regular(packageFile) ||
                packageFile.length() != exactLength
            ) throw IOException("CPS3安装返回无效规范运行包")
            if (NativeArcadeRepair.cps3Driver(packageFile.absolutePath) != result[0]) {
                throw IOException("CPS3安装输出与已识别driver不符")
            }
            retainedSuccessfully = true
            // Copies the key so later changes to the caller's array don't alter the result. The
            // package stays under owned/installation.
            return Prepared(packageFile, result[0], result[1], key.copyOf())
        } finally { if (!retainedSuccessfully) owned.deleteRecursively() }
    }

    @JvmStatic private external fun inspectBIOS(path: String): String
    @JvmStatic private external fun install(
        bios: String,
        rawCd: String,
        key: ByteArray,
        work: String,
        maximum: Long,
        checkpoint: Checkpoint
    ): Array<String>
}
