/*
 * An IOException subtype for a rejected RomM account, carrying a caller-supplied message.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommInvalidAccountException(message: String) : java.io.IOException(message)
