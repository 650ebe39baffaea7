package com.lorbelio.fcemulator.android

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

/** Normal form of library addresses and the rule for where plain HTTP is allowed. */
object RemoteAddressPolicy {
    private val IPV4 = Regex("([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})")

    /**
     * Returns the address in the one form sources are stored and compared in: http, https or smb,
     * a host, no user info, query or fragment, and a folder path ending in "/". A typed
     * ".../library.json" names the index, so its folder is the library root. Failures carry a
     * message that can be shown to the user.
     */
    @JvmStatic
    fun normalizeAddress(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) throw IllegalArgumentException("请输入服务器地址")
        if (text.length > 4096 || text.any { it.code < 0x20 || it.code == 0x7F }) {
            throw IllegalArgumentException("服务器地址包含无效字符")
        }
        val uri = try {
            URI(text.replace(" ", "%20"))
        } catch (_: URISyntaxException) {
            throw IllegalArgumentException("服务器地址格式无效")
        }
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        if (scheme != "http" && scheme != "https" && scheme != "smb") {
            throw IllegalArgumentException("服务器地址必须以 http://、https:// 或 smb:// 开头")
        }
        if (uri.isOpaque || uri.host.isNullOrEmpty()) {
            throw IllegalArgumentException("服务器地址缺少主机名")
        }
        if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) {
            throw IllegalArgumentException("服务器地址不能包含登录信息、查询参数或片段")
        }
        if (uri.port == 0 || uri.port > 65535) throw IllegalArgumentException("服务器端口无效")
        val path = uri.path.orEmpty()
        if (path.split('/').any { it == "." || it == ".." } || path.contains('\\')) {
            throw IllegalArgumentException("服务器路径包含不安全的目录或分隔符")
        }
        if (scheme == "smb") {
            // The SMB form (share required, port 445 dropped, host lowercased) is SmbLocation's.
            return try {
                SmbLocation.parse(uri.toASCIIString()).normalizedAddress()
            } catch (error: IllegalArgumentException) {
                throw IllegalArgumentException(error.message ?: "SMB 地址格式无效")
            }
        }
        val folder = (if (path.endsWith("/library.json")) path.removeSuffix("library.json") else path)
            .let { if (it.endsWith("/")) it else "$it/" }
        return URI(scheme, null, uri.host, uri.port, folder, null, null).toASCIIString()
    }

    /**
     * Hosts where plain HTTP is accepted: this device (loopback), private and link-local
     * addresses, "localhost" and ".local" names. Names are judged by their text alone; nothing is
     * looked up.
     */
    @JvmStatic
    fun isLocalCleartextHost(host: String?): Boolean {
        val name = host?.trim()?.removePrefix("[")?.removeSuffix("]")?.lowercase(Locale.ROOT)?.removeSuffix(".")
        if (name.isNullOrEmpty()) return false
        if (name == "localhost" || name.endsWith(".localhost") || name.endsWith(".local")) return true
        IPV4.matchEntire(name)?.let { match ->
            val octets = match.groupValues.drop(1).map { it.toInt() }
            if (octets.any { it > 255 }) return false
            val (a, b) = octets
            return a == 127 || a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) ||
                (a == 169 && b == 254)
        }
        if (':' in name) {
            val address = name.substringBefore('%')
            return address == "::1" || address == "0:0:0:0:0:0:0:1" ||
                // fe80::/10 link-local and fc00::/7 unique local addresses.
                Regex("fe[89ab][0-9a-f]:.*").matches(address) ||
                Regex("f[cd][0-9a-f]{2}:.*").matches(address)
        }
        return false
    }
}
