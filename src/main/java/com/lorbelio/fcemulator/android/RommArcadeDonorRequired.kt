package com.lorbelio.fcemulator.android

import java.io.IOException

/** Raised when an arcade entry needs a donor for the given driver. */
class RommArcadeDonorRequired(
    val entry: RommEntry,
    val driver: String,
    message: String
) : IOException(message)
