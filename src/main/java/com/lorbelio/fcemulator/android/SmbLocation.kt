/*
 * Parses and builds smb URLs for a library source made of host, port, share and root folder, and
 * maps files beneath it to and from relative paths. parse checks a source address,
 * normalizedAddress and childURL rebuild URLs from the stored parts, and relativePath turns a file
 * URL back into the relative form that childURL accepts. Folders below the share are kept joined
 * by backslashes. components refuses a backslash inside a segment, so splitting on it gives back
 * the original segments.
 */
package com.lorbelio.fcemulator.android

import java.net.URI
import java.util.Locale

/**
 * Instances come only from parse or parseFile, so share is nonempty and no stored segment is ".",
 * ".." or holds a backslash or NUL.
 */
class SmbLocation private constructor(
    val host: String,
    val port: Int,
    val share: String,
    val rootPath: String
) {
    fun normalizedAddress(): String {
        val path = buildString {
            append('/')
            append(share)
            if (rootPath.isNotEmpty()) {
                for (part in rootPath.split("\\")) {
                    append('/')
                    append(part)
                }
            }
            append('/')
        }
        // The multi-argument URI constructor quotes characters not allowed in a path, and
        // toASCIIString escapes non-ASCII ones.
        return URI("smb", null, host.lowercase(Locale.ROOT), if (port == 445) -1 else port, path, null, null)
            .toASCIIString()
    }

    fun childURL(relativePath: String): String {
        val path = buildString {
            append('/')
            append(share)
            if (rootPath.isNotEmpty()) {
                for (part in rootPath.split("\\")) {
                    append('/')
                    append(part)
                }
            }
            for (part in validateRelative(relativePath)) {
                append('/')
                append(part)
            }
        }
        return URI("smb", null, host.lowercase(Locale.ROOT), if (port == 445) -1 else port, path, null, null)
            .toASCIIString()
    }

    fun relativePath(childURL: String): String {
        val child = parseFile(childURL)
        if (!host.equals(child.host, ignoreCase = true) ||
            port != child.port ||
            share != child.share
        ) {
            throw IllegalArgumentException("SMB 文件越出资料库来源")
        }
        val prefix = if (rootPath.isEmpty()) "" else "$rootPath\\"
        // The length check throws when the URL names the root folder itself, or only the share
        // when the root is empty.
        if (!child.rootPath.startsWith(prefix) || child.rootPath.length <= prefix.length) {
            throw IllegalArgumentException("SMB 文件越出资料库根目录")
        }
        return child.rootPath.substring(prefix.length)
    }

    companion object {
        @JvmStatic
        fun parse(value: String): SmbLocation {
            val uri = URI(value)
            if (!"smb".equals(uri.scheme, ignoreCase = true) ||
                uri.host == null ||
                uri.userInfo != null ||
                uri.query != null ||
                uri.fragment != null
            ) {
                throw IllegalArgumentException("SMB 地址格式无效")
            }
            val parts = components(uri.path)
            if (parts.isEmpty()) throw IllegalArgumentException("SMB 地址必须包含共享名称")
            val root = buildString {
                for (index in 1 until parts.size) {
                    if (isNotEmpty()) append('\\')
                    append(parts[index])
                }
            }
            // A URL with no port means the default 445.
            val port = if (uri.port < 0) 445 else uri.port
            if (port !in 1..65535) throw IllegalArgumentException("SMB 端口无效")
            return SmbLocation(uri.host, port, parts[0], root)
        }

        private fun parseFile(value: String): SmbLocation {
            val uri = URI(value)
            if (!"smb".equals(uri.scheme, ignoreCase = true) ||
                uri.host == null ||
                uri.userInfo != null ||
                uri.query != null ||
                uri.fragment != null
            ) {
                throw IllegalArgumentException("SMB 文件地址格式无效")
            }
            val parts = components(uri.path)
            // A file URL needs the share plus at least one more segment.
            if (parts.size < 2) throw IllegalArgumentException("SMB 文件路径无效")
            val root = buildString {
                for (index in 1 until parts.size) {
                    if (isNotEmpty()) append('\\')
                    append(parts[index])
                }
            }
            return SmbLocation(uri.host, if (uri.port < 0) 445 else uri.port, parts[0], root)
        }

        /**
         * Works on the decoded path, so an escaped backslash or NUL is refused too. Empty segments
         * from doubled or trailing slashes are dropped, not rejected.
         */
        private fun components(path: String?): List<String> {
            if (path == null) return emptyList()
            return path.split('/').filter { component ->
                if (component.isEmpty()) return@filter false
                if (component == "." || component == ".." ||
                    component.contains('\\') || component.indexOf('\u0000') >= 0
                ) {
                    throw IllegalArgumentException("SMB 路径不安全")
                }
                true
            }
        }

        /**
         * Either slash counts as a separator, but unlike components an empty segment such as in
         * a//b or a trailing slash throws.
         */
        private fun validateRelative(path: String?): List<String> {
            if (path.isNullOrEmpty() || path.startsWith("\\") || path.startsWith("/")) {
                throw IllegalArgumentException("SMB 相对路径无效")
            }
            return path.replace('\\', '/').split('/').map { component ->
                if (component.isEmpty() || component == "." || component == ".." ||
                    component.indexOf('\u0000') >= 0
                ) {
                    throw IllegalArgumentException("SMB 相对路径不安全")
                }
                component
            }
        }
    }
}
