/*
 * Sets the change's backup to the created stamp, then saves the journal so the record includes it.
 */
package com.lorbelio.fcemulator.android

private class PublishBackupCallback (
    private val change: RommCloudPublication.Change,
    private val journal: RommCloudPublication.Journal,
) : (RommCloudPublication.Stamp) -> Unit { override fun invoke(created: RommCloudPublication.Stamp) { change.backup = created; RommCloudPublication.save(journal) } }
