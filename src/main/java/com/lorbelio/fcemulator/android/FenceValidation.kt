/*
 * Validates a ROM record against the content fence, using the source's catalog API for detail and
 * file lookups and passing the caller's check through.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONObject

internal class FenceValidation(
    private val context: Context,
    private val source: ServerConfig,
    private val romID: String,
    private val record: JSONObject,
    private val check: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        val api = RommCatalogStore.api(context, source)
        RommCloudContentFence.validate(romID, record, api::details, api::file, check)
    }
}
