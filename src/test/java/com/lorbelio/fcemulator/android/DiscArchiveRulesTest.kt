package com.lorbelio.fcemulator.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.IOException

/** The rules the disc and arcade jobs rest on: member checks, archive passwords, required BIOS. */
@RunWith(RobolectricTestRunner::class)
class DiscArchiveRulesTest {
    @get:Rule val folder = TemporaryFolder()
    private val support by lazy { DiscTestSupport(folder) }

    @After fun end() = support.close()

    /** A stored member whose bytes no longer match its CRC-32 is refused; the intact one extracts. */
    @Test
    fun zipMemberWithWrongCrcIsRefused() {
        val bytes = support.zipBytes("track.bin")
        val good = support.file("good.zip", bytes)
        // The last data byte sits just before the central directory ("PK\u0001\u0002").
        val end = String(bytes, Charsets.ISO_8859_1).indexOf("PK\u0001\u0002") - 1
        val bad = support.file("bad.zip", bytes.copyOf().also { it[end] = (it[end] + 1).toByte() })
        val out = File(folder.root, "out")
        assertEquals(1024L, OpticalZip.extract(good, OpticalZip.entries(good).single(), out, {}).length())
        try {
            OpticalZip.extract(bad, OpticalZip.entries(bad).single(), out, {})
            fail("a damaged member was extracted")
        } catch (expected: IOException) {
            assertTrue(expected.message!!, expected.message!!.contains("CRC"))
        }
    }

    /** An encrypted archive lists with its password; a wrong one gives the password failure. */
    @Test
    fun wrongArchivePasswordGivesThePasswordFailure() {
        val zip = support.encryptedZip("secret.zip", "right", ByteArray(300) { it.toByte() })
        fun list(password: String) = BoundedArchive.entries(zip, {},
            BoundedArchive.passwordBackend(ArchivePassword.fromCharacters(password.toCharArray())))
        assertEquals(300L, list("right").single().bytes)
        try {
            list("wrong")
            fail("a wrong password listed the archive")
        } catch (expected: ArchivePasswordFailure) {
            assertEquals(-9, expected.status)
        }
    }

    /** A Mega CD disc is not started without its BIOS; the library says which BIOS is missing. */
    @Test
    fun megaCDWithoutBiosDoesNotStart() {
        val id = support.import(support.discPackage("Space.fcmcd"))
        assertNull(support.launchFromLibrary(id))
        assertTrue(support.toast()!!, support.toast()!!.contains("Mega CD BIOS"))
    }
}
