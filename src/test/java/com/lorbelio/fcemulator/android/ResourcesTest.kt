/*
 * Checks under Robolectric that the app's resources and its launcher entry fit together. One test
 * walks the static int fields of four nested R classes by reflection. For each id it checks that
 * the id maps back to a packaged resource of the same type and name, loads it according to its
 * kind, and counts it. The other test resolves the launcher activity through the package manager
 * and checks its class, theme, icon, label and the theme's window background.
 */
package com.lorbelio.fcemulator.android

import android.content.Intent
import android.content.res.XmlResourceParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context = RuntimeEnvironment.getApplication()

    /** Every id of the hand-written R resolves to the packaged resource of that name, and loads. */
    @Test
    fun everyRFieldResolvesToItsPackagedResource() {
        val resources = context.resources
        val types = listOf(R.drawable::class.java, R.string::class.java, R.style::class.java, R.xml::class.java)
        var count = 0
        for (type in types) {
            // Only static fields are taken, so instance members on the nested class are skipped,
            // and getInt(null) can read each id without an instance.
            for (field in type.declaredFields.filter { java.lang.reflect.Modifier.isStatic(it.modifiers) }) {
                val id = field.getInt(null)
                // getResourceName yields "package:type/entry", so this fails if an id points at a
                // resource with another name or type.
                assertEquals("${type.simpleName}/${field.name}",
                    "${context.packageName}:${type.simpleName}/${field.name}", resources.getResourceName(id))
                when (type.simpleName) {
                    "drawable" -> assertNotNull(field.name, resources.getDrawable(id, null))
                    "string" -> assertTrue(field.name, resources.getString(id).isNotBlank())
                    "style" -> resources.newTheme().applyStyle(id, true)
                    else -> {
                        val parser = resources.getXml(id)
                        // Reading one event past the start proves the XML resource has content.
                        assertTrue(field.name, parser.next() != XmlResourceParser.END_DOCUMENT)
                        parser.close()
                    }
                }
                count++
            }
        }
        // Guards the whole set of ids: adding or removing a field in any of the four classes
        // changes the count, and this number must change with it.
        assertEquals(11, count)
    }

    @Test
    fun launcherActivityHasItsThemeAndIcon() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        // single() fails if no activity, or more than one, in this package answers the launcher
        // intent.
        val info = context.packageManager.queryIntentActivities(launcher, 0).single().activityInfo
        assertEquals("${context.packageName}.MainActivity", info.name)
        assertEquals(R.style.AppLaunchTheme, info.themeResource)
        assertEquals(R.drawable.app_icon, context.applicationInfo.icon)
        assertNotNull(info.loadIcon(context.packageManager))
        assertEquals("FC Emulator", context.getString(R.string.app_name))
        val theme = context.resources.newTheme()
        theme.applyStyle(info.themeResource, true)
        // windowBackground is resolved through the launch theme, so that style or one of its
        // parents must set it.
        val attributes = theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowBackground))
        assertNotNull(attributes.getDrawable(0))
        attributes.recycle()
    }
}
