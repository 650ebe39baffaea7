package com.lorbelio.fcemulator.android

/** Axis-aligned rectangle used by the menu layout. */
data class AtariMenuBox(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * No normalisation: width and height go negative when the edges are swapped.
     */
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
