package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorbelio.fcemulator.android.TestInput.app
import com.lorbelio.fcemulator.android.TestInput.idle
import com.lorbelio.fcemulator.android.TestInput.press
import com.lorbelio.fcemulator.android.TestInput.until
import com.lorbelio.fcemulator.stubs.AndroidKeyStoreProvider
import com.lorbelio.fcemulator.stubs.PortableLibraryServer
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Shared steps of the disc, arcade and PGM tests: inputs made with the project's own code, a
 * launch from the library, the pause menu and Save History.
 */
internal class DiscTestSupport(private val folder: TemporaryFolder) {
    /** Every screen the test started; [close] ends them, so no game's runner plays on into the next test. */
    private val started = mutableListOf<ActivityController<*>>()

    fun close() {
        started.asReversed().forEach { it.pause().stop().destroy() }
        started.clear()
        TestInput.awaitSaveSync()
    }

    /** A package of [discs] one-track discs, written by the program's own OpticalPackageWriter from raw 2352-byte sectors. */
    fun discPackage(name: String, discs: Int = 1): File {
        val list = (1..discs).map { disc ->
            val track = File(folder.root, "$name-$disc.bin")
            track.writeBytes(ByteArray(2352 * 16) { (disc * 31 + it).toByte() })
            OpticalPackageWriter.Disc("FILE \"${track.name}\" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n",
                listOf(OpticalPackageWriter.Slice(track)))
        }
        return File(folder.root, name).also { OpticalPackageWriter.write(list, it) }
    }

