/*
 * Wraps ServerConfig.requireCurrentRomm for the captured context and source as a no-argument
 * action with no other step.
 */
package com.lorbelio.fcemulator.android

import android.content.Context

private class RommCoverAction(
    private val context: Context,
    private val source: ServerConfig
) : () -> Unit {
    override fun invoke() {
        ServerConfig.requireCurrentRomm(context, source)
    }
}
