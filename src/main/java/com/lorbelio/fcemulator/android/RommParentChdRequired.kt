/*
 * IOException that carries the RommEntry it concerns alongside its message.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommParentChdRequired(val entry: RommEntry, message: String) : IOException(message)
