/*
 * Keeps each remote source's sync state in private SharedPreferences, keying every value by a base
 * key plus the source id. After a sync, recordFailures writes or clears a source's warning
 * summary, detail text, failure count and needs-newer-app count. resetIndexValidators clears the
 * index validators, last sync time and warnings for one source. The read helpers walk the sources
 * returned by ServerConfig.loadAll and merge their stored values into display text or totals, so
 * keys left behind by sources not returned there are never read.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object RemoteSyncState {
    const val PREFERENCES = "fc-remote-library-state-v1"

    const val KEY_INDEX_ETAG = "index-etag"

    const val KEY_INDEX_LAST_MODIFIED = "index-last-modified"

    const val KEY_LAST_SYNC = "last-successful-sync"

    const val KEY_LAST_WARNING = "last-warning"

    const val KEY_LAST_WARNING_DETAILS = "last-warning-details"

    const val KEY_LAST_NEEDS_UPDATE = "last-needs-update"

    const val KEY_ADDED_AT_STAMPED = "added-at-stamped"

    @JvmStatic
    fun stateKey(base: String, sourceID: String): String = "$base.$sourceID"

    @JvmStatic
    fun resetIndexValidators(context: Context, sourceID: String) {
        // This drops the stored ETag and Last-Modified, so no validator remains for that source's
        // index.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .remove(stateKey(KEY_INDEX_ETAG, sourceID))
            .remove(stateKey(KEY_INDEX_LAST_MODIFIED, sourceID))
            .remove(stateKey(KEY_LAST_SYNC, sourceID))
            .remove(stateKey(KEY_LAST_WARNING, sourceID))
            .remove(stateKey(KEY_LAST_WARNING_DETAILS, sourceID))
            .remove(stateKey(KEY_LAST_NEEDS_UPDATE, sourceID))
            .apply()
    }

    @JvmStatic
    fun warningDetails(context: Context): String {
        val details = ArrayList<String>()
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        for (source in ServerConfig.loadAll(context)) {
            // A missing key reads as "", and orEmpty turns a null value into "", so both are
            // skipped.
            val value = preferences.getString(stateKey(KEY_LAST_WARNING_DETAILS, source.id), "").orEmpty()
            if (value.isNotEmpty()) {
                // Each block is the source name, a full-width colon, a newline and the stored
                // details; blocks are joined by single newlines.
                details += "${source.name}：\n$value"
            }
        }
        return details.joinToString("\n")
    }

    @JvmStatic
    fun needsUpdateCount(context: Context): Int {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var total = 0
        for (source in ServerConfig.loadAll(context)) {
            // Sources with no stored count add 0.
            total += preferences.getInt(stateKey(KEY_LAST_NEEDS_UPDATE, source.id), 0)
        }
        return total
    }

    @JvmStatic
    fun failedCount(context: Context): Int {
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        var total = 0
        for (source in ServerConfig.loadAll(context)) {
            // recordFailures writes this count as the failures that are not NEEDS_NEWER_APP. For
            // example, 5 failures with 2 needing a newer app store 3.
            total += preferences.getInt(stateKey(KEY_LAST_WARNING_DETAILS, source.id) + "-count", 0)
        }
        return total
    }

    @JvmStatic
    fun warnings(context: Context): String {
        val warnings = ArrayList<String>()
        val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        for (source in ServerConfig.loadAll(context)) {
            val value = preferences.getString(stateKey(KEY_LAST_WARNING, source.id), "").orEmpty()
            if (value.isEmpty()) continue
            // The source name is prefixed only when more than one source is configured.
            warnings += if (ServerConfig.loadAll(context).size > 1) "${source.name}：$value" else value
        }
        // Each source's warning is separated by a blank line.
        return warnings.joinToString("\n\n")
    }

    @JvmStatic
    fun recordFailures(
        context: Context,
        source: ServerConfig,
        failures: List<UserMessages.Failure>,
    ) {
        // A null summary takes the removal branch below, so all three warning keys are cleared
        // together.
        val summary = UserMessages.syncSummary(failures, context)
        val needsUpdate = UserMessages.count(failures, UserMessages.Reason.NEEDS_NEWER_APP)
        for (failure in failures) {
            Log.w("FCLibrary", "sync skipped ${source.name}: ${failure.technical}")
        }
        val editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
        if (summary == null) {
            editor.remove(stateKey(KEY_LAST_WARNING, source.id))
                .remove(stateKey(KEY_LAST_WARNING_DETAILS, source.id))
                .remove(stateKey(KEY_LAST_WARNING_DETAILS, source.id) + "-count")
        } else {
            editor.putString(stateKey(KEY_LAST_WARNING, source.id), summary)
                .putString(stateKey(KEY_LAST_WARNING_DETAILS, source.id), UserMessages.syncDetails(failures))
                .putInt(
                    stateKey(KEY_LAST_WARNING_DETAILS, source.id) + "-count",
                    failures.size - needsUpdate,
                )
        }
        // The needs-update count is stored whether or not a summary exists. A zero removes the
        // key, which the readers then treat as 0.
        if (needsUpdate == 0) editor.remove(stateKey(KEY_LAST_NEEDS_UPDATE, source.id))
        else editor.putInt(stateKey(KEY_LAST_NEEDS_UPDATE, source.id), needsUpdate)
        // A single editor applies every change for this source at once, and apply writes to disk
        // asynchronously.
        editor.apply()
    }
}
