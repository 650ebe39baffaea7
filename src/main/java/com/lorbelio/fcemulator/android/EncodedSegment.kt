/*
 * Percent-encodes one URL path segment after rejecting empty, ".", ".." and NUL-containing
 * segments.
 */
package com.lorbelio.fcemulator.android

import java.net.URLEncoder

internal object EncodedSegment : (String) -> CharSequence {
    override fun invoke(segment: String): CharSequence {
        require(segment.isNotEmpty() && segment != "." && segment != ".." && '\u0000' !in segment) {
            "RomM API 路径无效"
        }
        // URLEncoder turns spaces into '+', which paths don't read as a space. A literal '+' is
        // already %2B, so only spaces change: "a b" becomes "a%20b".
        return URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
    }
}
