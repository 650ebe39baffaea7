package com.lorbelio.fcemulator.android

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.lorbelio.fcemulator.stubs.PortableLibraryServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import javax.imageio.ImageIO

/**
 * Shared steps of the portable library tests: a library folder the way its server keeps one, the
 * stand-in server over it, and the settings and connection screens driven as a user drives them.
 */
internal object Remote {
    fun sha(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A small real PNG of one colour, so covers decode as pictures. */
    fun png(rgb: Int): ByteArray = ByteArrayOutputStream().also { out ->
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 8) for (y in 0 until 8) setRGB(x, y, rgb) }, "png", out)
    }.toByteArray()

    /**
     * Writes library.json, one manifest, ROM and cover per game (of [system], files named
     * games/gameN.[ext], ROM bytes from [rom]) and a collection holding the first game.
     */
    fun library(root: File, vararg titles: String, system: String = "nes", ext: String = "nes",
                rom: (Int) -> ByteArray = { Lib.nes(it + 1) }): File {
        val games = titles.mapIndexed { index, title ->
            val id = "game$index"
            val content = rom(index)
            val cover = png(0x204080 + index)
            File(root, "games/$id.$ext").apply { parentFile.mkdirs(); writeBytes(content) }
            File(root, "games/$id.png").writeBytes(cover)
            File(root, "games/$id.json").writeText("""{"schemaVersion":1,"id":"$id","title":"$title","system":"$system",
                "rom":{"path":"$id.$ext","bytes":${content.size},"sha256":"${sha(content)}"},
                "artwork":{"cover":{"path":"$id.png","bytes":${cover.size},"sha256":"${sha(cover)}"}}}""")
            """{"id":"$id","manifest":"games/$id.json","updatedAt":"2024-01-0${index + 1}T00:00:00Z","addedAt":"2024-01-01T00:00:00Z"}"""
        }
        File(root, "collections.json").writeText("""{"schemaVersion":1,"collections":[{"id":"firsts","title":"Firsts","games":["game0"],"systems":[]}]}""")
        File(root, "library.json").writeText("""{"schemaVersion":1,"name":"Test Library","collections":"collections.json","games":[${games.joinToString(",")}]}""")
        return root
    }

    fun server(library: File) = PortableLibraryServer(library, 0)

    fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { TestInput.idle() }

    fun tagged(activity: Activity, tag: String): View =
        activity.window.decorView.findViewWithTag<View>(tag) ?: error("no view $tag in ${Lib.texts(activity.window.decorView)}")

    fun click(activity: Activity, tag: String) {
        tagged(activity, tag).performClick()
        TestInput.idle()
    }

    /** Types an address into Settings' server field and presses "Add server"; returns the final status. */
    fun quickAdd(settings: SettingsActivity, address: String): String {
        click(settings, "settings-remote-address")
        Lib.enter(address)
        click(settings, "settings-remote-add")
        val status = tagged(settings, "settings-remote-status") as TextView
        TestInput.until { !(tagged(settings, "settings-remote-cancel").isShown) && status.text.isNotEmpty() }
        return status.text.toString()
    }

    fun sources() = ServerConfig.loadAll(TestInput.app)

    /** One request to a loopback server: its status, headers and body. */
    class Reply(val status: Int, val headers: Map<String?, List<String>>, val body: ByteArray) {
        fun header(name: String) = headers.entries.firstOrNull { it.key.equals(name, true) }?.value?.firstOrNull()
    }

    fun http(url: String, method: String = "GET", body: ByteArray? = null, vararg headers: Pair<String, String>): Reply {
        val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
        connection.requestMethod = method
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(body) }
        }
        val status = connection.responseCode
        val stream = if (status >= 400) connection.errorStream else connection.inputStream
        return Reply(status, connection.headerFields, stream?.use { it.readBytes() } ?: ByteArray(0)).also { connection.disconnect() }
    }

    /**
     * Opens Settings' browser-assisted setup and returns the setup page's loopback address. The
     * test stands in for the phone that scans the QR code: it reads the invitation's port and token
     * from the running setup server instead of from the picture.
     */
    fun browserSetup(settings: SettingsActivity): String {
        button(settings, "Browser-assisted configuration or file upload")
        val server = SettingsActivity::class.java.getDeclaredField("browserSetup").apply { isAccessible = true }.get(settings)!!
        fun field(name: String) = server.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(server)
        val token = field("token") as String
        org.junit.Assume.assumeTrue("browser setup needs a non-loopback IPv4 interface to advertise", token.isNotEmpty())
        check(Lib.texts(settings.window.decorView).contains("Pairing code " + token.take(8).uppercase())) { "no invitation shown" }
        return "http://127.0.0.1:${(field("socket") as java.net.ServerSocket).localPort}/setup/$token"
    }

    /** Quick-adds [address] and expects the catalogue to be synced. */
    fun added(address: String) {
        val status = quickAdd(settings(), address)
        check(status.startsWith("Server added")) { status }
    }

    /** Presses a Settings button by its label, as a remote's OK would. */
    fun button(activity: Activity, label: String) {
        (Lib.find(activity.window.decorView) { it is android.widget.Button && it.text.toString().startsWith(label) }
            ?: error("no button $label in ${Lib.texts(activity.window.decorView)}")).performClick()
        TestInput.idle()
    }

    /** Opens the saved server [name] from Settings' "Saved servers" and picks [action] there. */
    fun savedServer(settings: SettingsActivity, name: String, action: String) {
        button(settings, "Saved servers")
        Lib.pick(name)
        Lib.pick(action)
    }

    /** Syncs the saved server [name] from Settings and waits for the summary it shows. */
    fun syncSaved(settings: SettingsActivity, name: String) {
        val shown = org.robolectric.shadows.ShadowToast.shownToastCount()
        savedServer(settings, name, "Sync Catalog")
        TestInput.until { org.robolectric.shadows.ShadowToast.shownToastCount() > shown && toast()!!.startsWith("$name · ") }
    }

    /** Starts the program, moves to the card titled [title] and presses [key] (A opens the game) on it. */
    fun open(title: String, key: Int = android.view.KeyEvent.KEYCODE_BUTTON_A): MainActivity {
        val main = Lib.start()
        val library = Lib.library(main)
        val index = library.visibleGames.indexOfFirst { it.title == title }
        check(index >= 0) { "$title is not on the shelf: " + Lib.titles(main) }
        repeat(index - library.cardIndex) { TestInput.press(main, android.view.KeyEvent.KEYCODE_DPAD_RIGHT) }
        TestInput.press(main, key)
        return main
    }

    /** Settings' manual connection with [address] typed in and checked. */
    fun manual(address: String): ServerConnectionActivity {
        val settings = settings()
        button(settings, "Manual / advanced connection")
        val screen = connection(started(settings))
        field(screen, "Server address", address)
        click(screen, "server-connection-check")
        return screen
    }

    /**
     * On a connection [screen] for [address]: takes the portable library or share found there,
     * signs in with username and password and asks to verify; returns the screen.
     */
    fun signIn(address: String, username: String, password: String, screen: ServerConnectionActivity = manual(address)): ServerConnectionActivity {
        val candidate = "server-connection-candidate-PORTABLE-$address"
        TestInput.until { listOf(candidate, "server-connection-auth-mode").any { screen.window.decorView.findViewWithTag<View>(it) != null } }
        screen.window.decorView.findViewWithTag<View>(candidate)?.let { click(screen, candidate) }
        click(screen, "server-connection-auth-mode")
        shadowOf(screen.activeDialog as android.app.AlertDialog).clickOnItem(1)
        TestInput.idle()
        field(screen, "Username", username)
        field(screen, "Password", password)
        click(screen, "server-connection-verify")
        return screen
    }

    /** The connection screen Settings opens, started as the system would start it. */
    fun connection(intent: android.content.Intent): ServerConnectionActivity =
        Robolectric.buildActivity(ServerConnectionActivity::class.java, intent).setup().get().also { TestInput.idle() }

    /** Types [value] into the connection screen's field titled [title]. */
    fun field(screen: ServerConnectionActivity, title: String, value: String) {
        click(screen, "server-connection-field-$title")
        Lib.enter(value)
    }

    /** Waits until the connection screen shows a text starting with [text]. */
    fun shows(screen: Activity, text: String) =
        TestInput.until { Lib.texts(screen.window.decorView).any { it.startsWith(text) } }

    fun toast(): String? = org.robolectric.shadows.ShadowToast.getTextOfLatestToast()

    fun started(activity: Activity) = shadowOf(activity).nextStartedActivity
}
