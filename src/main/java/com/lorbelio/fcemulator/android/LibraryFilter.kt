/*
 * One filter choice; the short constructor reuses label as value and leaves collection null.
 */
package com.lorbelio.fcemulator.android

internal class LibraryFilter(
    @JvmField val kind: FilterKind,
    @JvmField val label: String,
    @JvmField val value: String,
    @JvmField val collection: RemoteCollection?
) {
    constructor(kind: FilterKind, label: String) : this(kind, label, label, null)
}
