/*
 * Loads a game's cover bitmap on a shared two-thread pool and posts it to an ImageView on the main
 * thread. Each bind bumps a generation counter, cancels the previous job and empties the image.
 * The result is applied only if its generation is still current and the view is still attached.
 * clear also bumps the generation, so results that arrive late are dropped.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import java.util.concurrent.Future

internal class GameLoadingCover(context: Context) {
    companion object {
        /**
         * The pool is shared by all instances. Daemon threads do not keep the process alive.
         */
        private val reader = Executors.newFixedThreadPool(2) { task ->
            Thread(task, "FC-Loading-Artwork").apply { isDaemon = true }
        }
    }
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private var pending: Future<*>? = null
    private var generation = 0

    fun bind(game: Game, image: ImageView) {
        val current = ++generation
        // cancel(true) interrupts a job that is still running. A job that already finished is
        // filtered out by the generation check anyway.
        pending?.cancel(true)
        image.setImageDrawable(null)
        // A weak reference keeps a queued job from holding a detached view alive.
        val target = WeakReference(image)
        pending = reader.submit {
            val bitmap = try {
                val gateway = LibraryGatewayRegistry(appContext)
                gateway.adapter(game).requireVisible(game)
                val identity = gateway.artworkIdentity(game)
                // When the game has no stored cover, the code falls back to a bundled default
                // image picked by name.
                val artwork = gateway.cover(game) ?: LibraryCoverArt.defaultCoverArt(game).let { name ->
                    appContext.assets.open("default-covers/$name.png").use { BitmapFactory.decodeStream(it) }
                }
                // The game may have been hidden or its artwork replaced while loading.
                gateway.adapter(game).requireVisible(game)
                // A changed artwork identity fails here, and the load yields no bitmap.
                check(gateway.artworkIdentity(game) == identity)
                artwork
            } catch (error: Exception) {
                // Any failure leaves the bitmap null; posting null still clears the image.
                null
            }
            main.post {
                val view = target.get() ?: return@post
                // Ignore results of superseded requests.
                if (generation == current && view.isAttachedToWindow) view.setImageBitmap(bitmap)
            }
        }
    }

    fun clear() { generation++; pending?.cancel(true); pending = null }
}
