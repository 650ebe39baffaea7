/*
 * Once a session end value is entered, asks for the play time in milliseconds. It then builds a
 * session operation from start, end, duration and the device id and asks the user to confirm it.
 */
package com.lorbelio.fcemulator.android

private class SessionEndEntryHandler(
    private val activity: RommWritebackActivity,
    private val start: String,
    private val deviceId: String
) : (String) -> Unit {
    override fun invoke(end: String) {
        val durationTitle = activity.t(
            "实际游玩毫秒数（不含暂停）",
            "Actual Play Time in Milliseconds (Excluding Pauses)"
        )
        activity.textEntry(durationTitle, "") { duration ->
            try {
                activity.confirm(activity.t(
                    "仅补记你确认的实际会话；会推进RomM最近游玩状态，不会上传本机存档。",
                    "Only record an actual session you confirm. This updates RomM's recently played status without uploading local saves."
                ), activity.operation(
                    "session",
                    RommWritebackOperation.session(start, end, duration) + ("device_id" to deviceId)
                ))
            } catch (error: Exception) {
                activity.message(activity.t("会话格式无效", "Invalid session format") + "\n\n" + (error.message ?: ""))
            }
        }
    }
}
