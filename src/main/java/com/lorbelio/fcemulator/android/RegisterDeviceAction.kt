/*
 * Returns this device's RomM ID. A stored ID is returned only after the server accepts it through
 * requireDevice. Otherwise the device registers with a persisted installation UUID and the new ID
 * is stored. Both writes use commit, so a failed save throws.
 */
package com.lorbelio.fcemulator.android

import android.content.SharedPreferences
import java.io.IOException
import java.util.UUID

internal class RegisterDeviceAction(
    private val prefs: SharedPreferences,
    private val key: String,
    private val check: () -> Unit,
) : (RommCloudSaveClient) -> String? {
    override fun invoke(api: RommCloudSaveClient): String? {
        val cached = prefs.getString(key, null)
        if (cached != null) {
            api.requireDevice(cached)
            return cached
        }
        val installKey = "$key.installation"
        // The UUID is saved before registering, so a later retry reuses the same installation key.
        val installation = prefs.getString(installKey, null) ?: UUID.randomUUID().toString().also {
            if (!prefs.edit().putString(installKey, it).commit()) {
                throw IOException("无法持久保存本设备身份")
            }
        }
        val id = api.registerDevice(installation)
        // The caller's check runs before the ID is persisted, so a failed check leaves nothing
        // stored.
        check()
        if (!prefs.edit().putString(key, id).commit()) {
            throw IOException("无法持久保存RomM设备身份")
        }
        return id
    }
}
