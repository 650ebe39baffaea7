package com.lorbelio.fcemulator.android

import android.util.Base64
import java.io.IOException
import java.nio.charset.StandardCharsets

/** Builds the Authorization header value of a portable library source. */
object RemoteAuthorization {
    /**
     * "none" sends no header (null). "basic" sends user:password in Base64, "bearer" the token as
     * it is. Values that could break the header line or the user:password pair are refused rather
     * than sent.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun header(authentication: String, username: String, password: String): String? = when (authentication) {
        ServerConfig.AUTH_NONE -> null
        ServerConfig.AUTH_BASIC -> {
            if (username.isEmpty() || username.contains(':') || username.any(Char::isISOControl) ||
                password.any(Char::isISOControl)
            ) throw IOException("用户名或密码格式无效")
            "Basic " + Base64.encodeToString(
                "$username:$password".toByteArray(StandardCharsets.UTF_8),
                Base64.NO_WRAP
            )
        }
        ServerConfig.AUTH_BEARER -> {
            // The token goes into the header unencoded, so only visible ASCII is allowed.
            if (password.isEmpty() || password.any { it.code !in 0x21..0x7E }) {
                throw IOException("Token 格式无效")
            }
            "Bearer $password"
        }
        else -> throw IOException("认证方式无效")
    }
}
