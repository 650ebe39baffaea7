package com.lorbelio.fcemulator.android

/** Contiguous focusable items, optionally laid out as a [grid], with an optional label. */
class AtariMenuRow(
    val items: List<AtariMenuItem>,
    val grid: Boolean,
    val label: String? = null
)
