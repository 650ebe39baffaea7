/*
 * A callable that only runs ServerConfig.requireCurrentConnection for context and config and
 * returns nothing.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

private class SyncAction(
    private val context: Context,
    private val config: ServerConfig
) : () -> Unit {
    override fun invoke() {
        ServerConfig.requireCurrentConnection(context, config)
    }
}
