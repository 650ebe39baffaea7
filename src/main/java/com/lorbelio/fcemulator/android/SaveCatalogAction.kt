/*
 * A callable that stores a JSON catalog for one server source.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONObject

private class SaveCatalogAction(
    private val context: Context,
    private val source: ServerConfig,
    private val root: JSONObject
) : () -> Unit {
    override fun invoke() {
        // The target file depends on source.id, and the JSON text is encoded as UTF-8 before
        // writing.
        AppStorage.writeAtomically(
            RemoteStore.catalogFile(context, source.id),
            root.toString().toByteArray(Charsets.UTF_8)
        )
    }
}
