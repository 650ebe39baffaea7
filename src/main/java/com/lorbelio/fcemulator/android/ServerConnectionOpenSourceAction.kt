/*
 * Opens a server source's address in an external viewer when the address starts with "http", which
 * covers both http and https. Any other address does nothing.
 */
package com.lorbelio.fcemulator.android

import android.content.Intent
import android.net.Uri

                final class ServerConnectionOpenSourceAction(private val source: ServerConfig, private val activity: ServerConnectionActivity) :
                    () -> Unit {
                    override fun invoke() {
                        if (source.address.startsWith("http")) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.address)))
                    }
                }
