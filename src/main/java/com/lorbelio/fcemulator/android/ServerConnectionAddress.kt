package com.lorbelio.fcemulator.android

import java.net.URI

 data class ServerConnectionAddress(
    val root: String,
    val explicitIndex: Boolean,
    val assumedHTTPS: Boolean,
) {
    val isSmb: Boolean get() = root.startsWith("smb://")

    /**
     * Returns null unless HTTPS was added by parse and the host passes the local-cleartext check.
     * Otherwise it keeps the host, port and path and only switches the scheme to http.
     */
    val localHttpAlternative: String?
        get() {
            val uri = URI(root)
            return if (assumedHTTPS && RemoteAddressPolicy.isLocalCleartextHost(uri.host)) {
                URI("http", null, uri.host, uri.port, uri.path, null, null).toASCIIString()
            } else null
        }

    companion object {
        fun parse(raw: String): ServerConnectionAddress {
            val trimmed = raw.trim()
            if (
                trimmed.isEmpty() ||
                trimmed.length > 4096 ||
                trimmed.any { it == '\u0000' || it == '\r' || it == '\n' }
            ) {
                throw ServerConnectionException(ServerConnectionException.Reason.ADDRESS, "")
            }
            val assumed = !trimmed.contains("://")
            val text = if (assumed) "https://$trimmed" else trimmed
            val uri = try { URI(text) } catch (_: Exception) {
                throw ServerConnectionException(ServerConnectionException.Reason.ADDRESS, "服务器地址格式无效。")
            }
            if (
                uri.userInfo != null ||
                uri.query != null ||
                uri.fragment != null ||
                (uri.rawPath ?: "").split('/').any { it == "." || it == ".." } ||
                (uri.path ?: "").split('/').any { it == "." || it == ".." } ||
                (uri.path ?: "").contains('\\') ||
                (uri.rawPath ?: "").contains(Regex("(?i)%2f|%5c"))
            ) {
                throw ServerConnectionException(
                    ServerConnectionException.Reason.ADDRESS,
                    "请使用服务首页地址，不要包含登录信息、查询参数或游戏详情路径。",
                )
            }
            val normalizedPath = uri.path.orEmpty()
            // The path is checked before canonicalisation.
            val explicitIndex = normalizedPath.endsWith("/library.json")
            val root = try {
                canonicalRoot(text)
            } catch (error: Exception) {
                throw ServerConnectionException(
                    ServerConnectionException.Reason.ADDRESS,
                    error.message ?: "服务器地址格式无效。",
                )
            }
            // The canonical form is validated again, because normalisation could produce
            // components that the first check never saw.
            val checked = URI(root)
            if (
                checked.userInfo != null ||
                checked.query != null ||
                checked.fragment != null ||
                (checked.path ?: "").split('/').any { it == "." || it == ".." }
            ) {
                throw ServerConnectionException(ServerConnectionException.Reason.ADDRESS, "")
            }
            return ServerConnectionAddress(root, explicitIndex, assumedHTTPS = assumed)
        }

        fun canonicalRoot(raw: String): String {
            val normalized = RemoteAddressPolicy.normalizeAddress(raw)
            if (normalized.startsWith("smb://")) return normalized
            val uri = URI(normalized)
            val scheme = uri.scheme.lowercase(java.util.Locale.ROOT)
            val port = if (
                (scheme == "https" && uri.port == 443) ||
                (scheme == "http" && uri.port == 80)
            ) -1 else uri.port
            return URI(
                scheme,
                null,
                uri.host.lowercase(java.util.Locale.ROOT),
                port,
                uri.path,
                null,
                null,
            ).toASCIIString()
        }
    }
}
