/*
 * Probes an address to find which service it serves, returning candidates plus at most one issue.
 * An SMB address yields one SMB candidate without any request. Otherwise a fixed list of endpoints
 * is fetched in order, and each response is classified by status, HTML detection and JSON parsing.
 * Successes are deduplicated; endpoints answering 401 or 403 are kept as login candidates used
 * only when nothing succeeded. When nothing is found, the highest-ranked collected failure is
 * reported. A CANCELLED reason from control.check always propagates, while other check failures
 * are recorded.
 */
package com.lorbelio.fcemulator.android

import java.net.URI
import java.net.URL
import java.util.Locale

object ServerConnectionDiscovery {
    fun discover(
        address: ServerConnectionAddress,
        control: ServerConnectionHttp.Control
    ): ServerConnectionDiscoveryResult {
        // The check runs first, so a stopped control throws even for the SMB shortcut.
        control.check()
        if (address.isSmb) {
            return ServerConnectionDiscoveryResult(
                listOf(
                    ServerConnectionCandidate(
                        ServerConnectionService.SMB,
                        address.root,
                        null,
                        null,
                        false
                    )
                )
            )
        }
        // A malformed root becomes an empty result with an ADDRESS issue instead of a thrown
        // exception.
        val base = try {
            URL(address.root)
        } catch (_: Exception) {
            return ServerConnectionDiscoveryResult(
                emptyList(),
                issue(
                    ServerConnectionException.Reason.ADDRESS,
                    "服务器地址格式无效。"
                )
            )
        }

        val endpoints = if (address.explicitIndex) {
            listOf(
                Endpoint(
                    ServerConnectionService.PORTABLE,
                    URL(base, "library.json"),
                    base.toExternalForm(),
                    8 * 1024 * 1024
                )
            )
        } else {
            listOf(
                Endpoint(
                    ServerConnectionService.ROMM,
                    URL(base, "api/heartbeat"),
                    base.toExternalForm(),
                    64 * 1024
                ),
                Endpoint(
                    ServerConnectionService.PORTABLE,
                    URL(base, "library.json"),
                    base.toExternalForm(),
                    8 * 1024 * 1024
                ),
                Endpoint(
                    ServerConnectionService.PORTABLE,
                    URL(base, "library/library.json"),
                    URL(base, "library/").toExternalForm(),
                    8 * 1024 * 1024
                )
            )
        }

        // found holds confirmed services, auth holds endpoints that demanded login or refused
        // access, and failures holds every recorded exception.
        val found = mutableListOf<ServerConnectionCandidate>()
        val auth = mutableListOf<ServerConnectionCandidate>()
        val failures = mutableListOf<ServerConnectionException>()
        for (endpoint in endpoints) {
            try {
                control.check()
                val response = ServerConnectionHttp.get(
                    endpoint.url,
                    null,
                    endpoint.maximum,
                    control
                )
                control.check()
                // Redirects are not followed; they become a REDIRECT failure that carries a
                // checked target.
                if (response.status in 300..399) throw redirect(endpoint.url, response)
                // The candidate is kept and the failure is also recorded, so the loop moves on to
                // the next endpoint.
                if (response.status == 401) {
                    auth.add(ServerConnectionCandidate(endpoint.service, endpoint.root, null, null, false))
                    throw issue(
                        ServerConnectionException.Reason.AUTH,
                        "这个地址需要登录，暂时无法确认服务类型。",
                        response.status
                    )
                }
                if (response.status == 403) {
                    auth.add(ServerConnectionCandidate(endpoint.service, endpoint.root, null, null, false))
                    throw issue(
                        ServerConnectionException.Reason.PERMISSION,
                        "此地址拒绝读取，请手动选择服务后登录。",
                        response.status
                    )
                }
                if (response.status == 404) {
                    throw issue(
                        ServerConnectionException.Reason.NOT_FOUND,
                        "未找到游戏服务，请检查端口和网址路径。",
                        response.status
                    )
                }
                if (response.status != 200) {
                    throw issue(
                        ServerConnectionException.Reason.RESPONSE,
                        "服务器暂时无法提供检查响应。",
                        response.status
                    )
                }
                // A successful HTML page is rejected before any JSON parsing.
                htmlIssue(response)?.let { throw it }
                val candidate = if (endpoint.service == ServerConnectionService.ROMM) {
                    val root = PortableConnectionIndex.parseStrictJSON(response.bytes)
                    val version = root.optJSONObject("SYSTEM")?.opt("VERSION") as? String
                    // The version must be non-blank, at most 128 characters and printable ASCII
                    // (codes 32 to 126).
                    if (version.isNullOrBlank() || version.length > 128 || version.any { it.code < 32 || it.code > 126 }) {
                        throw issue(
                            ServerConnectionException.Reason.RESPONSE,
                            "尚未识别到RomM服务，请手动选择服务或修改地址。"
                        )
                    }
                    // The last argument is true or null, never false: "v5.4.1-beta" and "5.4.1"
                    // give true, while "5.4.10" gives null.
                    ServerConnectionCandidate(
                        ServerConnectionService.ROMM,
                        endpoint.root,
                        version,
                        Regex("^v?5\\.4\\.1(?:[-+].*)?$").matches(version).takeIf { it }
                    )
                } else {
                    // The parsed index is discarded. The call only validates the bytes, and a
                    // throw is caught below as a failure for this endpoint.
                    PortableConnectionIndex.parse(response.bytes, endpoint.root)
                    ServerConnectionCandidate(ServerConnectionService.PORTABLE, endpoint.root)
                }
                control.check()
                // Identical service and root pairs are added once.
                if (found.none { it.service == candidate.service && it.root == candidate.root }) {
                    found.add(candidate)
                }
            } catch (exception: ServerConnectionException) {
                // After a non-cancel failure the control is checked again; a non-cancel check
                // failure is recorded and ends the loop early.
                if (exception.reason == ServerConnectionException.Reason.CANCELLED) throw exception
                failures.add(exception)
                try {
                    control.check()
                } catch (checkFailure: ServerConnectionException) {
                    if (checkFailure.reason == ServerConnectionException.Reason.CANCELLED) throw checkFailure
                    failures.add(checkFailure)
                    break
                }
            } catch (_: Exception) {
                control.check()
                failures.add(
                    issue(
                        ServerConnectionException.Reason.RESPONSE,
                        "暂时无法读取这个服务。"
                    )
                )
            }
        }
        // A last check outside the loop; its non-cancel failure only matters when nothing was
        // found.
        try {
            control.check()
        } catch (exception: ServerConnectionException) {
            if (exception.reason == ServerConnectionException.Reason.CANCELLED) throw exception
            failures.add(exception)
        }

        return ServerConnectionDiscoveryResult(
            found.ifEmpty {
                auth.distinctBy { it.service to it.root }
            },
            if (found.isEmpty()) {
                // Report the most specific failure; earlier reasons take precedence.
                failures.minByOrNull {
                    // Reasons not listed rank Int.MAX_VALUE, and ties keep the first recorded
                    // failure. For example, AUTH from the heartbeat beats a later NOT_FOUND from
                    // library.json, and an empty failures list falls back to a generic RESPONSE
                    // issue.
                    listOf(
                        ServerConnectionException.Reason.REDIRECT,
                        ServerConnectionException.Reason.AUTH,
                        ServerConnectionException.Reason.TLS,
                        ServerConnectionException.Reason.TIMEOUT,
                        ServerConnectionException.Reason.DSM,
                        ServerConnectionException.Reason.PERMISSION,
                        ServerConnectionException.Reason.LIMIT,
                        ServerConnectionException.Reason.HTML,
                        ServerConnectionException.Reason.NETWORK,
                        ServerConnectionException.Reason.RESPONSE,
                        ServerConnectionException.Reason.NOT_FOUND
                    ).indexOf(it.reason).takeIf { index -> index >= 0 } ?: Int.MAX_VALUE
                } ?: issue(
                    ServerConnectionException.Reason.RESPONSE,
                    "暂时无法读取这个服务。"
                )
            } else {
                null
            }
        )
    }

