/*
 * Stores a connection status per source in private preferences and turns it into display text. The
 * status is keyed by a digest of the source's authorization, so a changed authorization starts
 * with no stored status.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

internal object ServerConnectionStatus {
    private const val PREFS = "fc-server-connection-status"

    private fun key(source: ServerConfig): String =
        RommIdentity.digest(RommAccountAuthorization.work(source).toString())

    fun mark(
        context: Context,
        source: ServerConfig,
        value: String
    ) {
        // Values outside the five known states are ignored.
        if (value !in setOf("connected", "syncing", "login", "offline", "stopped")) {
            return
        }
        // If the stored source is missing the call just returns, and any exception while looking
        // it up or writing is swallowed.
        try {
            // A snapshot whose authorization no longer matches the stored
            // source must not overwrite its status.
            val current = ServerConfig.find(context, source.id) ?: return
            if (RommAccountAuthorization.work(current) !=
                RommAccountAuthorization.work(source)
            ) {
                return
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(key(source), value)
                .apply()
        } catch (error: Exception) {
        }
    }

    /**
     * If nothing is stored or the value is unknown, a RomM source without a verified account gets
     * the verify prompt; every other source reads as connected.
     */
    fun label(context: Context, source: ServerConfig): String {
        return when (
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(key(source), null)
        ) {
            "connected" -> "已连接"
            "syncing" -> "同步中"
            "login" -> "需要重新登录"
            "offline" -> "暂时无法连接"
            "stopped" -> "已连接，资料待同步"
            else -> if (source.isRomm() && !source.hasVerifiedRommAccount) {
                "需要验证登录或同步资料"
            } else {
                "已连接"
            }
        }
    }

    /**
     * RomM is checked before SMB support, so a source that matches both reads as RomM.
     */
    fun service(source: ServerConfig): String = when {
        source.isRomm() -> "RomM"
        SmbLibraryClient.supports(source) -> "共享文件夹（SMB）"
        else -> "游戏资料库"
    }
}
