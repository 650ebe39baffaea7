/*
 * Returns game cover bitmaps from a local cache file named by the cover's SHA-256, downloading and
 * verifying that file when needed. RoMM games go to RommContentPreparation instead, with false for
 * cache-only and true for download. Every decode goes through decodeCoverFile, and a cached file
 * that fails to decode is deleted.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.io.File
import java.io.IOException

import kotlin.jvm.JvmStatic
import kotlin.math.max

/** Android cover loading / download. */
object RemoteCoverStore {
    private const val COVER_MAX_PIXELS = 512

    @JvmStatic
    fun decodeCoverFile(path: String): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        // A bounds-only decode that yields no size means the file is missing or not an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sampleSize = 1
        val largest = max(bounds.outWidth, bounds.outHeight)
        // Doubles the sample size until the longer side, by integer division, is at most 512; a
        // 2000x1500 image gives 2000, 1000, 500, so sampleSize is 4.
        while (largest / sampleSize > COVER_MAX_PIXELS) sampleSize *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        return BitmapFactory.decodeFile(path, options)
    }

    @JvmStatic
    fun cachedCover(context: Context, game: Game): Bitmap? {
        if (game.isRomm) return RommContentPreparation.cover(context, game, false)
        if (!game.isRemote || game.remoteCoverSHA256 == null) return null
        val file = RemoteStore.coverFile(context, game.remoteCoverSHA256)
        if (!file.isFile) return null
        // A hit is touched for the cache policy, and an undecodable file is removed so
        // downloadCover fetches it again.
        return decodeCoverFile(file.absolutePath)?.also { RemoteCachePolicy.touch(file) } ?: run {
            file.delete()
            null
        }
    }

    @JvmStatic
    @Throws(Exception::class)
    fun downloadCover(context: Context, game: Game): Bitmap? {
        if (game.isRomm) return RommContentPreparation.cover(context, game, true)
        if (!game.isRemote || game.remoteCoverURL == null || game.remoteCoverSHA256 == null) return null
        val file = RemoteStore.coverFile(context, game.remoteCoverSHA256)
        // Only a file that fails the size and digest check is fetched; SMB verifies afterwards,
        // while downloadVerified receives the expected values.
        if (!RemoteContentVerify.verifiedFile(file, game.remoteCoverBytes, game.remoteCoverSHA256)) {
            val source = RemoteLibraryClient.sourceFor(context, game)
            if (SmbLibraryClient.supports(source)) {
                SmbLibraryClient.download(source, game.remoteCoverURL, game.remoteCoverBytes, file, null, null)
                if (!RemoteContentVerify.verifiedFile(file, game.remoteCoverBytes, game.remoteCoverSHA256)) { file.delete(); throw IOException("封面大小或 SHA-256 校验失败") }
            } else {
                RemoteTransport.downloadVerified(source, RemoteUrls.validatedStoredURL(source, game.remoteCoverURL), file,
                    game.remoteCoverBytes, game.remoteCoverSHA256, "封面", null, null)
            }
            RemoteCachePolicy.trim(context, file)
        }
        RemoteCachePolicy.touch(file)
        return decodeCoverFile(file.absolutePath)
            ?: run { file.delete(); throw IOException("封面解码失败") }
    }

}
