package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Shared steps of the library, settings and save-history tests: games, the start, dialogs, drawn text. */
internal object Lib {
    val app get() = TestInput.app

    /** The title of the game the program ships with. */
    const val BUNDLED = "Controller Quest: Flight Drill"

    /** A 16 KiB iNES image (mapper 0, no CHR) whose PRG bytes are [seed], so each seed is another game. */
    fun nes(seed: Int): ByteArray = ByteArray(16 + 16384) { if (it >= 16) seed.toByte() else 0 }.also {
        "NES\u001a".toByteArray().copyInto(it)
        it[4] = 1
    }

    /** Imports an NES image the way the first commit's import path does (RomImporter). */
    fun import(folder: TemporaryFolder, name: String, seed: Int): RomImporter.Result {
        val file = folder.newFile()
        file.writeBytes(nes(seed))
        return RomImporter.importFile(app, file, name)
    }

    fun gameID(result: RomImporter.Result) = "local-" + result.contentSHA256

    /** Imports a .fcgame.zip game package (manifest, ROM and cover) as the browser upload does. */
    fun importPackage(folder: TemporaryFolder, id: String, title: String, seed: Int) {
        val rom = nes(seed)
        val cover = png(0x884422)
        val zip = folder.newFile("$id.fcgame.zip")
        java.util.zip.ZipOutputStream(zip.outputStream()).use { out ->
            val manifest = RemoteShelf.manifest(id, "nes", title, "$id.nes", rom, "$id.png", cover)
            for ((name, bytes) in listOf("manifest.json" to manifest.toString().toByteArray(), "$id.nes" to rom, "$id.png" to cover)) {
                out.putNextEntry(java.util.zip.ZipEntry(name))
                out.write(bytes)
                out.closeEntry()
            }
        }
        PortableGamePackage.importPackage(app, zip)
    }

    /** Starts the program as the launcher does and lets its first work run. */
    fun start(): MainActivity = program().activity

    /** The program's start, kept as a screen so the test can leave it for other screens and come back. */
    fun program(): Screen<MainActivity> {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Screen(launch, Robolectric.buildActivity(MainActivity::class.java, launch).setup()).also { TestInput.idle() }
    }

    fun library(activity: MainActivity): LibraryView = activity.libraryView ?: error("no library screen")

    fun titles(activity: MainActivity): List<String> = library(activity).let { view -> view.visibleGames.map(view::localizedTitle) }

    fun press(activity: Activity, vararg keys: Int) = keys.forEach { TestInput.press(activity, it) }

    /** Every text the view draws, in drawing order, at the size of a 1280x720 screen. */
    fun drawnTexts(view: View): List<String> {
        if (view.width == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
            view.layout(0, 0, 1280, 720)
        }
        val canvas = Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        view.draw(canvas)
        val shadow = shadowOf(canvas)
        return (0 until shadow.textHistoryCount).map { shadow.getDrawnTextEvent(it).text.toString() }
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** All text a dialog shows. */
    fun dialogTexts(dialog: Dialog? = dialog()): List<String> =
        texts(dialog?.window?.decorView ?: error("no dialog is showing"))

    fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** Taps the row of the showing choice dialog whose label starts with [label]. */
    fun pick(label: String) {
        val root = dialog()?.window?.decorView ?: error("no dialog is showing")
        fun clickable(view: View): View? = if (view.hasOnClickListeners()) view else (view.parent as? View)?.let(::clickable)
        val row = find(root) { it is TextView && it.text.toString().startsWith(label) && clickable(it) != null }
            ?: error("no row $label in ${texts(root)}")
        clickable(row)!!.performClick()
        TestInput.idle()
    }

    /** Types [value] into the showing text entry dialog and confirms it with Enter. */
    fun enter(value: String) {
        val dialog = dialog() ?: error("no dialog is showing")
        val field = find(dialog.window!!.decorView) { it is EditText } as EditText
        field.setText(value)
        TestInput.press(dialog, KeyEvent.KEYCODE_ENTER)
    }

    fun find(view: View, test: (View) -> Boolean): View? {
        if (test(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), test)?.let { return it }
        return null
    }

    /** Waits for the activity to start another screen and returns its intent (left for the next wait). */
    fun started(activity: Activity) = shadowOf(activity).let { shadow ->
        TestInput.until { shadow.peekNextStartedActivity() != null }
        shadow.nextStartedActivity
    }

    fun file(path: String) = File(app.filesDir, path)

    /** A real PNG of one colour, as a server or a game package would hold it. */
    fun png(rgb: Int): ByteArray {
        val image = java.awt.image.BufferedImage(12, 8, java.awt.image.BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 12) for (y in 0 until 8) image.setRGB(x, y, rgb)
        return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "png", it) }.toByteArray()
    }

    fun sha(bytes: ByteArray) = GameLibrary.sha256(bytes)

    fun toast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    /** Adds a library server from Settings' address field ("Add server") and returns the status line. */
    fun connect(address: String): String {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val root = settings.get().window.decorView
        root.findViewWithTag<View>("settings-remote-address").performClick()
        enter(address)
        root.findViewWithTag<View>("settings-remote-add").performClick()
        val status = root.findViewWithTag<TextView>("settings-remote-status")
        TestInput.until { !root.findViewWithTag<View>("settings-remote-cancel").isShown && status.text.isNotEmpty() }
        settings.pause().stop().destroy()
        return status.text.toString()
    }

    /** The library's accessibility nodes as a screen reader sees them: description to virtual id. */
    fun nodes(view: LibraryView): Map<String, Int> {
        val provider = view.accessibilityNodeProvider
        val root = provider.createAccessibilityNodeInfo(android.view.accessibility.AccessibilityNodeProvider.HOST_VIEW_ID)!!
        return (0 until root.childCount).associate { index ->
            val id = android.view.accessibility.AccessibilityNodeInfo.getVirtualDescendantId(root.getChildId(index))
            provider.createAccessibilityNodeInfo(id)!!.contentDescription.toString() to id
        }
    }

    /** Touches the middle of the item a screen reader describes as [description]. */
    fun tap(view: LibraryView, description: String) {
        val id = nodes(view)[description] ?: error("no $description in ${nodes(view).keys}")
        val box = android.graphics.Rect().also { view.accessibilityNodeProvider.createAccessibilityNodeInfo(id)!!.getBoundsInParent(it) }
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, box.exactCenterX(), box.exactCenterY(), 0))
        }
        TestInput.idle()
    }

    /**
     * Presses keys the way the system delivers them to a focused window (through its view root),
     * so directional keys move focus between views as on a TV.
     */
    fun windowKeys(activity: Activity, vararg keys: Int) {
        val root = activity.window.decorView.viewRootImpl
        root.windowFocusChanged(true)
        for (key in keys) for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            val now = SystemClock.uptimeMillis()
            root.dispatchInputEvent(KeyEvent(now, now, action, key, 0))
            TestInput.idle()
        }
    }

    /** Presses the button whose label starts with [label], as a remote's OK on it would. */
    fun button(activity: Activity, label: String) {
        (find(activity.window.decorView) { it is android.widget.Button && it.text.toString().startsWith(label) }
            ?: error("no button $label in ${texts(activity.window.decorView)}")).performClick()
        TestInput.idle()
    }
}

