/*
 * An IOException whose message is chosen by its reason code; any unrecognized reason, such as
 * "invalid", gets the default message.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommCloudSaveException(val reason: String) : IOException(when (reason) {
    "permission" -> "此操作缺少RomM存档或设备权限，请更新Token后重试"
    "conflict" -> "云端和本机有不同进度，双方原件保留，请明确选择版本"
    "incompatible" -> "此存档不属于当前内容或兼容核心格式"
    "changed" -> "账户、游戏或本机存档已变化，请刷新后重试"
    else -> "RomM存档的身份、格式或摘要无效"
})
