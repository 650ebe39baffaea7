package com.lorbelio.fcemulator.android

/** Immutable button model for the pause menu. */
class AtariMenuItem(
    val title: String,
    val action: AtariMenuAction,
    val prominent: Boolean = false,
    val destructive: Boolean = false
)
