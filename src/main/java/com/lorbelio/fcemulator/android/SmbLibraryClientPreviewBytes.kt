/*
 * Wraps a ServerConnectionHttp.Control as a no-argument callback that runs its check on every
 * call.
 */
package com.lorbelio.fcemulator.android

import kotlin.Unit

internal class SmbLibraryClientPreviewBytes(
    private val control: ServerConnectionHttp.Control
) : () -> Unit {
    override fun invoke() {
        control.check()
    }
}