/** A running screen and the intent that started it; [follow] and [back] move between screens as Android does. */
internal class Screen<T : Activity>(val intent: Intent, val controller: ActivityController<T>) {
    val activity: T get() = controller.get()

    fun keys(vararg codes: Int) = codes.forEach { TestInput.press(activity, it) }

    /** Waits for this screen to start [type], stops this screen and starts that one from the intent. */
    fun <S : Activity> follow(type: Class<S>): Screen<S> {
        val next = Lib.started(activity)
        check(next.component?.className == type.name) { "started ${next.component}" }
        controller.pause().stop()
        return Screen(next, Robolectric.buildActivity(type, next).setup()).also { TestInput.idle() }
    }

    /** [child] has finished: it goes away and this screen comes back, with its result if one was asked for. */
    fun back(child: Screen<*>, forResult: Boolean) {
        TestInput.until { child.activity.isFinishing }
        val result = shadowOf(child.activity)
        child.controller.pause().stop().destroy()
        if (forResult) shadowOf(activity).receiveResult(child.intent, result.resultCode, result.resultIntent ?: Intent())
        controller.restart().resume()
        TestInput.idle()
    }
}

/** Presses [key] until [done] holds, at most 60 times. */
internal fun Screen<*>.pressUntil(key: Int, done: () -> Boolean) {
    repeat(60) { if (done()) return; keys(key) }
    check(done()) { "pressing $key did not get there" }
}

internal val Screen<MainActivity>.library get() = Lib.library(activity)
internal val Screen<MainActivity>.titles get() = Lib.titles(activity)

/** Moves the card focus to the game titled [title] with Left/Right, as a remote does. */
internal fun Screen<MainActivity>.select(title: String) {
    val index = library.visibleGames.indexOfFirst { library.localizedTitle(it) == title }
    check(index >= 0) { "$title is not listed: $titles" }
    pressUntil(KeyEvent.KEYCODE_DPAD_UP) { library.zone != LibraryView.ZONE_FILTERS }
    if (library.zone == LibraryView.ZONE_HEADER) keys(KeyEvent.KEYCODE_DPAD_DOWN)
    pressUntil(KeyEvent.KEYCODE_DPAD_RIGHT) { library.cardIndex >= index }
    pressUntil(KeyEvent.KEYCODE_DPAD_LEFT) { library.cardIndex <= index }
}

/** Presses the header pill labelled [label] (from the home shelf). */
internal fun Screen<MainActivity>.header(label: String) {
    val index = library.headerActionLabels().indexOf(label)
    check(index >= 0) { "no $label in ${library.headerActionLabels()}" }
    pressUntil(KeyEvent.KEYCODE_DPAD_UP) { library.zone == LibraryView.ZONE_HEADER }
    pressUntil(KeyEvent.KEYCODE_DPAD_RIGHT) { library.headerIndex >= index }
    pressUntil(KeyEvent.KEYCODE_DPAD_LEFT) { library.headerIndex <= index }
    keys(KeyEvent.KEYCODE_BUTTON_A)
}

