/*
 * Accepts a RommCloudPublication.Stamp and discards it with no side effect.
 */
package com.lorbelio.fcemulator.android

private object CopyStampSink : (RommCloudPublication.Stamp) -> Unit { override fun invoke(stamp: RommCloudPublication.Stamp) = Unit }
