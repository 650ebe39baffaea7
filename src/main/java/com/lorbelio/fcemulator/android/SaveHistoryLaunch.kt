package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Intent
import java.io.File
import kotlin.jvm.JvmStatic

/** Assembles the "Earlier Saves" intent. The checkpoint path travels along so the Activity can both
 *  preserve an existing save and restore one history copy back into it. */
object SaveHistoryLaunch {
    /**
     * restored() matches on this code, so it must differ from the host's other request codes.
     */
    const val REQUEST = 0x5A1E

    /** Opens the screen for the given game. [checkpoint] may be null. */
    @JvmStatic
    fun open(host: Activity, gameID: String, system: String, title: String?, checkpoint: File?) {
        val intent = Intent(host, SaveHistoryActivity::class.java)
        intent.putExtra(SaveHistoryActivity.EXTRA_GAME_ID, gameID)
        intent.putExtra(SaveHistoryActivity.EXTRA_SYSTEM, system)
        // A null title or checkpoint is sent as an empty string. The Activity treats an empty path
        // as no checkpoint.
        intent.putExtra(SaveHistoryActivity.EXTRA_TITLE, title ?: "")
        intent.putExtra(SaveHistoryActivity.EXTRA_CHECKPOINT_PATH, checkpoint?.absolutePath ?: "")
        // The host must pass its onActivityResult arguments to restored() to learn whether a
        // restore happened.
        host.startActivityForResult(intent, REQUEST)
    }

    /** True only for a completed restore. */
    @JvmStatic
    fun restored(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        requestCode == REQUEST && resultCode == Activity.RESULT_OK &&
            data != null && data.getBooleanExtra(SaveHistoryActivity.RESULT_RESTORED, false)
}
