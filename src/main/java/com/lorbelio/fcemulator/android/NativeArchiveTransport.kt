/*
 * Native archive access through fcnes_jni: identifying an archive, listing its entries, and
 * extracting chosen members to output paths. Each operation takes either one input path or an
 * array of volume paths, and the password variants add the password as raw bytes. Listing and
 * extraction take a maximumMemberBytes limit and a Checkpoint the native side can call back into
 * during long work. The extract functions also take a sourceIdentity string alongside the input.
 */
package com.lorbelio.fcemulator.android

internal object NativeArchiveTransport {
    /**
     * A fun interface, so callers can pass a Kotlin lambda as the Checkpoint.
     */
    fun interface Checkpoint { fun check() }

    @JvmStatic external fun identity(input: String): String
    /**
     * The volume form takes every part path together.
     */
    @JvmStatic external fun identityVolumes(inputs: Array<String>): String
    @JvmStatic
    external fun entries(
        input: String,
        maximumMemberBytes: Long,
        checkpoint: Checkpoint
    ): Array<String>
    /**
     * The password goes in as a ByteArray rather than a String.
     */
    @JvmStatic
    external fun entriesPassword(
        input: String,
        password: ByteArray,
        maximumMemberBytes: Long,
        checkpoint: Checkpoint
    ): Array<String>
    @JvmStatic
    external fun entriesVolumes(
        inputs: Array<String>,
        maximumMemberBytes: Long,
        checkpoint: Checkpoint
    ): Array<String>
    @JvmStatic
    external fun entriesVolumesPassword(
        inputs: Array<String>,
        password: ByteArray,
        maximumMemberBytes: Long,
        checkpoint: Checkpoint
    ): Array<String>
    @JvmStatic
    external fun extract(
        input: String,
        sourceIdentity: String,
        index: Int,
        name: String,
        bytes: Long,
        maximumMemberBytes: Long,
        output: String,
        checkpoint: Checkpoint
    )
    /**
     * The batch form of extract: the single index, name, size and output become arrays, and the
     * result is a String array.
     */
    @JvmStatic
    external fun extractSelected(
        input: String,
        sourceIdentity: String,
        indices: IntArray,
        names: Array<String>,
        sizes: LongArray,
        maximumMemberBytes: Long,
        outputs: Array<String>,
        checkpoint: Checkpoint
    ): Array<String>
    @JvmStatic
    external fun extractSelectedPassword(
        input: String,
        password: ByteArray,
        sourceIdentity: String,
        indices: IntArray,
        names: Array<String>,
        sizes: LongArray,
        maximumMemberBytes: Long,
        outputs: Array<String>,
        checkpoint: Checkpoint
    ): Array<String>
    @JvmStatic
    external fun extractSelectedVolumes(
        inputs: Array<String>,
        sourceIdentity: String,
        indices: IntArray,
        names: Array<String>,
        sizes: LongArray,
        maximumMemberBytes: Long,
        outputs: Array<String>,
        checkpoint: Checkpoint
    ): Array<String>
    @JvmStatic
    external fun extractSelectedVolumesPassword(
        inputs: Array<String>,
        password: ByteArray,
        sourceIdentity: String,
        indices: IntArray,
        names: Array<String>,
        sizes: LongArray,
        maximumMemberBytes: Long,
        outputs: Array<String>,
        checkpoint: Checkpoint
    ): Array<String>

    /**
     * Loads the native library on first use of a non-constant member.
     */
    init {
        System.loadLibrary("fcnes_jni")
    }
}
