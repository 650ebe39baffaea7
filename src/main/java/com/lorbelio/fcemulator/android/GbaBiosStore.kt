/*
 * Reads, installs and deletes a single BIOS file under the app's files directory, holding
 * PrivateDependencyTransaction.lock for each file operation. Every read and install passes through
 * validate, so a file with the wrong size or hash surfaces as an IOException rather than being
 * returned.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

import java.io.File
import java.io.IOException

import kotlin.jvm.JvmStatic

/** Stores and validates the Game Boy Advance BIOS file. */
object GbaBiosStore {
  const val SHA256 = "fd2547724b505f487e6dcb29ec2ecff3af35a841a77ab2e85fd87350abd36570"

  @JvmStatic fun file(context: Context): File =
    File(File(context.filesDir, "bios"), "gba_bios.bin")

  @JvmStatic fun isInstalled(context: Context): Boolean =
    try { read(context) != null } catch (_: Exception) { false }

  @Throws(IOException::class)
  @JvmStatic fun read(context: Context): ByteArray? = synchronized(PrivateDependencyTransaction.lock) {
    AppStorage.readIfPresent(file(context))?.also(::validate)
  }

  @Throws(IOException::class)
  @JvmStatic fun install(context: Context, data: ByteArray?) {
    synchronized(PrivateDependencyTransaction.lock) {
      // Validation comes before the write, so rejected data never replaces an existing file. The
      // re-read inside the lock works because synchronized is reentrant.
      validate(data)
      AppStorage.writeAtomically(file(context), data)
      if (read(context) == null) throw java.io.IOException("Game Boy Advance BIOS 写入后读不回")
    }
  }

  @JvmStatic fun remove(context: Context) {
    synchronized(PrivateDependencyTransaction.lock) {
      val target = file(context)
      // A missing target is ignored, and the result of delete is not checked.
      if (target.isFile) target.delete()
    }
  }

  @Throws(IOException::class)
  @JvmStatic fun validate(data: ByteArray?) {
    // Null fails here too, since null?.size is null. Exactly 16384 bytes are required before
    // hashing.
    if (data?.size != 16 * 1024) throw java.io.IOException("Game Boy Advance BIOS 必须正好为 16 KiB")
    if (SHA256 != GameLibrary.sha256(data ?: ByteArray(0)))
      throw java.io.IOException("Game Boy Advance BIOS 与 MAME 登记的官方 BIOS 身份不匹配")
  }
}
