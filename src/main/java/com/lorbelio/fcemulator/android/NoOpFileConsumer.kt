/*
 * Shared file callback that ignores the file it receives.
 */
package com.lorbelio.fcemulator.android

import java.io.File

private object NoOpFileConsumer : (File) -> Unit {
    override fun invoke(file: File) = Unit
}
