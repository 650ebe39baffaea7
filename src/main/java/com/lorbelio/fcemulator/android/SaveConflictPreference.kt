/*
 * Keeps the save-conflict dialog's remembered answer as an int in private SharedPreferences.
 * current reads any value other than THIS_DEVICE or SERVER as ASK, remember ignores ASK, next
 * cycles through the choices, and label gives the text for each choice.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.SharedPreferences

/** "Remember this choice" answer for the server-save conflict dialog. */
object SaveConflictPreference {
    private const val PREFERENCES = "fc-save-conflict-v1"
    private const val KEY = "preference"

    const val ASK = 0
    const val THIS_DEVICE = 1
    const val SERVER = 2

    @JvmStatic
    fun current(context: Context): Int =
        preferences(context).getInt(KEY, ASK).takeIf { it == THIS_DEVICE || it == SERVER } ?: ASK

    @JvmStatic
    fun set(context: Context, value: Int) {
        // Unlike remember, this stores any value, including ASK, which clears the choice. apply
        // writes asynchronously.
        preferences(context).edit().putInt(KEY, value).apply()
    }

    /** ASK never erases an earlier explicit preference. */
    @JvmStatic
    fun remember(context: Context, answer: Int) {
        if (answer == THIS_DEVICE || answer == SERVER) set(context, answer)
    }

    @JvmStatic
    fun next(value: Int): Int = when (value) {
        ASK -> THIS_DEVICE
        THIS_DEVICE -> SERVER
        else -> ASK
    }

    @JvmStatic
    fun label(context: Context, value: Int): String = when (value) {
        THIS_DEVICE -> AppLanguage.text(context, "用本机存档", "This device's save")
        SERVER -> AppLanguage.text(context, "用服务器存档", "The server's save")
        else -> AppLanguage.text(context, "每次询问", "Ask each time")
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
}
