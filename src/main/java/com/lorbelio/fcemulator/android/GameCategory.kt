/*
 * Normalizes a category string to one entry of PRIMARY: input is trimmed, so " 射击 " yields "射击",
 * while null, blank or unlisted values, CLASSIC included, become OTHER.
 */
package com.lorbelio.fcemulator.android

/** 游戏一级分类词表。 */
object GameCategory {
    const val CLASSIC: String = "经典"
    const val ARCADE: String = "街机"
    const val OTHER: String = "其他"

    val PRIMARY: List<String> = listOf(
        "动作",
        "闯关",
        "射击",
        "格斗",
        "冒险",
        "角色扮演",
        "策略",
        "益智",
        "体育",
        "竞速",
        "模拟",
        "多人",
        "教育",
        ARCADE,
        "破解",
        OTHER,
    )

    @JvmStatic
    fun normalize(value: String?): String {
        val trimmed = value?.trim()
        return if (trimmed.isNullOrEmpty() || "未分类" == value || trimmed !in PRIMARY) {
            OTHER
        } else {
            trimmed
        }
    }
}
