/*
 * Turns a session's checkCurrent call into a plain no-argument function.
 */
package com.lorbelio.fcemulator.android

private class CheckCurrentAction(private val session: RommCloudSaveSession) : () -> Unit {
    override fun invoke() = session.checkCurrent()
}
