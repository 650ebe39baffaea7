package com.lorbelio.fcemulator.android

/**
 * Passes a rejected id and status on to quarantine, tagged with activity.source.
 */
internal class ServerFieldRejectHandler(private val activity: RommWritebackActivity) : (String, Int) -> Unit {
    override fun invoke(id: String, status: Int) {
        RommContentQuarantine.rejected(activity, activity.source, id, status)
    }
}
