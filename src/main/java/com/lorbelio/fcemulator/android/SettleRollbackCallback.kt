package com.lorbelio.fcemulator.android

/**
 * Records the rollback stamp on the change, then saves the journal.
 */
private class SettleRollbackCallback (
    private val change: RommCloudPublication.Change,
    private val journal: RommCloudPublication.Journal,
) : (RommCloudPublication.Stamp) -> Unit { override fun invoke(created: RommCloudPublication.Stamp) { change.rollback = created; RommCloudPublication.save(journal) } }
