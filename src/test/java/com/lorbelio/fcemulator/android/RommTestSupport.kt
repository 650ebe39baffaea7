package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import com.lorbelio.fcemulator.stubs.RommServer
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Shared steps of the RomM tests: a stand-in RomM server on 127.0.0.1 serving a data folder the
 * test writes, what another client of that server does (over its HTTP API), and the user's steps
 * on the program's screens (typing into a text entry, tapping a labelled button or choice, adding
 * the server through the connection page, opening a game's menu, starting the game).
 */
internal class RommStage(root: File) : AutoCloseable {
    val data = File(root, "data").apply { mkdirs() }
    val server = RommServer(data, File(root, "state"), 0)
    /** A token of another client of this server (every scope), for reading what the server holds. */
    private val other = server.run {
        setScopes(RommServer.DEFAULT_SCOPES + listOf("roms.user.read", "roms.user.write"))
        issueToken().also { setScopes(RommServer.DEFAULT_SCOPES) }
    }

    /** Writes [bytes] to ROMS/[path] (platform slug first) and returns the file. */
    fun rom(path: String, bytes: ByteArray): File =
        File(data, "ROMS/$path").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    fun firmware(path: String, bytes: ByteArray): File =
        File(data, "FW/$path").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /** One API call of the other client; the reply's body. */
    fun call(method: String, path: String, body: ByteArray? = null, type: String = "application/json"): ByteArray {
        val connection = URL(server.rootUrl + "api/" + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("Authorization", "Bearer $other")
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", type)
            connection.outputStream.use { it.write(body) }
        }
        check(connection.responseCode in 200..299) { "$method $path: ${connection.responseCode}" }
        return connection.inputStream.use { it.readBytes() }.also { connection.disconnect() }
    }

    fun bytes(path: String) = call("GET", path)
    fun json(path: String) = JSONObject(bytes(path).decodeToString())
    fun list(path: String) = JSONArray(bytes(path).decodeToString())

    /** The other client uploads [bytes] as a game save of [romID] for [emulator] and [slot]. */
    fun uploadSave(romID: Long, emulator: String, slot: String, bytes: ByteArray): JSONObject {
        val boundary = "fc-test-boundary"
        val body = ByteArrayOutputStream().apply {
            write(("--$boundary\r\nContent-Disposition: form-data; name=\"saveFile\"; filename=\"other.sav\"\r\n" +
                "Content-Type: application/octet-stream\r\n\r\n").toByteArray())
            write(bytes)
            write("\r\n--$boundary--\r\n".toByteArray())
        }.toByteArray()
        val query = "rom_id=$romID&emulator=$emulator&slot=" + java.net.URLEncoder.encode(slot, "UTF-8")
        return JSONObject(call("POST", "saves?$query", body, "multipart/form-data; boundary=$boundary").decodeToString())
    }

    override fun close() = server.close()
}

internal object RommTestSupport {
    /** A mapper-0 iNES cartridge (16 KiB PRG, 8 KiB CHR) whose contents follow [seed]. */
    fun nes(seed: Int, battery: Boolean = false): ByteArray {
        val rom = ByteArray(16 + 16384 + 8192) { (it * 31 + seed * 7).toByte() }
        byteArrayOf(0x4E, 0x45, 0x53, 0x1A, 1, 1, if (battery) 2 else 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).copyInto(rom)
        return rom
    }

