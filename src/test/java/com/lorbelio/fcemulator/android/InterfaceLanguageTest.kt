package com.lorbelio.fcemulator.android

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class InterfaceLanguageTest {
    private val context = RuntimeEnvironment.getApplication()

    private fun find(root: View, description: String): View? {
        if (root.contentDescription?.toString() == description) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), description)?.let { return it }
        return null
    }

    /** Stores a language the way the Settings chooser does: by the position of its label. */
    private fun choose(label: String) = AppLanguage.set(context, AppLanguage.labels(context).indexOf(label))

    /** The choice made in Settings is stored and the rebuilt screen speaks it at once. */
    @Test
    fun languageChosenInSettingsRedrawsTheScreen() {
        val intent = Intent(context, SettingsActivity::class.java)
            .putExtra(SettingsActivity.EXTRA_SECTION, "INTERFACE")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val row = find(settings.window.decorView, "Interface Language") as Button
        // Robolectric's system language is English, so the default follows it.
        assertEquals("Interface Language\nSystem default · English", row.text.toString())

        row.performClick()
        find(ShadowDialog.getLatestDialog().window!!.decorView, "简体中文")!!.performClick()
        TestInput.idle()

        val redrawn = find(settings.window.decorView, "界面语言") as Button
        assertEquals("界面语言\n简体中文", redrawn.text.toString())
        assertEquals("界面语言已更新", ShadowToast.getTextOfLatestToast())
    }

    /** Messages built from the Chinese source fill their {0} places with the values. */
    @Test
    fun messagesFillPlaceholdersInTheStoredLanguage() {
        choose("简体中文")
        assertEquals("已同步 3 个游戏，1 个未同步", UserMessages.syncStatus(3, 1, 0, context))
    }

    /** A language whose catalog has no translation for a string shows the English source. */
    @Test
    fun untranslatedStringFallsBackToEnglish() {
        choose("Deutsch")
        assertEquals("Synced 1 game", UserMessages.syncStatus(1, 0, 0, context))
        assertEquals("Not in any catalog 7", AppLanguage.text(context, "不在目录中 {0}", "Not in any catalog {0}", 7))
    }
}
