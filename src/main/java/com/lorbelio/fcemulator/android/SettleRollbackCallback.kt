package com.lorbelio.fcemulator.android

/**
 * Records the rollback stamp on the change, then saves journal j.
 */
private class SettleRollbackCallback (
    private val c: RommCloudPublication.Change,
    private val j: RommCloudPublication.Journal,
) : (RommCloudPublication.Stamp) -> Unit { override fun invoke(created: RommCloudPublication.Stamp) { c.rollback = created; RommCloudPublication.save(j) } }
