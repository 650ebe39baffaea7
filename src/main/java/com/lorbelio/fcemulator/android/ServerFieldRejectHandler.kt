package com.lorbelio.fcemulator.android

/**
 * Passes a rejected id and index on to quarantine, tagged with activity.source.
 */
internal class ServerFieldRejectHandler(private val activity: RommWritebackActivity) : (String, Int) -> Unit {
    override fun invoke(id: String, i: Int) {
        RommContentQuarantine.rejected(activity, activity.source, id, i)
    }
}
