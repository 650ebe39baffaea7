package com.lorbelio.fcemulator.android

import java.io.IOException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.util.Locale

/** Resolves and checks library URLs so every request stays inside the source's root. */
object RemoteUrls {
    private val ENCODED_SEPARATOR = Regex("(?i)%2f|%5c")

    /** The URI's port, or the scheme's default port when none is written. */
    @JvmStatic
    fun effectivePort(uri: URI): Int = when {
        uri.port != -1 -> uri.port
        "https".equals(uri.scheme, ignoreCase = true) -> 443
        "http".equals(uri.scheme, ignoreCase = true) -> 80
        else -> -1
    }

    /**
     * Resolves a relative library path against [base] (the index or a manifest) and refuses any
     * result outside [root]. A ".." may climb out of the base's folder but never above the root,
     * as the SMB client allows.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun resolve(base: URL, path: String, root: URL): URL {
        if (path.isEmpty() || path.length > 2048 || path.startsWith("/") || path.contains('\\') ||
            path.any { it.code < 0x20 || it.code == 0x7F }
        ) throw IOException("资料库路径必须是安全的相对路径")
        val reference = try {
            // Only spaces are escaped; any other character URI refuses makes the path invalid.
            URI(path.replace(" ", "%20"))
        } catch (error: URISyntaxException) {
            throw IOException("资料库路径格式无效", error)
        }
        if (reference.isAbsolute || reference.rawAuthority != null || reference.rawQuery != null ||
            reference.rawFragment != null || reference.rawPath.isNullOrEmpty() ||
            reference.rawPath.contains(ENCODED_SEPARATOR) || reference.path.contains('\\')
        ) throw IOException("资料库路径必须是安全的相对路径")
        val resolved = try {
            uri(base).resolve(reference).normalize()
        } catch (error: IllegalArgumentException) {
            throw IOException("资料库路径格式无效", error)
        }
        return inside(uri(root), resolved) ?: throw IOException("资料库路径越出来源根目录")
    }

    /**
     * Checks a URL kept in the catalogue (ROM, cover, firmware) or built for the management API
     * against the source as it is stored now, so a changed or foreign record is never fetched with
     * this source's credentials.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun validatedStoredURL(source: ServerConfig, url: String): URL {
        val root = try {
            URI(source.address)
        } catch (error: URISyntaxException) {
            throw IOException("资料库来源地址无效", error)
        }
        val target = try {
            URI(url)
        } catch (error: URISyntaxException) {
            throw IOException("资料库文件地址无效", error)
        }
        if (target.rawQuery != null || target.rawPath.isNullOrEmpty() ||
            target.rawPath.contains(ENCODED_SEPARATOR) || target.path.contains('\\')
        ) throw IOException("资料库文件地址无效")
        return inside(root, target.normalize()) ?: throw IOException("资料库文件地址越出来源范围")
    }

    /** Returns the URL when [target] has [root]'s origin and lies under its path, else null. */
    private fun inside(root: URI, target: URI): URL? {
        val scheme = target.scheme?.lowercase(Locale.ROOT)
        val rootPath = root.path.orEmpty().let { if (it.endsWith("/")) it else "$it/" }
        val path = target.path.orEmpty()
        val ok = (scheme == "http" || scheme == "https") &&
            scheme.equals(root.scheme, ignoreCase = true) &&
            target.host != null && target.host.equals(root.host, ignoreCase = true) &&
            effectivePort(target) == effectivePort(root) &&
            target.rawUserInfo == null && target.rawFragment == null &&
            // normalize() keeps a ".." it cannot remove, so any left over means the path climbed
            // above the server root.
            path.split('/').none { it == "." || it == ".." } &&
            path.startsWith(rootPath)
        return if (ok) URL(target.toASCIIString()) else null
    }

    private fun uri(url: URL): URI = try {
        URI(url.toExternalForm().replace(" ", "%20"))
    } catch (error: URISyntaxException) {
        throw IOException("资料库地址格式无效", error)
    }
}
