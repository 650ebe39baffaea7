/*
 * Carries discovery metadata and checks its bounds on construction.
 */
package com.lorbelio.fcemulator.android

/** Bounded discovery metadata. */
data class ServerConnectionPreview(
    val titles: List<String>,
    val total: Long?,
    val accountID: String? = null,
    val accountName: String? = null,
    val version: String? = null,
    val readOnly: Boolean? = null
) {
    init {
        // Passing more than 12 titles throws IllegalArgumentException.
        require(titles.size <= 12)
        // A null total passes; a negative one throws.
        require(total == null || total >= 0)
    }
}