    private fun issue(
        reason: ServerConnectionException.Reason,
        message: String,
        status: Int? = null
    ) = ServerConnectionException(reason, message, status)

    private fun redirect(
        base: URL,
        response: ServerConnectionHttp.Response
    ): ServerConnectionException {
        // The Location value is resolved against the requested URL; a missing header or one over
        // 4096 characters yields no target.
        val target = response.header("location")?.takeIf { it.length <= 4096 }?.let {
            try {
                val uri = URL(base, it).toURI()
                if (uri.scheme?.lowercase(Locale.ROOT) in listOf("http", "https") &&
                    !uri.host.isNullOrEmpty() &&
                    uri.userInfo == null &&
                    uri.query == null &&
                    uri.fragment == null
                ) {
                    // Re-parsing the ASCII form returns the target as a normalized ASCII string.
                    URI(uri.toASCIIString()).toASCIIString()
                } else {
                    null
                }
            } catch (_: Exception) {
                null
            }
        }
        return ServerConnectionException(
            ServerConnectionException.Reason.REDIRECT,
            if (target == null) {
                "服务器要求跳转，请手动填写新的服务首页后重新检查。"
            } else {
                "服务器要求跳转，请确认新的完整地址后重新检查。"
            },
            response.status,
            target
        )
    }

    private fun htmlIssue(response: ServerConnectionHttp.Response): ServerConnectionException? {
        // Parameters are dropped, so "Text/HTML; charset=utf-8" becomes "text/html".
        val mime = response.header("content-type").orEmpty()
            .substringBefore(';')
            .trim()
            .lowercase(Locale.ROOT)
        // Only the first 64 KiB is decoded, and leading whitespace is trimmed before the markup
        // check.
        val prefix = String(
            response.bytes,
            0,
            minOf(response.bytes.size, 64 * 1024),
            Charsets.UTF_8
        ).trimStart().lowercase(Locale.ROOT)
        // A page counts as HTML by its header or by its leading markup, so a JSON body sent as
        // text/html is still rejected.
        if (mime != "text/html" &&
            !prefix.startsWith("<!doctype html") &&
            !prefix.startsWith("<html")
        ) {
            return null
        }
        // All three markers must appear in the lowercased prefix before the DSM message replaces
        // the generic HTML one.
        val dsm = prefix.contains("syno.sds") &&
            prefix.contains("synology") &&
            Regex("<(?:script|link)[^>]+(?:src|href)\\s*=\\s*[\"'][^\"']*/webman/")
                .containsMatchIn(prefix)
        return issue(
            if (dsm) ServerConnectionException.Reason.DSM else ServerConnectionException.Reason.HTML,
            if (dsm) {
                "这是群晖管理页面，请填写RomM或游戏资料库的访问地址。"
            } else {
                "这个地址打开了网页，但未识别到游戏资料库。"
            }
        )
    }

    /**
     * Describes one probe: the service it would confirm, the URL to fetch, the root the candidate
     * reports, and the byte cap passed to the request.
     */
    private data class Endpoint(
        val service: ServerConnectionService,
        val url: URL,
        val root: String,
        val maximum: Int
    )
}
