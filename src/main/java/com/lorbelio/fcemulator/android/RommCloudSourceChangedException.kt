/*
 * IOException type for a RomM cloud source that changed, with a message and an optional cause.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommCloudSourceChangedException(
    message: String,
    cause: Throwable? = null
) : IOException(message, cause)
