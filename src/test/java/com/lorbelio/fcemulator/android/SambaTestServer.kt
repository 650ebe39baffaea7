package com.lorbelio.fcemulator.android

import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.TimeUnit

/**
 * Debian's samba (smbd) for the SMB tests: started on 127.0.0.1 at a free port (not 445) with a
 * private configuration in a temporary folder, a read-only guest share "guest" and a read-only
 * share "user" for [username]/[password], and stopped and removed by [close]. The account is the
 * user running the tests (root in CI), so smbd needs no new system user; SMB2_10 is the highest
 * protocol because smbj's anonymous login fails above it.
 */
internal class SambaTestServer : AutoCloseable {
    val root: File = Files.createTempDirectory("fc-samba").toFile()
    val guest = File(root, "guest").apply { mkdirs() }
    val user = File(root, "user").apply { mkdirs() }
    val username: String = System.getProperty("user.name")
    val password = "share-pass"
    val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
    private val config = File(root, "smb.conf")
    private val process: Process

    init {
        val state = listOf("private", "lock", "state", "cache", "pid", "ncalrpc").associateWith { File(root, it).apply { mkdirs() } }
        config.writeText("""
            [global]
            server role = standalone server
            interfaces = lo
            bind interfaces only = yes
            smb ports = $port
            disable netbios = yes
            server max protocol = SMB2_10
            map to guest = Bad User
            guest account = nobody
            lock directory = ${state["lock"]}
            state directory = ${state["state"]}
            cache directory = ${state["cache"]}
            pid directory = ${state["pid"]}
            ncalrpc dir = ${state["ncalrpc"]}
            private dir = ${state["private"]}
            passdb backend = tdbsam:${state["private"]}/passdb.tdb
            log file = $root/log.%m
            load printers = no
            printing = bsd
            printcap name = /dev/null
            disable spoolss = yes
            [guest]
            path = $guest
            read only = yes
            guest ok = yes
            force user = $username
            [user]
            path = $user
            read only = yes
            guest ok = no
            valid users = $username
        """.trimIndent() + "\n")
        run(tool("smbpasswd"), "-c", config.path, "-s", "-a", username, input = "$password\n$password\n").waitFor(20, TimeUnit.SECONDS)
        // In the foreground smbd runs until its stdin closes, so its stdin stays open until close()
        // (or the JVM's end). Without --no-process-group it leads its own process group, which its
        // shutdown signals; otherwise that group would be the test JVM's.
        process = run(tool("smbd"), "--foreground", "-s", config.path, input = null)
        val end = System.currentTimeMillis() + 20_000
        while (!reachable()) {
            check(process.isAlive && System.currentTimeMillis() < end) { "smbd did not start: " + File(root, "out.log").readText() }
            Thread.sleep(50)
        }
    }

    /** The address a user types for [share], e.g. smb://127.0.0.1:PORT/guest/. */
    fun address(share: String) = "smb://127.0.0.1:$port/$share/"

    private fun reachable() = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }; true
    } catch (_: Exception) { false }

    private fun tool(name: String) = listOf("/usr/sbin/$name", "/usr/bin/$name").firstOrNull { File(it).canExecute() } ?: name

    private fun run(vararg command: String, input: String?): Process =
        ProcessBuilder(*command).redirectErrorStream(true).redirectOutput(File(root, "out.log")).start().also { started ->
            if (input != null) started.outputStream.use { it.write(input.toByteArray()) }
        }

    override fun close() {
        process.outputStream.close()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroy()
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly()
        root.deleteRecursively()
    }
}
