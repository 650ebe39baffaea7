/*
 * Builds and checks URLs for a RomM instance. normalizeBase turns user input into an http(s) root
 * made of scheme, host, port and path. api and image both normalize their base again before using
 * it. api appends encoded segments and query pairs under api/. image resolves a server-given
 * reference and rejects it unless it keeps the root's origin and path prefix and has at most a ts=
 * query.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.net.URI
import java.net.URL
import kotlin.jvm.JvmStatic

object RommUrls {
    @JvmStatic
    fun normalizeBase(raw: String?): String {
        val uri = URI(RemoteAddressPolicy.normalizeAddress(raw))
        require(uri.scheme == "http" || uri.scheme == "https") {
            "RomM 需要 HTTP(S) 地址"
        }
        // A trailing "/api/" is cut back, so "/romm/api/" becomes "/romm/". Any deeper API or
        // login path is then rejected.
        val path = uri.path.let { if (it.endsWith("/api/")) it.removeSuffix("api/") else it }
        require("/api/" !in path && !path.endsWith("/login/")) {
            "请输入 RomM 实例根地址，不是 API 或登录页"
        }
        // Rebuilding drops user info, query and fragment.
        return URI(uri.scheme, null, uri.host, uri.port, path, null, null).toASCIIString()
    }

    @JvmStatic
    fun api(
        base: String,
        segments: List<String>,
        query: Map<String, String> = emptyMap()
    ): URL {
        val root = URI(normalizeBase(base))
        val encodedSegments = segments.joinToString("/", transform = EncodedSegment)
        val encodedQuery = query.entries.joinToString("&", transform = QueryEntryEncoder)
        val suffix = if (encodedQuery.isEmpty()) "" else "?$encodedQuery"
        return URL("${root.toASCIIString()}api/$encodedSegments$suffix")
    }

    @JvmStatic
    fun image(base: String, raw: String): URL {
        val root = URI(normalizeBase(base))
        // Only spaces are escaped here; any other illegal character makes the URI constructor
        // throw.
        val candidate = raw.replace(" ", "%20")
        val resolved = when {
            candidate.startsWith("http://") || candidate.startsWith("https://") -> URI(candidate)
            // A leading "/" replaces the root path, and absolute URLs may point anywhere. The
            // origin and prefix check below covers both cases.
            candidate.startsWith("/") -> root.resolve(URI(candidate))
            else -> root.resolve(candidate)
        }.normalize()
        val query = resolved.rawQuery
        // Only a single short "ts=" parameter is accepted
        if (!(
            query == null ||
                query.length <= 512 &&
                query.startsWith("ts=") &&
                "&" !in query &&
                ";" !in query
        )) throw IOException("RomM 图片查询参数无效")
        // The image must stay on the instance's origin and under its base path
        if (!(
            root.scheme.equals(resolved.scheme, true) &&
                root.host.equals(resolved.host, true) &&
                RemoteUrls.effectivePort(root) == RemoteUrls.effectivePort(resolved) &&
                resolved.userInfo == null &&
                resolved.fragment == null &&
                resolved.path.startsWith(root.path)
        )) throw IOException("RomM 图片地址越出实例范围")
        return resolved.toURL()
    }
}
