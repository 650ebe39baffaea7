/*
 * Describes a prompt a library gateway needs answered before its work can go on. Each variant
 * carries a callback that takes the user's answer together with a LibraryGatewayWork and returns a
 * LibraryGatewayResolution.
 */
package com.lorbelio.fcemulator.android

sealed class LibraryGatewayChallenge(
    val title: String,
    val message: String,
) {
    class Password(
        title: String,
        message: String,
        val submit: (ArchivePassword, LibraryGatewayWork) -> LibraryGatewayResolution,
    ) : LibraryGatewayChallenge(title, message)

    /**
     * The select callback receives the id of one chosen option.
     */
    class Choose(
        title: String,
        message: String,
        val options: List<Option>,
        val select: (String, LibraryGatewayWork) -> LibraryGatewayResolution,
    ) : LibraryGatewayChallenge(title, message)

    /**
     * The confirm callback receives the chosen option ids as a list, with maximum as an upper
     * bound and minimum defaulting to 1.
     */
    class Select(
        title: String,
        message: String,
        val options: List<Option>,
        val maximum: Int,
        val minimum: Int = 1,
        val ordered: Boolean = false,
        val confirm: (List<String>, LibraryGatewayWork) -> LibraryGatewayResolution,
    ) : LibraryGatewayChallenge(title, message)

    data class Option(
        val id: String,
        val title: String,
        val detail: String = "",
    )
}
