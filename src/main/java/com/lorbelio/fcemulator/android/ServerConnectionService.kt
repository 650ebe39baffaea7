/*
 * Lists the service kinds for setup, each with a display label and a provider id.
 */
package com.lorbelio.fcemulator.android

/** A source service recognized by the setup workflow. */
enum class ServerConnectionService(
    val label: String
) {
    ROMM("RomM"),
    PORTABLE("游戏资料库"),
    SMB("共享文件夹（SMB）");

    /**
     * SMB shares the portableLibrary provider with PORTABLE; only ROMM maps to romm.
     */
    val provider: String
        get() = if (this == ROMM) "romm" else "portableLibrary"

    fun displayLabel(
        translate: (String, String) -> String = { zh, _ -> zh }
    ): String {
        return when (this) {
            ROMM -> label
            PORTABLE -> translate(label, "Game library")
            SMB -> translate(label, "Shared folder (SMB)")
        }
    }
}
