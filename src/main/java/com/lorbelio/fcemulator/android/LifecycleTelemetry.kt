/*
 * Keeps a single JSON record of the latest activity lifecycle in private preferences.
 * recordActivityCreated starts a fresh record from the previous one, then recordStateLoad and
 * recordPause update fields on it in place, and latest returns it. Each public method is
 * synchronized on the object and does a read-modify-write, so updates from different threads do
 * not interleave. Any exception in a writer is swallowed, and that event is simply not recorded.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import org.json.JSONObject
import java.util.UUID

/**
 * Persists the latest activity lifecycle record in app preferences. Each process gets a fresh
 * token and the previous process's token is kept, so a recreation within the same process can be
 * told apart from one in a new process.
 */
internal object LifecycleTelemetry {
    private const val PREFERENCES = "fc-lifecycle-telemetry-v1"
    private const val KEY_LATEST = "latest"
    /**
     * Created once when the object is loaded, so it is the same for every record written in one
     * process.
     */
    private val PROCESS_TOKEN = UUID.randomUUID().toString()

    @JvmStatic
    @Synchronized
    fun recordActivityCreated(
        context: Context,
        activity: String,
        game: Game?,
        createdFromSavedState: Boolean,
        explicitResume: Boolean,
        requestedResume: Boolean,
        savePresentAtCreate: Boolean
    ) {
        try {
            val previous = read(context)
            val previousToken = previous.optString("processToken", "")
            // True when the previous record came from this same process.
            val samePool = previousToken == PROCESS_TOKEN
            val value = JSONObject().apply {
                put("schemaVersion", 1)
                put("processToken", PROCESS_TOKEN)
                // In a new process, the old record's token becomes previousProcessToken. Within
                // one process, the older value is carried forward. Process A writes token A;
                // process B then stores A here and keeps A across later recreations in B.
                put(
                    "previousProcessToken",
                    if (samePool) previous.optString("previousProcessToken", "") else previousToken
                )
                put("activity", activity)
                put("gameID", game?.id.orEmpty())
                put("createdAt", System.currentTimeMillis())
                put("createdFromSavedState", createdFromSavedState)
                put("explicitResume", explicitResume)
                put("requestedResume", requestedResume)
                put("savePresentAtCreate", savePresentAtCreate)
                // In a new process, these take the last pause outcome of the previous process;
                // otherwise they keep the values already carried.
                put(
                    "priorPauseSaveSucceeded",
                    if (samePool) {
                        previous.optBoolean("priorPauseSaveSucceeded", false)
                    } else {
                        previous.optBoolean("pauseSaveSucceeded", false)
                    }
                )
                put(
                    "priorSaveFileExists",
                    if (samePool) {
                        previous.optBoolean("priorSaveFileExists", false)
                    } else {
                        previous.optBoolean("saveFileExists", false)
                    }
                )
                // Load and pause fields start false for the new activity, except saveFileExists,
                // which starts from savePresentAtCreate.
                put("loadCompleted", false)
                put("stateLoadAttempted", false)
                put("stateAvailable", false)
                put("stateLoaded", false)
                put("stateRejected", false)
                put("pauseSaveSucceeded", false)
                put("saveFileExists", savePresentAtCreate)
            }
            persist(context, value)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    @Synchronized
    fun recordStateLoad(
        context: Context,
        attempted: Boolean,
        available: Boolean,
        loaded: Boolean,
        rejected: Boolean
    ) {
        try {
            // Updates the stored record in place; with no stored record it creates one that holds
            // only these fields.
            val value = read(context).apply {
                put("loadCompleted", true)
                put("stateLoadAttempted", attempted)
                put("stateAvailable", available)
                put("stateLoaded", loaded)
                put("stateRejected", rejected)
                put("loadCompletedAt", System.currentTimeMillis())
            }
            persist(context, value)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    @Synchronized
    fun recordPause(
        context: Context,
        saveSucceeded: Boolean,
        saveFileExists: Boolean
    ) {
        try {
            // These fields become the "prior" values that the next process's recordActivityCreated
            // carries forward.
            val value = read(context).apply {
                put("pauseSaveSucceeded", saveSucceeded)
                put("saveFileExists", saveFileExists)
                put("pausedAt", System.currentTimeMillis())
            }
            persist(context, value)
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    @Synchronized
    fun latest(context: Context): JSONObject = read(context)

    private fun read(context: Context): JSONObject {
        val text = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY_LATEST, "")
        // A missing, empty or unparseable value reads as an empty object, so optString and
        // optBoolean return their defaults.
        if (text.isNullOrEmpty()) return JSONObject()
        return try {
            JSONObject(text)
        } catch (e: Exception) {
            JSONObject()
        }
    }

    private fun persist(context: Context, value: JSONObject) {
        // commit writes synchronously and its boolean result is ignored, so a failed write goes
        // unnoticed.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LATEST, value.toString())
            .commit()
    }
}
