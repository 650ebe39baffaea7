package com.lorbelio.fcemulator.android

/** Status text placed at a horizontal position and baseline. */
class AtariMenuLabel(val text: String, val x: Float, val baseline: Float)
