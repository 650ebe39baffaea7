/*
 * Holds the arguments of one SMB download: count bytes from offset of a relative path, written
 * into target. It calls SmbLibraryClient.downloadFromShare with them once run supplies a
 * DiskShare, and returns the untyped result.
 */
package com.lorbelio.fcemulator.android

import com.hierynomus.smbj.share.DiskShare
import java.io.File

class SmbLibraryClientShareOperation(
    private val location: SmbLocation,
    private val relative: String,
    private val target: File,
    private val offset: Long,
    private val count: Long,
    private val control: RemoteLibraryClient.DownloadControl,
    private val listener: RemoteLibraryClient.ProgressListener?
) : SmbLibraryClient.ShareOperation<Any?> {
    override fun run(share: DiskShare): Any? =
        SmbLibraryClient.downloadFromShare(location, relative, target, offset, count, control, listener, share)
}
