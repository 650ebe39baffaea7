/*
 * Builds and checks gateway URLs. management takes only an id that RemoteGameIdentity.parse
 * returns unchanged, an action path of "" or "/cover", and an empty query or exactly
 * name=cover.png or name=cover.jpg. It rebuilds the base from the source address, appends
 * /api/source-roms/ and the encoded id, and validates that through RemoteUrls before adding the
 * query back. saveAllowed reports whether the save sync endpoint passes the same validation.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.net.URI
import java.net.URL
import java.net.URLEncoder

internal object PortableLibraryGatewayURLs {
    fun management(
        source: ServerConfig,
        id: String,
        action: String = "",
    ): URL {
        if (RemoteGameIdentity.parse(id) != id) {
            throw IOException("资料库游戏标识无效")
        }
        val baseURL = URI(source.address)
        // For example, "/cover?name=cover.png" splits into the path "/cover" and the query
        // "name=cover.png".
        val actionPath = action.substringBefore('?')
        if (actionPath !in setOf("", "/cover")) {
            throw IOException("管理接口路径无效")
        }
        val query = action.substringAfter('?', "")
        if (
            !(
                query.isEmpty() ||
                    Regex("name=cover\\.(png|jpg)").matches(query)
            )
        ) {
            throw IOException("封面参数无效")
        }
        // URLEncoder turns spaces into "+", which is replaced with "%20" because the id is a path
        // segment.
        val encodedID =
            URLEncoder.encode(id, "UTF-8").replace("+", "%20")
        // Only scheme, host, port and path are kept, and trailing slashes are trimmed, so the base
        // path "/lib/" gives "/lib/api/source-roms/".
        val prefix =
            URI(
                baseURL.scheme,
                null,
                baseURL.host,
                baseURL.port,
                baseURL.path.trimEnd('/') + "/api/source-roms/",
                null,
                null,
            ).toASCIIString()
        val url = RemoteUrls.validatedStoredURL(source, "$prefix$encodedID$actionPath")
        return if (query.isEmpty()) {
            url
        } else {
            // The query is added only after validation, so validatedStoredURL sees the path form
            // alone.
            URL("${url.toExternalForm()}?$query")
        }
    }

    fun saveAllowed(
        source: ServerConfig,
        system: String,
        sha: String,
    ): Boolean =
        try {
            RemoteUrls.validatedStoredURL(
                source,
                RemoteSaveSyncClient.endpoint(source.address, system, sha).toString(),
            )
            true
        } catch (e: IOException) {
            false
        }
}
