/*
 * Process-wide slot for one artwork Provider that supplies a game's identity string and cover
 * bitmap; register replaces it, and @Volatile makes the newest one visible to other threads.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap

object LibraryArtworkOverride {
    @Volatile
    var provider: Provider? = null
        private set

    interface Provider {
        fun identity(context: Context, game: Game): String
        fun read(context: Context, game: Game): Bitmap?
    }

    fun register(provider: Provider) {
        this.provider = provider
    }
}