    fun zip(vararg members: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip -> members.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes) } }
    }.toByteArray()

    /** A one-member ZIP whose member is stored and encrypted with traditional PKWARE encryption. */
    fun encryptedZip(name: String, data: ByteArray, password: String): ByteArray {
        val table = IntArray(256) { n -> (0 until 8).fold(n) { c, _ -> if (c and 1 != 0) (c ushr 1) xor 0xEDB88320.toInt() else c ushr 1 } }
        fun crc(c: Int, b: Int) = table[(c xor b) and 0xff] xor (c ushr 8)
        val keys = intArrayOf(0x12345678, 0x23456789, 0x34567890)
        fun update(b: Int) {
            keys[0] = crc(keys[0], b)
            keys[1] = (keys[1] + (keys[0] and 0xff)) * 134775813 + 1
            keys[2] = crc(keys[2], keys[1] ushr 24)
        }
        password.forEach { update(it.code) }
        val check = CRC32().apply { update(data) }.value.toInt()
        val plain = ByteArray(11) { (it * 13 + 5).toByte() } + byteArrayOf((check ushr 24).toByte()) + data
        val sealed = ByteArray(plain.size) { i ->
            val t = (keys[2] or 2) and 0xffff
            val p = plain[i].toInt() and 0xff
            update(p)
            (p xor ((t * (t xor 1)) ushr 8 and 0xff)).toByte()
        }
        val file = name.toByteArray()
        fun header(central: Boolean) = ByteBuffer.allocate(if (central) 46 else 30).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(if (central) 0x02014b50 else 0x04034b50)
            if (central) putShort(20)
            putShort(20); putShort(1); putShort(0); putShort(0); putShort(0x21)
            putInt(check); putInt(sealed.size); putInt(data.size); putShort(file.size.toShort()); putShort(0)
            if (central) { putShort(0); putShort(0); putShort(0); putInt(0); putInt(0) }
        }.array() + file
        val local = header(false) + sealed
        val directory = header(true)
        val end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).putInt(0x06054b50).putShort(0).putShort(0)
            .putShort(1).putShort(1).putInt(directory.size).putInt(local.size).putShort(0).array()
        return local + directory + end
    }

    fun sha256(bytes: ByteArray) = GameLibrary.sha256(bytes)

    /** A real PNG image (the host's encoder; Robolectric's Bitmap.compress writes no PNG). */
    fun png(size: Int): ByteArray = ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /** The RomM id of a game's catalogue entry. */
    fun romID(game: Game) = JSONObject(game.rommEntryJSON).getLong("id")

    /** Every view below [root], depth first. */
    fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    fun texts(root: View): List<String> = views(root).mapNotNull { (it as? TextView)?.text?.toString() }

    /** The view labelled [label] (text, content description or tag), a clickable one first. */
    fun find(root: View, label: String): View? = views(root).filter {
        it.isShown && (it.contentDescription?.toString() == label || (it as? TextView)?.text?.toString() == label || it.tag == label)
    }.sortedBy { !it.isClickable }.firstOrNull()

    /** Taps the button or row labelled [label] (its text or content description). */
    fun tap(root: View, label: String) {
        val view = find(root, label) ?: error("no \"$label\" among ${texts(root)}")
        check(view.isEnabled) { "\"$label\" is disabled" }
        var target: View? = view
        while (target != null && !target.isClickable) target = target.parent as? View
        (target ?: view).performClick()
        TestInput.idle()
    }

    fun tap(activity: Activity, label: String) = tap(activity.window.decorView, label)

    fun texts(activity: Activity) = texts(activity.window.decorView)

    /** Waits until [activity] shows a text containing [part]. */
    fun shows(activity: Activity, part: String) =
        await("\"$part\" among ${texts(activity)}") { texts(activity).any { it.contains(part) } }

    /** Waits for [condition]; a timeout names [what] and the last message the program showed. */
    fun await(what: String, condition: () -> Boolean) = try {
        TestInput.until(condition = condition)
    } catch (timeout: IllegalStateException) {
        throw AssertionError("timed out waiting for $what; last message: ${toast()}", timeout)
    }

    /** The rows of an AlertDialog's list. */
    private fun items(dialog: Dialog): List<String> =
        (dialog as? AlertDialog)?.listView?.adapter?.let { list -> (0 until list.count).map { list.getItem(it).toString() } }.orEmpty()

    /** The dialog the program showed last, once it is showing (and shows [containing]). */
    fun dialog(containing: String? = null): Dialog {
        await("a dialog showing ${containing ?: "anything"}") {
            val latest = ShadowDialog.getLatestDialog()
            latest?.isShowing == true && (containing == null ||
                (texts(latest.window!!.decorView) + items(latest)).any { it.contains(containing) })
        }
        return ShadowDialog.getLatestDialog()
    }

    /** Picks [label] in the dialog shown last: a row, a list item or a button. */
    fun pick(label: String) {
        val shown = dialog(label)
        val index = items(shown).indexOf(label)
        if (index >= 0) (shown as AlertDialog).listView.performItemClick(null, index, index.toLong()) else tap(shown.window!!.decorView, label)
        TestInput.idle()
    }

    /** The first row of the list the dialog shown last holds. */
    fun firstItem(): String = items(dialog()).first()

    /** Types [value] into the text entry shown last and confirms it as the keyboard's Done key does. */
    fun type(value: String) {
        val field = views(dialog().window!!.decorView).filterIsInstance<EditText>().single()
        field.setText(value)
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        TestInput.idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** Runs [action] and waits for a message containing [part]; returns the message. */
    fun toastAfter(part: String = "", action: () -> Unit): String {
        val before = ShadowToast.shownToastCount()
        action()
        await("a message containing \"$part\"") { ShadowToast.shownToastCount() > before && toast()!!.contains(part) }
        return toast()!!
    }

    /**
     * Opens the connection page, enters the server address and checks it, then signs in with
     * [token] or pairing [code] and verifies. Returns the page (READY, or showing its issue).
     */
    fun connect(stage: RommStage, token: String? = null, code: String? = null): ServerConnectionActivity {
        AndroidKeyStoreProvider.install()
        val page = Robolectric.buildActivity(ServerConnectionActivity::class.java).setup().get()
        tap(page, "server-connection-field-Server address")
        type(stage.server.rootUrl)
        tap(page, "Check address")
        TestInput.until { page.coordinator.step == ServerConnectionCoordinator.Step.LOGIN || page.issue != null }
        check(page.issue == null) { page.issue!! }
        // The login page opens in one mode; the user switches to the other one when needed.
        val other = if (code != null) "Use a pairing code (server support required)" else "Use a token"
        if (find(page.window.decorView, other) != null) tap(page, other)
        tap(page, "server-connection-field-" + if (code != null) "8-character pairing code" else "Token")
        type(code ?: token!!)
        tap(page, if (code != null) "Pair and verify" else "Verify account and directory")
        TestInput.until { page.coordinator.step == ServerConnectionCoordinator.Step.READY || page.issue != null }
        return page
    }

    /** Adds the server from a READY connection page and waits for its first catalogue sync. */
    fun commit(page: ServerConnectionActivity): ServerConfig {
        check(page.issue == null) { page.issue!! }
        tap(page, "Add and browse")
        await("the first sync") { find(page.window.decorView, "Open library") != null && find(page.window.decorView, "Stop this sync") == null }
        tap(page, "Open library")
        return ServerConfig.loadAll(TestInput.app).single()
    }

    /** Adds the stand-in server with a new token of the server's current scopes. */
    fun addServer(stage: RommStage): ServerConfig = commit(connect(stage, stage.server.issueToken()))

    /** Opens the library screen as the launcher does. */
    fun library(): MainActivity {
        // Game screens follow resumes through callbacks installed once per process on the first
        // Application; Robolectric gives every test a new one.
        TestInput.app.registerActivityLifecycleCallbacks(GameActivityStartup)
        val launch = TestInput.app.packageManager.getLaunchIntentForPackage(TestInput.app.packageName)
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    }

    fun game(main: MainActivity, title: String): Game {
        TestInput.until { main.libraryView?.visibleGames?.any { it.title == title } == true }
        return main.libraryView!!.visibleGames.first { it.title == title }
    }

    /** Moves the library's focus onto [title] with the d-pad. */
    fun focus(main: MainActivity, title: String): Game {
        val target = game(main, title)
        val view = main.libraryView!!
        repeat(view.visibleGames.size) { if (view.selectedGameID() != target.id) TestInput.press(main, KeyEvent.KEYCODE_DPAD_RIGHT) }
        check(view.selectedGameID() == target.id) { "cannot reach $title" }
        return target
    }

    /** Opens the game's option menu (Menu key) and picks [option]. */
    fun menu(main: MainActivity, title: String, option: String) {
        focus(main, title)
        TestInput.press(main, KeyEvent.KEYCODE_MENU)
        pick(option)
    }

    /** Selects [title] with A and waits until a game screen starts or a message says why not. */
    fun play(main: MainActivity, title: String): Intent? {
        val game = focus(main, title)
        val before = ShadowToast.shownToastCount()
        TestInput.press(main, KeyEvent.KEYCODE_BUTTON_A)
        // A game with a save first asks whether to continue it; A takes the offered choice.
        if (AppStorage.hasSave(main, game.id)) TestInput.press(main, KeyEvent.KEYCODE_BUTTON_A)
        var started: Intent? = null
        await("$title to start") {
            started = shadowOf(main).nextStartedActivity
            started != null || ShadowToast.shownToastCount() > before || (ShadowDialog.getLatestDialog() as? ControllerChoiceDialog)?.isShowing == true
        }
        return started
    }

    /** [play] that must start the game. */
    fun launch(main: MainActivity, title: String): Intent =
        checkNotNull(play(main, title)) { "not launched: " + toast() }

    /** The screen [main] started for a result (dropping its plain record of the same start). */
    fun startedForResult(main: MainActivity): org.robolectric.shadows.ShadowActivity.IntentForResult {
        await("a screen started for a result") { shadowOf(main).peekNextStartedActivityForResult() != null }
        shadowOf(main).nextStartedActivity
        return shadowOf(main).nextStartedActivityForResult
    }

    /** Waits for a game screen [main] started. */
    fun started(main: MainActivity): Intent {
        var intent: Intent? = null
        await("a started screen") { intent = shadowOf(main).nextStartedActivity; intent != null }
        return intent!!
    }

    /** Waits until the automatic cloud uploads queued so far have run. */
    fun automaticUploadsDone() {
        val done = CountDownLatch(1)
        RommCloudSaveSession.automatic.execute { done.countDown() }
        check(done.await(30, TimeUnit.SECONDS)) { "automatic uploads did not finish" }
        TestInput.idle()
    }

    /** Settings → Saved servers → [source] → [action]. */
    fun sourceAction(source: ServerConfig, action: String): SettingsActivity {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        tap(settings, "Saved servers")
        pick(source.name)
        pick(action)
        return settings
    }
}