    /** ZIP bytes of the named members, each stored and filled from its name. */
    fun zipBytes(vararg members: String): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            members.forEach { name ->
                val data = ByteArray(1024) { (name.hashCode() + it).toByte() }
                zip.putNextEntry(ZipEntry(name).apply {
                    method = ZipEntry.STORED; size = data.size.toLong(); crc = CRC32().apply { update(data) }.value
                })
                zip.write(data)
                zip.closeEntry()
            }
        }
    }.toByteArray()

    fun file(name: String, bytes: ByteArray): File = File(folder.root, name).also { it.writeBytes(bytes) }

    /** A one-member ZIP whose member is encrypted with [password] (traditional PKWARE encryption). */
    fun encryptedZip(name: String, password: String, data: ByteArray): File {
        val crc = CRC32().apply { update(data) }.value
        val keys = intArrayOf(0x12345678, 0x23456789, 0x34567890)
        fun crc(value: Int, byte: Int): Int { var c = (value xor byte) and 0xff; repeat(8) { c = if (c and 1 != 0) (c ushr 1) xor -0x12477ce0 else c ushr 1 }; return c xor (value ushr 8) }
        fun update(byte: Int) { keys[0] = crc(keys[0], byte); keys[1] = (keys[1] + (keys[0] and 0xff)) * 134775813 + 1; keys[2] = crc(keys[2], keys[1] ushr 24) }
        fun encrypt(plain: Int): Int { val t = (keys[2] or 2) and 0xffff; return (plain xor (((t * (t xor 1)) ushr 8) and 0xff)).also { update(plain) } }
        password.toByteArray().forEach { update(it.toInt() and 0xff) }
        val header = ByteArray(12) { it.toByte() }.also { it[11] = (crc ushr 24).toByte() }
        val body = (header + data).map { encrypt(it.toInt() and 0xff).toByte() }.toByteArray()
        val out = ByteArrayOutputStream()
        fun le(value: Long, size: Int) = repeat(size) { out.write((value ushr (8 * it)).toInt() and 0xff) }
        fun record(signature: Long, central: Boolean) {
            le(signature, 4); if (central) le(20, 2); le(20, 2); le(1, 2); le(0, 2); le(0, 4); le(crc, 4)
            le(body.size.toLong(), 4); le(data.size.toLong(), 4); le(name.length.toLong(), 2); le(0, 2)
            if (central) { le(0, 2); le(0, 2); le(0, 2); le(0, 4); le(0, 4) }
            out.write(name.toByteArray())
        }
        record(0x04034b50, false); out.write(body)
        val directory = out.size().toLong()
        record(0x02014b50, true)
        val size = out.size() - directory
        le(0x06054b50, 4); le(0, 4); le(1, 2); le(1, 2); le(size, 4); le(directory, 4); le(0, 2)
        return file(name, out.toByteArray())
    }

    /**
     * A portable library folder with one game, served by the stand-in server on 127.0.0.1:
     * library.json, the game's [rom] and a manifest with the further [fields] and [romFields].
     */
    fun portableLibrary(id: String, rom: File, fields: String, romFields: String = ""): PortableLibraryServer {
        val root = folder.newFolder()
        rom.copyTo(File(root, rom.name))
        val sha = MessageDigest.getInstance("SHA-256").digest(rom.readBytes()).joinToString("") { "%02x".format(it) }
        File(root, "$id.json").writeText("""{"id":"$id","title":"$id",$fields,
            "rom":{"path":"${rom.name}","bytes":${rom.length()},"sha256":"$sha"$romFields}}""")
        File(root, "library.json").writeText("""{"schemaVersion":1,"name":"Discs",
            "games":[{"id":"$id","manifest":"$id.json","updatedAt":"2024-01-01T00:00:00Z"}]}""")
        return PortableLibraryServer(root, 0)
    }

    /** Adds the server at [url] through Settings' quick add and waits until its one game is synced. */
    fun addServer(url: String) {
        AndroidKeyStoreProvider.install()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun tagged(tag: String): View = settings.window.decorView.findViewWithTag(tag) ?: error("no $tag")
        tagged("settings-remote-address").performClick()
        idle()
        val entry = ShadowDialog.getLatestDialog()
        fun field(view: View): android.widget.EditText? = view as? android.widget.EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { field(group.getChildAt(it)) } }
        field(entry.window!!.decorView)!!.setText(url)
        press(entry, KeyEvent.KEYCODE_ENTER)
        tagged("settings-remote-add").performClick()
        val status = tagged("settings-remote-status") as TextView
        until { !tagged("settings-remote-cancel").isShown && status.text.isNotEmpty() }
        check(status.text == AppLanguage.text(app, "已添加服务器，同步 {0} 个游戏资料。", "Server added; synced {0} catalogue entries.", 1)) { status.text }
    }

    /** Imports [file] the way the browser upload does and returns the library ID it gets. */
    fun import(file: File): String = "local-" + RomImporter.importFile(app, file, file.name).contentSHA256

    /**
     * A made-up BIOS image. The retail images a store accepts cannot be part of a test, so the
     * image's SHA-1 is entered in the store's identity table next to the retail ones.
     */
    fun bios(bytes: Int, identities: Map<String, String>, identity: String): ByteArray {
        val image = ByteArray(bytes) { (it * 7 + bytes).toByte() }
        val sha1 = MessageDigest.getInstance("SHA-1").digest(image).joinToString("") { "%02x".format(it) }
        (identities as MutableMap<String, String>)[sha1] = identity
        return image
    }

    fun launchFromLibrary(gameID: String): Intent? = launchFromLibrary { it.id == gameID }

    /** Opens the library, moves to the card of the game that [matches] and presses A; returns the intent the launcher sent, or null. */
    fun launchFromLibrary(matches: (Game) -> Boolean): Intent? {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { started += it }.get()
        idle()
        val library = main.libraryView ?: error("the library did not open")
        val target = library.visibleGames.firstOrNull(matches)?.id ?: error("the game is not on the shelf")
        repeat(library.visibleGames.size) { if (library.selectedGameID() != target) press(main, KeyEvent.KEYCODE_DPAD_RIGHT) }
        check(library.selectedGameID() == target) { "the card cannot be reached" }
        ShadowToast.reset()
        press(main, KeyEvent.KEYCODE_BUTTON_A)
        until { shadowOf(main).peekNextStartedActivity() != null || toast() != null }
        return shadowOf(main).nextStartedActivity
    }

    fun <A : Activity> start(type: Class<A>, intent: Intent?): ActivityController<A> =
        Robolectric.buildActivity(type, intent ?: error("not launched: " + toast())).setup().also { started += it }

    /** Waits until the game's own view (not the loading text) fills the screen. */
    fun <V : View> awaitView(activity: Activity, type: Class<V>): V {
        until { type.isInstance(content(activity)) || ShadowDialog.getLatestDialog()?.isShowing == true }
        return type.cast(content(activity)) ?: error("did not start")
    }

    private fun content(activity: Activity): View? = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    private fun key(activity: Activity, action: Int, keyCode: Int) =
        SystemClock.uptimeMillis().let { activity.dispatchKeyEvent(KeyEvent(it, it, action, keyCode, 0)) }

    /** Holds [keyCode] on the game, on the frames its runner plays in real time, until [done]. */
    fun hold(activity: Activity, keyCode: Int, done: () -> Boolean) {
        key(activity, KeyEvent.ACTION_DOWN, keyCode)
        until(condition = done)
        key(activity, KeyEvent.ACTION_UP, keyCode)
    }

    /** Plays with [keyCode] held, then saves from the menu; again until the save holds what [written] looks for. */
    fun playAndSave(activity: Activity, keyCode: Int, written: () -> Boolean) = until {
        key(activity, KeyEvent.ACTION_DOWN, keyCode)
        Thread.sleep(50)
        menu(activity, 0)
        key(activity, KeyEvent.ACTION_UP, keyCode)
        written()
    }

    /** Opens the pause menu with Back and takes its [row]th entry. */
    fun menu(activity: Activity, row: Int) {
        press(activity, KeyEvent.KEYCODE_BACK)
        repeat(row) { press(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
        press(activity, KeyEvent.KEYCODE_BUTTON_A)
    }

    /** Load: the menu's Save History row, the newest copy, the confirmation, and the result back in the game. */
    fun loadNewestFromHistory(activity: Activity) {
        menu(activity, 1)
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("Save History did not open")
        val history = start(SaveHistoryActivity::class.java, request.intent).get()
        press(history, KeyEvent.KEYCODE_BUTTON_A)
        val confirm = ShadowDialog.getLatestDialog()
        press(confirm, KeyEvent.KEYCODE_DPAD_UP)
        press(confirm, KeyEvent.KEYCODE_BUTTON_A)
        check(history.isFinishing) { "the history did not restore: " + toast() }
        shadowOf(activity).receiveResult(request.intent, shadowOf(history).resultCode, shadowOf(history).resultIntent)
        idle()
    }

    /** The toast a successful Load shows on [console]'s screen. */
    fun loaded(console: String) = AppLanguage.text(app, "{0} 存档已加载", "{0} save loaded", console)

    /** The input the stand-in board last saw, as it records it into writable media ("FCST", frame, player 1, player 2). */
    fun lastInput(media: ByteArray?): Int? =
        media?.takeIf { String(it, 0, 4) == "FCST" }?.let { (0 until 4).sumOf { i -> (it[8 + i].toInt() and 0xff) shl (8 * i) } }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
}