/** Opens the filter shelf labelled [label] (the platform one with [platform], as two may share a label). */
internal fun Screen<MainActivity>.shelf(label: String, platform: Boolean = false): List<String> {
    val index = library.filters.indices.filter { library.filters[it].label == label }.let { if (platform) it.lastOrNull() else it.firstOrNull() } ?: -1
    check(index >= 0) { "no shelf $label in ${library.filters.map { it.label }}" }
    pressUntil(KeyEvent.KEYCODE_DPAD_DOWN) { library.zone == LibraryView.ZONE_FILTERS }
    pressUntil(KeyEvent.KEYCODE_DPAD_RIGHT) { library.filterIndex >= index }
    pressUntil(KeyEvent.KEYCODE_DPAD_LEFT) { library.filterIndex <= index }
    keys(KeyEvent.KEYCODE_BUTTON_A)
    return titles
}

/** Searches from the header's Search pill and returns the titles the search shelf lists. */
internal fun Screen<MainActivity>.search(query: String, pill: String = "Search"): List<String> {
    if (library.browserOpen) keys(KeyEvent.KEYCODE_BUTTON_B)
    header(pill)
    Lib.enter(query)
    return titles
}

/**
 * Opens [title] and plays it in its player until the library records it as played, then leaves
 * with "Save and Exit" and comes back to the library.
 */
internal fun Screen<MainActivity>.play(title: String) {
    select(title)
    keys(KeyEvent.KEYCODE_BUTTON_A)
    val player = follow(PlayerActivity::class.java)
    val id = player.intent.getStringExtra("game-id")
    TestInput.until { Lib.app.getSharedPreferences("fc-game-library-state-v1", 0).contains("last-played.$id") }
    player.keys(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_BUTTON_A)
    back(player, false)
}

/**
 * A portable library folder served by the stand-in server on 127.0.0.1: one v1 manifest per game
 * (NES images with a cover, arcade or PGM archives) and an optional collections document.
 */
internal class RemoteShelf(folder: TemporaryFolder) : AutoCloseable {
    private val root = folder.newFolder()
    private val games = JSONArray()
    private val collections = JSONArray()
    private var server: com.lorbelio.fcemulator.stubs.PortableLibraryServer? = null
    val address: String get() = server!!.rootUrl

    fun nes(id: String, title: String, seed: Int, extra: JSONObject.() -> Unit = {}) = add(id, "nes", title, "$id.nes", Lib.nes(seed), extra)

    fun arcade(id: String, title: String) = add(id, "arcade", title, "$id.zip", Lib.nes(99)) {}

    fun pgm(driver: String, title: String) = add(driver, "pgm", title, "$driver.zip", Lib.nes(98)) {
        getJSONObject("rom").put("driver", driver)
    }

    private fun add(id: String, system: String, title: String, romName: String, rom: ByteArray, extra: JSONObject.() -> Unit) = apply {
        val cover = Lib.png(0x3366aa + games.length())
        write("games/$romName", rom)
        write("games/$id.png", cover)
        write("games/$id.json", manifest(id, system, title, romName, rom, "$id.png", cover).apply(extra).toString().toByteArray())
        games.put(JSONObject().put("id", id).put("manifest", "games/$id.json"))
    }

    fun collection(id: String, title: String, vararg gameIDs: String) = apply {
        collections.put(JSONObject().put("id", id).put("title", title).put("games", JSONArray(gameIDs.toList())))
    }

    /** Writes the index and serves the folder (a later call republishes it on the same address). */
    fun serve(): RemoteShelf {
        val index = JSONObject().put("schemaVersion", 1).put("games", games)
        if (collections.length() > 0) {
            write("collections.json", JSONObject().put("schemaVersion", 1).put("collections", collections).toString().toByteArray())
            index.put("collections", "collections.json")
        }
        write("library.json", index.toString().toByteArray())
        if (server == null) server = com.lorbelio.fcemulator.stubs.PortableLibraryServer(root, 0)
        return this
    }

    private fun write(path: String, bytes: ByteArray) = File(root, path).apply { parentFile.mkdirs() }.writeBytes(bytes)

    override fun close() { server?.close() }

    companion object {
        fun manifest(id: String, system: String, title: String, romPath: String, rom: ByteArray, coverPath: String, cover: ByteArray): JSONObject =
            JSONObject().put("schemaVersion", 1).put("id", id).put("system", system).put("title", title)
                .put("rom", JSONObject().put("path", romPath).put("bytes", rom.size).put("sha256", Lib.sha(rom)))
                .put("artwork", JSONObject().put("cover", JSONObject().put("path", coverPath).put("bytes", cover.size).put("sha256", Lib.sha(cover))))
    }
}
