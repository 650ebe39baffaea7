/*
 * Stores the per-game cloud upload toggle in private preferences and refuses to enable uploads on
 * a server confirmed read-only.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.IOException

internal class SetEnabledAction(
    private val enabled: Boolean,
    private val source: ServerConfig,
    private val game: Game,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Only an explicit true blocks enabling; a null read-only state lets it through.
        if (enabled && source.knownReadOnly == true) {
            throw IOException("此服务器已确认只读，不能开启云端上传。")
        }
        // A scope mismatch stops before the write, and a failed commit is reported the same way as
        // a changed scope.
        if (source.rommScope() != game.rommScope ||
            !context.getSharedPreferences("fc-romm-cloud-settings", Context.MODE_PRIVATE).edit()
                .putBoolean(RommCloudSaveSession.enabledKey(game), enabled)
                .commit()
        ) {
            throw RommCloudSaveException("changed")
        }
    }
}
