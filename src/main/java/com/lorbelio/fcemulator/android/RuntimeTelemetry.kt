/*
 * Keeps the latest runtime performance snapshot as a JSON string in private shared preferences,
 * accepting at most one write every ten seconds, and mirrors that JSON plus a readable text
 * rendering into an app-specific external "diagnostics" directory. The short record overload
 * forwards NaN core timings, so the long overload leaves the core-timing fields out. description
 * later parses the stored JSON back into localized lines. Both record overloads are synchronized
 * on the object, so the throttle check and update happen under one lock, and every capture or
 * export exception is swallowed.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object RuntimeTelemetry {
    private const val PREFERENCES = "fc-runtime-telemetry-v1"
    private const val KEY_SNAPSHOT = "latest"
    /**
     * Elapsed-realtime of the last accepted write, kept only in memory. Because it starts at 0,
     * calls made within the first 10 000 ms after boot are also rejected by the throttle.
     */
    private var lastWriteElapsed: Long = 0L

    @JvmStatic
    @Synchronized
    fun record(
        context: Context,
        game: Game?,
        sessionMillis: Long,
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long
    ) {
        // A NaN mean fails the isFinite check in the long overload, so snapshots from this path
        // carry no core-timing fields.
        record(
            context, game, sessionMillis, fps, underruns, missedDeadlines, memoryBytes,
            Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN
        )
    }

    @JvmStatic
    @Synchronized
    fun record(
        context: Context,
        game: Game?,
        sessionMillis: Long,
        fps: Double,
        underruns: Int,
        missedDeadlines: Long,
        memoryBytes: Long,
        meanCoreMilliseconds: Double,
        p95CoreMilliseconds: Double,
        p99CoreMilliseconds: Double,
        worstCoreMilliseconds: Double,
        nominalFramesPerSecond: Double
    ) {
        val now = SystemClock.elapsedRealtime()
        // 最多每 10 秒写入一次快照
        if (now - lastWriteElapsed < 10_000) return
        // The timestamp is set before the try, so even a failed capture blocks further attempts
        // for the next 10 seconds.
        lastWriteElapsed = now
        try {
            val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            val thermal = power?.currentThermalStatus ?: -1
            val snapshot = JSONObject().apply {
                put("schemaVersion", 2)
                put("capturedAt", System.currentTimeMillis())
                // A null game stores empty strings for the id, title and system.
                put("gameID", game?.id ?: "")
                put("game", game?.displayTitle() ?: "")
                put("system", game?.system ?: "")
                // Negative counters are clamped, so for example -5 is stored as 0.
                put("sessionMillis", sessionMillis.coerceAtLeast(0))
                put("fps", fps)
                put("audioUnderruns", underruns.coerceAtLeast(0))
                put("missedDeadlines", missedDeadlines.coerceAtLeast(0))
                put("heapBytes", memoryBytes.coerceAtLeast(0))
                // Only the mean is validated, and the other four timings are written as given.
                // org.json rejects non-finite doubles, so a NaN or infinite fps or timing here
                // throws and the catch below drops the whole snapshot.
                if (meanCoreMilliseconds.isFinite() && meanCoreMilliseconds >= 0) {
                    put("meanCoreMilliseconds", meanCoreMilliseconds)
                    put("p95CoreMilliseconds", p95CoreMilliseconds)
                    put("p99CoreMilliseconds", p99CoreMilliseconds)
                    put("worstCoreMilliseconds", worstCoreMilliseconds)
                    put("nominalFramesPerSecond", nominalFramesPerSecond)
                }
                put("thermalStatus", thermal)
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
                put("sdk", Build.VERSION.SDK_INT)
            }
            // apply updates the in-memory preferences at once, so the description call made while
            // mirroring already sees this snapshot.
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_SNAPSHOT, snapshot.toString())
                .apply()
            mirrorForDevicePull(context, snapshot.toString())
        } catch (_: Exception) {
            // 诊断信息永远不能影响游戏循环。
        }
    }

    private fun mirrorForDevicePull(context: Context, json: String) {
        try {
            // If external app storage is unavailable, getExternalFilesDir gives null and nothing
            // is mirrored.
            val directory = File(context.getExternalFilesDir(null) ?: return, "diagnostics")
            if (!directory.isDirectory && !directory.mkdirs()) return
            write(File(directory, "runtime-snapshot.json"), json)
            // The text file is rendered from the preferences entry just applied, not from the json
            // argument.
            write(File(directory, "runtime-snapshot.txt"), description(context))
        } catch (_: Exception) {
            // 调试导出失败不能影响运行时记录。
        }
    }

    @Throws(IOException::class)
    private fun write(file: File, text: String) {
        // The file is truncated and rewritten in UTF-8, and use closes the stream even if the
        // write throws.
        FileOutputStream(file).use { it.write(text.toByteArray(StandardCharsets.UTF_8)) }
    }

    @JvmStatic
    fun description(context: Context): String {
        val raw = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_SNAPSHOT, "").orEmpty()
        // The "" default and orEmpty both route a missing or null entry to the hint message.
        if (raw.isEmpty()) {
            return AppLanguage.text(
                context,
                "尚无运行快照。启动任意游戏约 1 秒后再查看。",
                "No runtime snapshot yet. Run any game for about one second, then return here."
            )
        }
        return try {
            val value = JSONObject(raw)
            // Dates are formatted in the device's default locale and time zone.
            val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            // listOfNotNull drops the core-timing line when that field is absent, and the
            // remaining lines are joined with newlines.
            listOfNotNull(
                AppLanguage.text(context, "游戏：", "Game: ") + value.optString("game", ""),
                AppLanguage.text(context, "系统：", "System: ") + value.optString("system", "").uppercase(Locale.ROOT),
                AppLanguage.text(context, "会话时长：", "Session: ") + String.format(Locale.ROOT, "%.1f s", value.optLong("sessionMillis") / 1000.0),
                "FPS: " + String.format(Locale.ROOT, "%.2f", value.optDouble("fps")) +
                    if (value.has("nominalFramesPerSecond")) {
                        " / " + String.format(Locale.ROOT, "%.3f", value.optDouble("nominalFramesPerSecond")) + " nominal"
                    } else "",
                AppLanguage.text(context, "音频欠载：", "Audio underruns: ") + value.optInt("audioUnderruns"),
                AppLanguage.text(context, "超时帧：", "Missed deadlines: ") + value.optLong("missedDeadlines"),
                AppLanguage.text(context, "Java 堆：", "Java heap: ") + String.format(Locale.ROOT, "%.1f MiB", value.optLong("heapBytes") / 1048576.0),
                if (value.has("meanCoreMilliseconds")) {
                    AppLanguage.text(context, "核心耗时 平均/P95/P99/最慢：", "Core mean/P95/P99/worst: ") +
                        String.format(
                            Locale.ROOT,
                            "%.2f / %.2f / %.2f / %.2f ms",
                            value.optDouble("meanCoreMilliseconds"),
                            value.optDouble("p95CoreMilliseconds"),
                            value.optDouble("p99CoreMilliseconds"),
                            value.optDouble("worstCoreMilliseconds")
                        )
                } else null,
                AppLanguage.text(context, "热状态：", "Thermal status: ") + value.optInt("thermalStatus", -1),
                AppLanguage.text(context, "设备：", "Device: ") + value.optString("device", "") + " / API " + value.optInt("sdk"),
                AppLanguage.text(context, "采集：", "Captured: ") + formatter.format(Date(value.optLong("capturedAt")))
            ).joinToString("\n")
        } catch (_: Exception) {
            // Reached when the stored string is not valid JSON or when formatting throws.
            AppLanguage.text(context, "运行快照已损坏。", "The runtime snapshot is corrupt.")
        }
    }
}
