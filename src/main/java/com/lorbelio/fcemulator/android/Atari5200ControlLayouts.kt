package com.lorbelio.fcemulator.android

/**
 * Atari 5200 control layouts keyed by ROM SHA-256. ROMs without an entry
 * fall back to plain STANDARD (no rewritten buttons).
 */
object Atari5200ControlLayouts {
    /** One entry per line: sha256, layout name, then one or more bindings. */
    const val TABLE = ""

    private val SHA256 = Regex("\\A[0-9a-f]{64}\\z")

    val bySHA256: Map<String, Atari5200ControlLayout> by lazy {
        parse(TABLE) ?: throw IllegalStateException("Atari 5200 control layout table is malformed")
    }

    @JvmStatic
    fun layoutFor(sha256: String?): Atari5200ControlLayout =
        sha256?.lowercase()?.let { bySHA256[it] } ?: Atari5200ControlLayout.STANDARD

    @JvmStatic
    fun parse(text: String): Map<String, Atari5200ControlLayout>? {
        val layouts = LinkedHashMap<String, Atari5200ControlLayout>()
        for (line in text.split(*charArrayOf('\n', '\r'))) {
            if (line.isEmpty()) continue
            val fields = line.split(*charArrayOf(' ', '\t')).filter { it.isNotEmpty() }
            if (fields.size < 3 || !SHA256.matches(fields[0]) || fields[0] in layouts) return null
            val bindings = mutableListOf<Atari5200LayoutBinding>()
            for (field in fields.drop(2)) {
                val binding = Atari5200LayoutBinding.parse(field) ?: return null
                if (bindings.any { it.control == binding.control }) return null
                bindings.add(binding)
            }
            layouts[fields[0]] = Atari5200ControlLayout(fields[1], bindings)
        }
        return layouts
    }
}
