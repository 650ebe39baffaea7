/*
 * Holds the values of a remote library being added or edited; providerKind defaults to
 * "portableLibrary".
 */
package com.lorbelio.fcemulator.android

class RemoteDraft(
    @JvmField val existingID: String,
    @JvmField val originalAddress: String,
    @JvmField val address: String,
    @JvmField val importMode: String,
    @JvmField val authentication: String,
    @JvmField val username: String,
    @JvmField val secret: String,
    @JvmField val providerKind: String = "portableLibrary"
)
