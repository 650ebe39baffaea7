/*
 * Holds a connection's authentication mode, a username (kept only for "basic") and a private copy
 * of the secret, rejecting oversized or control-character input when constructed. The secret is
 * handed out only as a String to a callback, and close zeroes the copy, after which useSecret
 * throws CANCELLED.
 */
package com.lorbelio.fcemulator.android

class ServerConnectionCredentials(
    val authentication: String,
    username: String,
    secret: CharArray
) : AutoCloseable {
    val username = if (authentication == "basic") username.trim() else ""
    private var value: CharArray? = null

    init {
        if (secret.size > 4096 || username.length > 256 || username.any {
                it == '\r' || it == '\n' || it == '\u0000'
            }) {
            throw ServerConnectionException(
                ServerConnectionException.Reason.LIMIT,
                "登录信息超过本机预算或含无效字符。"
            )
        }
        // Only the trimmed username is checked here, so a name made only of spaces counts as
        // empty.
        if (authentication == "basic" && (this.username.isEmpty() || this.username.contains(':'))) {
            throw ServerConnectionException(
                ServerConnectionException.Reason.AUTH,
                "请输入有效用户名；用户名不能包含冒号。"
            )
        }
        // The caller's array is copied, so close zeroes only this object's copy and never the
        // caller's array.
        value = secret.copyOf()
    }

    fun <T> useSecret(block: (String) -> T): T {
        // Only the read is locked; block runs outside the lock, so a close during block does not
        // affect the String already built.
        val text = synchronized(this) {
            String(value ?: throw ServerConnectionException(
                ServerConnectionException.Reason.CANCELLED,
                "连接草稿已关闭。"
            ))
        }
        return block(text)
    }

    @Synchronized
    override fun close() {
        value?.fill('\u0000')
        value = null
    }

    override fun toString(): String = "Connection credentials (redacted)"

    companion object {
        fun anonymous(): ServerConnectionCredentials =
            ServerConnectionCredentials("none", "", CharArray(0))
    }
}
