/*
 * An IOException that keeps the HTTP status and picks its message from it: fixed text for 401,
 * 403, 404 and 429, otherwise the number itself.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommHttpException(
    val status: Int,
    val requiredAccess: Boolean = false,
) : IOException(
    when (status) {
        401 -> "RomM Token 已失效，请重新验证账户"
        429 -> "RomM 请求过多，请稍后重试"
        403 -> "RomM 未授予此操作所需的读取权限"
        404 -> "RomM 对象不存在、不可见或实例路径错误"
        else -> "RomM 返回 HTTP $status"
    },
)
