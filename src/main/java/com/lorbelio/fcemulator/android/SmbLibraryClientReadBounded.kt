/*
 * Singleton no-argument callback that runs RemoteCatalogCancellation.checkpoint each time it is
 * invoked.
 */
package com.lorbelio.fcemulator.android

import kotlin.Unit

internal object SmbLibraryClientReadBounded : () -> Unit {
    override fun invoke() {
        RemoteCatalogCancellation.checkpoint()
    }
}
