/*
 * One library entry as shown to the user, pairing display fields and a readiness status with the
 * module-internal Game it refers to.
 */
package com.lorbelio.fcemulator.android

data class LibraryGatewayItem(
    val id: String,
    val title: String,
    val system: String,
    val category: String,
    val status: Status,
    val reason: String,
    val remote: Boolean,
    internal val handle: Game,
) {
    enum class Status {
        INSPECT,
        NEEDS_INPUT,
        UNSUPPORTED,
        READY,
    }
}
