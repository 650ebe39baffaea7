/*
 * Runs gateway work under a cancel control and turns its outcome into a LibraryGatewayResolution.
 * Cancellation or thread interruption before, during or after the body gives Cancelled. Any other
 * exception gives Failed.
 */
package com.lorbelio.fcemulator.android

import java.util.concurrent.CancellationException

class LibraryGatewayWork(
    val control: RemoteLibraryClient.DownloadControl = RemoteLibraryClient.DownloadControl(),
    val progress: RemoteLibraryClient.ProgressListener? = null,
) {
    /**
     * The body can call this itself to stop early between steps.
     */
    fun check() {
        if (control.isCancelled || Thread.currentThread().isInterrupted) {
            throw CancellationException("操作已取消")
        }
    }

    fun cancel() = control.cancel()

    fun run(body: () -> LibraryGatewayResolution): LibraryGatewayResolution = try {
        check()
        body().also { check() }
    } catch (cancelled: CancellationException) {
        LibraryGatewayResolution.Cancelled
    } catch (error: Exception) {
        // An error thrown after cancel or interruption counts as Cancelled, not Failed.
        if (control.isCancelled || Thread.currentThread().isInterrupted) {
            LibraryGatewayResolution.Cancelled
        } else {
            LibraryGatewayResolution.Failed(error)
        }
    }
}
