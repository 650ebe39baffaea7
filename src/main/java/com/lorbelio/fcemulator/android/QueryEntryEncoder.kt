/*
 * Encodes one query entry as key=value, form-encoding both sides so a space becomes '+'.
 */
package com.lorbelio.fcemulator.android

import java.net.URLEncoder

internal object QueryEntryEncoder : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(entry: Map.Entry<String, String>): CharSequence =
        "${URLEncoder.encode(entry.key, "UTF-8")}=${URLEncoder.encode(entry.value, "UTF-8")}"
}
