/*
 * An IOException whose default message says the server's data changed and was not overwritten.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommWritebackConflict @JvmOverloads constructor(
    message: String = "服务器资料已变化，请重新读取后确认；未覆盖新资料"
) : IOException(message)
