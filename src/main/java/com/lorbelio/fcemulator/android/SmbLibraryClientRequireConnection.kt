/*
 * No-argument callback that has ServerConfig require that the given source is still the current
 * connection for this context.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import kotlin.Unit

internal class SmbLibraryClientRequireConnection(
    private val context: Context,
    private val source: ServerConfig
) : () -> Unit {
    override fun invoke() {
        ServerConfig.requireCurrentConnection(context, source)
    }
}
