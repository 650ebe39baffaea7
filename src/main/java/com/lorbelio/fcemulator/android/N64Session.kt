/*
 * Runs one Nintendo 64 game in a native core behind an opaque handle and checks the ROM, region
 * and save media against the launch declaration before starting it. The constructor inspects the
 * ROM, creates the core from the ROM, the battery media, an optional clock and an optional state,
 * and turns a failed start into an exception. After that, each public method is synchronized on
 * the session, calls ensureOpen, then forwards to one NativeN64 call with the handle. Input, frame
 * stepping, state and media export therefore never overlap on one core.
 */
package com.lorbelio.fcemulator.android

import java.nio.ByteBuffer
import java.util.Calendar

class N64Session(
    content: ByteArray,
    val launch: N64Hardware.Launch,
    media: Map<N64Hardware.Medium, ByteArray>,
    state: ByteArray?
) : EmulatorSession() {
    class IncompatibleStateException : IllegalStateException("此 Nintendo 64 即时存档与当前游戏、硬件声明或内核版本不兼容，已无法读取；游戏内存档和 Controller Pak 不受影响。")

    init {
        val inspection = NativeN64.nativeInspect(content)
        check(inspection[0] == 0) { "Nintendo 64 识别 ROM 失败（核心 ${inspection[0]}）" }
        check(inspection[1] == 1) { "Nintendo 64 资料库 ROM 必须已经规范化为 .z64 字节序。" }
        /**
         * A "europe" launch needs 2 in slot 2 and any other region needs 1, and slot 4 must also
         * pass regionMatches.
         */
        check(inspection[2] == (if (launch.region == "europe") 2 else 1) &&
            N64Hardware.regionMatches(inspection[4], launch.region)) { "Nintendo 64 ROM 地区与资料库硬件声明不符。" }
        /**
         * Each supplied medium buffer must be exactly the declared capacity, so no wrong-sized
         * save reaches the core.
         */
        check(media.all { (medium, bytes) -> bytes.size == medium.bytes }) { "Nintendo 64 电池存档的器件、端口或容量与硬件声明不符。" }
        val mediumEntries = media.entries.toList()
        val startInfo = IntArray(2)
        /**
         * The media map is flattened into parallel kind, port and buffer arrays built from one
         * entry list, so index i refers to the same medium in all three. The clock is seeded from
         * the device time only when the launch has an RTC and no state is given.
         */
        handle = NativeN64.nativeCreate(content, launch.config, IntArray(mediumEntries.size) { mediumEntries[it].key.kind },
            IntArray(mediumEntries.size) { mediumEntries[it].key.port }, Array(mediumEntries.size) { mediumEntries[it].value },
            if (launch.hasRTC && state == null) rtcTime(Calendar.getInstance()) else null, state, media.isNotEmpty(), startInfo)
        if (handle == 0L) {
            // startInfo holds the core error code and the start phase that failed
            if (state != null && startInfo[1] == 8 &&
                (startInfo[0] == 10 || startInfo[0] == 2)
            ) throw IncompatibleStateException()
            throw IllegalStateException("Nintendo 64 启动失败（核心 ${startInfo[0]}，阶段 ${startInfo[1]}）")
        }
    }

    @Synchronized
    fun setInput(port: Int, buttons: Int, stickX: Int, stickY: Int) {
        ensureOpen()
        NativeN64.nativeSetInput(handle, port, buttons, stickX, stickY)
    }

    @Synchronized
    fun run(pixels: ByteBuffer, audio: ShortArray, result: LongArray) {
        ensureOpen()
        NativeN64.nativeRun(handle, pixels, audio, result)
    }

    @Synchronized
    fun flushVideo(pixels: ByteBuffer, result: LongArray) {
        ensureOpen()
        NativeN64.nativeFlushVideo(handle, pixels, result)
    }

    @Synchronized
    fun terminalDetail(): String {
        ensureOpen()
        return NativeN64.nativeTerminalDetail(handle)
    }

    @Synchronized
    fun executionInfo(): String {
        ensureOpen()
        return NativeN64.nativeExecutionInfo(handle)
    }

    @Synchronized
    fun phaseTimes(out: LongArray) {
        ensureOpen()
        NativeN64.nativePhaseTimes(handle, out)
    }

    @Synchronized
    fun saveState(): ByteArray {
        ensureOpen()
        return NativeN64.nativeSaveState(handle)
    }

    @Synchronized
    fun checkpoint(): Pair<ByteArray, Map<N64Hardware.Medium, ByteArray>> = saveState() to exportMedia()

    @Synchronized
    fun exportMedia(): Map<N64Hardware.Medium, ByteArray> {
        ensureOpen()
        // Export follows launch.media, so each declared medium is read back at its declared size.
        return launch.media.associateWith { medium -> NativeN64.nativeExportMedium(handle, medium.kind, medium.port, medium.bytes) }
    }

    override fun destroy(handle: Long) = NativeN64.nativeDestroy(handle)

    override fun closedMessage(): String = "Nintendo 64 会话已停止。"

    companion object {
        private fun bcd(value: Int) = (((value / 10 % 10) shl 4) or (value % 10)).toByte()

        /** Encodes the clock as BCD bytes: second, minute, hour (with bit 7 set), day, weekday, month, year, century. */
        @JvmStatic
        fun rtcTime(now: Calendar): ByteArray {
            // The clone leaves the caller's Calendar untouched when it is reset below.
            val calendar = now.clone() as Calendar
            // Outside 1901..2099 the clock falls back to 2000-01-01 00:00:00, so the year and
            // century bytes stay in range.
            if (calendar.get(Calendar.YEAR) !in 1901..2099) {
                calendar.clear()
                calendar.set(2000, 0, 1, 0, 0, 0)
            }
            val year = calendar.get(Calendar.YEAR)
            // Example, 2024-03-05 13:07:09 on a Tuesday gives 0x09, 0x07, 0x93, 0x05, 0x02, 0x03,
            // 0x24, 0x01. DAY_OF_WEEK and MONTH are shifted to start at 0 and 1, and 2024 gives
            // century (2024-1900)/100 = 1.
            return byteArrayOf(bcd(calendar.get(Calendar.SECOND)), bcd(calendar.get(Calendar.MINUTE)),
                (0x80 or bcd(calendar.get(Calendar.HOUR_OF_DAY)).toInt()).toByte(), bcd(calendar.get(Calendar.DAY_OF_MONTH)),
                bcd(calendar.get(Calendar.DAY_OF_WEEK) - 1), bcd(calendar.get(Calendar.MONTH) + 1),
                bcd(year % 100), bcd((year - 1900) / 100))
        }
    }
}
