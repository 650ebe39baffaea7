package com.lorbelio.fcemulator.android

/** One copy in a game's save history. */
class SaveHistoryEntry(
    @JvmField val id: String,
    @JvmField val date: Long,
    @JvmField val kind: Kind,
    @JvmField var pinned: Boolean,
    /** File name of the saved state. */
    @JvmField val stateFile: String,
    /** File name of the thumbnail, or null when there is none. */
    @JvmField val thumbnailFile: String?,
) {
    /**
     * wire is the stored form of a kind. Changing a value makes saved entries read back as AUTO
     * through fromWire.
     */
    enum class Kind(@JvmField val wire: String) {
        MANUAL("manual"),
        EXIT("exit"),
        BACKGROUND("background"),
        AUTO("auto"),
        BEFORE_RESTORE("beforeRestore"),
        EXISTING("existing");

        /**
         * The when is exhaustive, so a new Kind does not compile until it has a label in both
         * languages.
         */
        fun label(english: Boolean): String = when (this) {
            MANUAL -> if (english) "Saved from the menu" else "从菜单保存"
            EXIT -> if (english) "Saved on exit" else "退出时保存"
            BACKGROUND -> if (english) "Saved on leaving the app" else "离开 App 时保存"
            BEFORE_RESTORE -> if (english) "Progress before going back" else "回退前的进度"
            EXISTING -> if (english) "Save from an earlier version" else "升级前已有存档"
            AUTO -> if (english) "Saved automatically" else "自动保存"
        }

        companion object {
            /** Unknown or missing values fall back to [AUTO]. */
            @JvmStatic
            fun fromWire(value: String?): Kind = values().firstOrNull { it.wire == value } ?: AUTO
        }
    }
}
