/*
 * Translates UI strings: messages maps keys to text in the active language, and the reversed
 * chinese map lets Chinese source text find its key.
 */
package com.lorbelio.fcemulator.android

class UiCatalog(
    private val messages: Map<String, String>,
    chinese: Map<String, String>
) {
    private val chineseKeys: Map<String, String> =
        chinese.entries.associate { (key, value) -> value to key }

    /**
     * Tries the source as a key, then as Chinese text, falling back to that key. Otherwise returns
     * the source unchanged.
     */
    fun translate(source: String): String =
        messages[source] ?: chineseKeys[source]?.let { key -> messages[key] ?: key } ?: source

    companion object {
        private val PLACEHOLDER = Regex("""\{(\d+)\}""")

        /**
         * {0}/{1} with ["a"] gives a/{1}; null values become empty.
         */
        fun format(template: String, values: List<Any?>): String =
            PLACEHOLDER.replace(template) { match ->
                val index = match.groupValues[1].toInt()
                if (index >= 0 && index < values.size) {
                    values[index]?.toString().orEmpty()
                } else {
                    match.value
                }
            }
    }
}
