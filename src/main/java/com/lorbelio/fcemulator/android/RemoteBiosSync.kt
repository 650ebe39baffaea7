/*
 * Downloads BIOS and firmware images described by a JSON catalog and installs each one into its
 * per-system store, skipping slots whose installed copy already matches. Each public entry walks
 * its JSON section slot by slot and passes syncSlot a role string, a size cap, a label, a match
 * check and an install callback. syncSlot checks for cancellation, skips matched slots, fetches
 * and checks the bytes through fetchDeclaredFile, then writes them through publish while holding
 * PrivateDependencyTransaction.lock. preserveInstalled swaps each store's own match test for
 * PortableDependencySync.validInstalled, repeats that test under the lock, and runs the write
 * inside ServerConfig.withCurrentConnection. Nothing here catches exceptions, so a failing slot
 * stops every later slot, and earlier installs stay in place.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.IOException
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object RemoteBiosSync {
    /**
     * A null catalog returns at once. Sections run in the fixed order below, and the Boolean each
     * slot returns is ignored. An IOException from a description, fetch, identity check or install
     * leaves this method, so later sections are not synced in that call.
     */
    @JvmStatic
    fun syncRemoteBios(
        context: Context,
        config: ServerConfig,
        root: URL,
        bios: JSONObject?,
        preserveInstalled: Boolean = false,
        beforePublish: () -> Unit = {},
        fetch: ((String, Int) -> ByteArray)? = null
    ) {
        bios ?: return
        // fds may be null here. syncRemoteBiosSlot returns before calling the match lambda when it
        // is, so the fds!! inside that lambda only ever sees a non-null descriptor. The same holds
        // for pgm, gba and atari5200 below.
        val fds = bios.optJSONObject("fds")
        syncRemoteBiosSlot(
            context, config, root, preserveInstalled, beforePublish, fetch,
            fds, "fds", 8192, "FDS BIOS",
            { RemoteContentVerify.installedCopyMatches(FdsBiosStore.file(context), fds!!) },
            { FdsBiosStore.install(context, it) })

        val neoGeo = bios.optJSONObject("neoGeo")
        if (neoGeo != null) {
            syncRemoteBiosSlot(
                context, config, root, preserveInstalled, beforePublish, fetch,
                neoGeo, "neoGeo", 16777216, "Neo Geo BIOS",
                { RemoteContentVerify.installedCopyMatches(NeoGeoBiosStore.file(context), neoGeo) },
                {
                    // This runs only in preserve mode and only for a non-empty option. The native
                    // check receives the fetched bytes, which are the outer it because the inner
                    // lambda names its own parameter option. It runs before anything is written,
                    // and its result is discarded, so only an exception from it can stop the
                    // install.
                    if (preserveInstalled) neoGeo.optString("option", "").takeIf { it.isNotEmpty() }
                        ?.let { option -> NativeArcade.nativeValidateNeoGeoBiosOption(it, option) }
                    NeoGeoBiosStore.install(context, it)
                    // In preserve mode the boot preference is stored only when bytes are actually
                    // installed, inside the same locked publish. option defaults to empty and
                    // system to mvs.
                    if (preserveInstalled) {
                        NeoGeoBiosStore.storeBootPreference(
                            context,
                            neoGeo.optString("option", ""),
                            neoGeo.optString("system", "mvs")
                        )
                    }
                })
            // Outside preserve mode the preference is written in its own publish after the slot
            // sync. It is therefore refreshed even when the installed BIOS already matched and
            // nothing was downloaded.
            if (!preserveInstalled) {
                publish(context, config, false, beforePublish) {
                    NeoGeoBiosStore.storeBootPreference(
                        context,
                        neoGeo.optString("option", ""),
                        neoGeo.optString("system", "mvs")
                    )
                }
            }
        }

        val pgm = bios.optJSONObject("pgm")
        syncRemoteBiosSlot(
            context, config, root, preserveInstalled, beforePublish, fetch,
            pgm, "pgm", 16777216, "PGM BIOS",
            { RemoteContentVerify.installedCopyMatches(PGMBiosStore.file(context), pgm!!) },
            { PGMBiosStore.install(context, it) })

        val gba = bios.optJSONObject("gba")
        syncRemoteBiosSlot(
            context, config, root, preserveInstalled, beforePublish, fetch,
            gba, "gba", 16384, "Game Boy Advance BIOS",
            { RemoteContentVerify.installedCopyMatches(GbaBiosStore.file(context), gba!!) },
            { GbaBiosStore.install(context, it) })

        val atari5200 = bios.optJSONObject("atari5200")
        syncRemoteBiosSlot(
            context, config, root, preserveInstalled, beforePublish, fetch,
            atari5200, "atari5200", 2048, "Atari 5200 BIOS",
            { RemoteContentVerify.installedCopyMatches(Atari5200BiosStore.file(context), atari5200!!) },
            { Atari5200BiosStore.install(context, it) })

        val atari7800 = bios.optJSONObject("atari7800")
        if (atari7800 != null) {
            // Each role present in the atari7800 section is its own slot, keyed atari7800/<role>
            // and capped at the size the store reports for that role. Roles absent from the JSON
            // are skipped.
            for (role in Atari7800FirmwareStore.ROLES) {
                val firmware = atari7800.optJSONObject(role) ?: continue
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "atari7800/$role", Atari7800FirmwareStore.bytes(role),
                    "Atari 7800 $role 固件",
                    { RemoteContentVerify.installedCopyMatches(Atari7800FirmwareStore.file(context, role), firmware) },
                    {
                        // Preserve mode rejects bytes that identify as another role before install
                        // writes anything. In both modes the role returned by install must equal
                        // the slot's role, and a mismatch ends the sync with an IOException.
                        if (preserveInstalled && Atari7800FirmwareStore.identify(it) != role) {
                            throw IOException("资料库发布的 Atari 7800 $role 固件实际是别的角色")
                        }
                        if (Atari7800FirmwareStore.install(context, it) != role) {
                            throw IOException("资料库发布的 Atari 7800 $role 固件实际是别的角色")
                        }
                    })
            }
        }

        // Sections with per-region or per-role maps iterate the store's own list rather than the
        // JSON keys, so catalog keys outside that list are never synced.
        bios.optJSONObject("playStation")?.let { firmwareRoot ->
            for (region in Ps1BiosStore.REGIONS) {
                val firmware = firmwareRoot.optJSONObject(region) ?: continue
                // The digest is read once for the match lambda, which compares it with the SHA-256
                // of the stored image. A missing stored image makes the ?.let chain null, and ==
                // true turns that into false, so the slot is fetched.
                val sha = firmware.expectedSHA()
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "playStation/$region", 524288, "PlayStation BIOS",
                    {
                        Ps1BiosStore.read(context, region)
                            ?.let { GameLibrary.sha256(it) == sha } == true
                    },
                    {
                        // The fetched image must classify as this loop's region. A catalog entry
                        // filed under the wrong region therefore throws instead of overwriting
                        // another region's BIOS.
                        if (region != Ps1BiosStore.regionOf(it)) {
                            throw IOException("资料库发布的 $region 区 PlayStation BIOS 实际属于别的地区")
                        }
                        Ps1BiosStore.install(context, it)
                    })
            }
        }

        bios.optJSONObject("saturn")?.let { firmwareRoot ->
            for (region in SaturnBiosStore.SLOTS) {
                val firmware = firmwareRoot.optJSONObject(region) ?: continue
                val sha = firmware.expectedSHA()
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "saturn/$region", 524288, "Sega Saturn BIOS",
                    {
                        SaturnBiosStore.read(context, region)
                            ?.let { GameLibrary.sha256(it) == sha } == true
                    },
                    {
                        // This is the same guard as for PlayStation, keyed by the store's slot
                        // name instead of a region list.
                        if (region != SaturnBiosStore.slotOf(it)) {
                            throw IOException("资料库发布的 $region Sega Saturn BIOS 实际属于另一个区域")
                        }
                        SaturnBiosStore.install(context, it)
                    })
            }
        }

        bios.optJSONObject("megaCD")?.let { firmwareRoot ->
            for (region in MegaCDBiosStore.REGIONS) {
                val firmware = firmwareRoot.optJSONObject(region) ?: continue
                val sha = firmware.expectedSHA()
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "megaCD/$region", 131072,
                    "Mega CD BIOS",
                    {
                        MegaCDBiosStore.read(context, region)
                            ?.let { GameLibrary.sha256(it) == sha } == true
                    },
                    {
                        // An image that identify cannot recognise (null) fails in the same way as
                        // one from another region.
                        val identified = MegaCDBiosStore.identify(it)
                        if (identified == null || region != identified.region) {
                            throw IOException("资料库发布的 $region 区 Mega CD BIOS 实际属于别的地区")
                        }
                        MegaCDBiosStore.install(context, it)
                    })
            }
        }

        bios.optJSONObject("sega32x")?.let { firmwareRoot ->
            for (role in Mega32XBiosStore.ROLES) {
                val firmware = firmwareRoot.optJSONObject(role) ?: continue
                val sha = firmware.expectedSHA()
                // The cap comes from Mega32XBiosStore.sizeOf(role), so each 32X role is fetched
                // against its own limit.
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "sega32x/$role", Mega32XBiosStore.sizeOf(role),
                    "Sega 32X BIOS",
                    {
                        Mega32XBiosStore.read(context, role)?.let { GameLibrary.sha256(it) == sha } == true
                    },
                    {
                        if (role != Mega32XBiosStore.identify(it)) {
                            throw IOException("资料库发布的 $role 角色 32X BIOS 实际是别的角色")
                        }
                        Mega32XBiosStore.install(context, it)
                    })
            }
        }

        bios.optJSONObject("neoGeoPocket")?.let { firmwareRoot ->
            for (role in NeoGeoPocketBiosStore.ROLES) {
                val firmware = firmwareRoot.optJSONObject(role) ?: continue
                val sha = firmware.expectedSHA()
                // The match lambda asks biosInstalled before calling readBios. An absent BIOS
                // reads as null and so counts as not matching.
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "neoGeoPocket/$role", 65536,
                    "Neo Geo Pocket BIOS",
                    {
                        (if (NeoGeoPocketBiosStore.biosInstalled(context, role))
                            NeoGeoPocketBiosStore.readBios(context, role) else null)
                            ?.let { GameLibrary.sha256(it) == sha } == true
                    },
                    {
                        if (role != NeoGeoPocketBiosStore.identifyBios(it)) {
                            throw IOException("资料库发布的 $role 型 Neo Geo Pocket BIOS 实际是别的型号")
                        }
                        NeoGeoPocketBiosStore.installBios(context, it)
                    })
            }
        }

        bios.optJSONObject("pcEngineCD")?.let { firmwareRoot ->
            for (region in PCESystemCardStore.REGIONS) {
                val firmware = firmwareRoot.optJSONObject(region) ?: continue
                val sha = firmware.expectedSHA()
                syncRemoteBiosSlot(
                    context, config, root, preserveInstalled, beforePublish, fetch,
                    firmware, "pcEngineCD/$region", 262144,
                    "PC Engine System Card",
                    {
                        (try {
                            // A read that fails with IOException counts as not installed, so an
                            // unreadable card is fetched again. The digest is taken over the
                            // card's image field, not over the whole returned object.
                            PCESystemCardStore.read(context, region)
                        } catch (e: IOException) {
                            null
                        })
                            ?.let { GameLibrary.sha256(it.image) == sha } == true
                    },
                    {
                        val card = PCESystemCardStore.identify(it)
                        // Beyond being identified as this region's card, the identified image must
                        // be exactly as long as the fetched bytes; otherwise nothing is installed.
                        if (card == null || region != card.regionName ||
                            card.image.size != it.size
                        ) {
                            throw IOException("资料库发布的 $region 区 System Card 不是 MAME 记录的该区卡")
                        }
                        PCESystemCardStore.install(context, it)
                    })
            }
        }

        bios.optJSONObject("snes")?.let { firmware ->
            val path = firmware.optString("path")
            // This is checked before syncSlot and before any fetch. The path's last segment must
            // be spc700.rom and the declared size exactly 64. A declaration of 128 bytes, for
            // example, throws here and ends syncRemoteBios, with every earlier section already
            // processed.
            if (
                path.substringAfterLast('/') != "spc700.rom" ||
                firmware.optLong("bytes", -1L) != 64L
            ) {
                throw IOException("Super NES SPC700 IPL 必须命名为 spc700.rom，且正好 64 字节")
            }
            val sha = firmware.expectedSHA()
            val store = SNESFirmwareStore(context)
            syncRemoteBiosSlot(
                context, config, root, preserveInstalled, beforePublish, fetch,
                firmware, "snes", 64, "Super NES SPC700 IPL",
                {
                    // load is keyed by the expected digest, so a non-null result counts as a match
                    // and an IOException counts as no match. The same store instance then installs
                    // under that digest.
                    try {
                        store.load(sha) != null
                    } catch (e: IOException) {
                        false
                    }
                },
                { store.install(it, sha) })
        }
    }

    /**
     * Reads firmware.neoGeoPocket.nvram and returns without work if either level is absent. Each
     * model in NeoGeoPocketBiosStore.ROLES that has an entry becomes a slot keyed
     * ngpNvram/<model>. It calls syncSlot directly because the descriptor is already known to be
     * non-null.
     */
    @JvmStatic
    fun syncRemoteNeoGeoPocketNvram(
        context: Context,
        config: ServerConfig,
        root: URL,
        firmware: JSONObject?,
        preserveInstalled: Boolean = false,
        beforePublish: () -> Unit = {},
        fetch: ((String, Int) -> ByteArray)? = null
    ) {
        val nvram = firmware?.optJSONObject("neoGeoPocket")?.optJSONObject("nvram")
            ?: return
        for (model in NeoGeoPocketBiosStore.ROLES) {
            val slot = nvram.optJSONObject(model) ?: continue
            val sha = slot.expectedSHA()
            syncSlot(
                context,
                config,
                root,
                slot,
                "ngpNvram/$model",
                12320,
                "Neo Geo Pocket 引导 NVRAM",
                preserveInstalled,
                beforePublish,
                fetch,
                {
                    (if (NeoGeoPocketBiosStore.nvramInstalled(context, model))
                        NeoGeoPocketBiosStore.readNvram(context, model) else null)
                        ?.let { GameLibrary.sha256(it) == sha } == true
                },
                {
                    // fetchDeclaredFile accepts any declared size from 1 to 12320. This exact-size
                    // check is what rejects, say, a 12000-byte NVRAM that passed the description
                    // check.
                    if (it.size != 12320) {
                        throw IOException(
                            "Neo Geo Pocket 引导 NVRAM 必须正好是 12320 字节"
                        )
                    }
                    NeoGeoPocketBiosStore.installNvram(context, model, it)
                })
        }
    }

    /**
     * Syncs the named Super NES firmware files under firmware.snes, one slot keyed
     * snesNamed/<name> for each entry of SNESNamedFirmwareStore.NAMES present in the JSON. The
     * store's per-name size is both the fetch cap and the exact length the install lambda
     * requires.
     */
    @JvmStatic
    fun syncRemoteSnesFirmware(
        context: Context,
        config: ServerConfig,
        root: URL,
        firmware: JSONObject?,
        preserveInstalled: Boolean = false,
        beforePublish: () -> Unit = {},
        fetch: ((String, Int) -> ByteArray)? = null
    ) {
        val snes = firmware?.optJSONObject("snes") ?: return
        for (name in SNESNamedFirmwareStore.NAMES) {
            val file = snes.optJSONObject(name) ?: continue
            val bytes = SNESNamedFirmwareStore.bytesFor(name)
            val sha = file.expectedSHA()
            syncSlot(
                context,
                config,
                root,
                file,
                "snesNamed/$name",
                bytes,
                "Super NES 固件 $name",
                preserveInstalled,
                beforePublish,
                fetch,
                {
                    SNESNamedFirmwareStore.read(context, name)?.let { stored ->
                        GameLibrary.sha256(stored) == sha
                    } == true
                },
                {
                    if (it.size != bytes) {
                        throw IOException("Super NES 固件 $name 必须正好是 $bytes 字节")
                    }
                    SNESNamedFirmwareStore.install(context, name, it)
                }
            )
        }
    }

    /**
     * Adapts a nullable descriptor. Null means the catalog has no entry, so nothing is checked or
     * fetched and false is returned. Otherwise it returns the result of syncSlot, which is true
     * only when install ran.
     */
    private fun syncRemoteBiosSlot(
        context: Context,
        config: ServerConfig,
        root: URL,
        preserveInstalled: Boolean,
        beforePublish: () -> Unit,
        fetch: ((String, Int) -> ByteArray)?,
        descriptor: JSONObject?,
        role: String,
        maximumBytes: Int,
        label: String,
        legacyMatches: () -> Boolean,
        install: (ByteArray) -> Unit
    ): Boolean {
        val legacyFirmware = descriptor ?: return false
        return syncSlot(
            context,
            config,
            root,
            legacyFirmware,
            role,
            maximumBytes,
            label,
            preserveInstalled,
            beforePublish,
            fetch,
            legacyMatches,
            install
        )
    }

    /**
     * Returns false when the slot is already satisfied and true after install runs. The order of
     * steps matters: the cancellation checkpoint comes first so a cancelled sync does no work,
     * then the match test, and only then the download.
     */
    private fun syncSlot(
        context: Context,
        config: ServerConfig,
        root: URL,
        descriptor: JSONObject,
        role: String,
        maximumBytes: Int,
        label: String,
        preserveInstalled: Boolean,
        beforePublish: () -> Unit,
        fetch: ((String, Int) -> ByteArray)?,
        legacyInstalled: () -> Boolean,
        install: (ByteArray) -> Unit
    ): Boolean {
        RemoteCatalogCancellation.checkpoint()
        val sha = descriptor.expectedSHA()
        // In preserve mode, PortableDependencySync.validInstalled decides the match for this role
        // and digest, and the slot's own legacyInstalled lambda is never called. Otherwise that
        // lambda alone decides.
        val installed = if (preserveInstalled) {
            PortableDependencySync.validInstalled(context, role, sha)
        } else legacyInstalled()
        if (installed) return false
        // The download happens before the lock is taken, so other transactions on that lock are
        // not held up while bytes arrive.
        val bytes = descriptor.fetchDeclaredFile(
            config,
            root,
            maximumBytes,
            label,
            fetch
        )
        // Writes are serialized on PrivateDependencyTransaction.lock. In preserve mode
        // validInstalled is asked again inside the lock, because another sync may have installed
        // the same role since the first check. In that case nothing is written and false is
        // returned.
        synchronized(PrivateDependencyTransaction.lock) {
            return publish(context, config, preserveInstalled, beforePublish) {
                if (
                    preserveInstalled &&
                    PortableDependencySync.validInstalled(context, role, sha)
                ) {
                    false
                } else {
                    install(bytes)
                    true
                }
            }
        }
    }

    /**
     * Runs operation inside RemoteCatalogCancellation.publish and returns its value. beforePublish
     * runs first, and the checkpoint sits between it and operation as the last point to stop
     * before the write. Preserve mode wraps all three steps in ServerConfig.withCurrentConnection
     * with the given config.
     */
    private fun <T> publish(
        context: Context,
        config: ServerConfig,
        preserveInstalled: Boolean,
        beforePublish: () -> Unit,
        operation: () -> T
    ): T = RemoteCatalogCancellation.publish {
        if (preserveInstalled) {
            ServerConfig.withCurrentConnection(context, config) {
                beforePublish()
                RemoteCatalogCancellation.checkpoint()
                operation()
            }
        } else {
            beforePublish()
            RemoteCatalogCancellation.checkpoint()
            operation()
        }
    }

    /**
     * Lowercases with Locale.ROOT so a digest written in upper or lower case yields the same
     * value, independent of the device locale.
     */
    private fun JSONObject.expectedSHA(): String =
        optString("sha256").lowercase(Locale.ROOT)

        /**
         * Validates the descriptor before any network access. The path must be non-empty, the
         * declared bytes must lie in 1..maximumBytes, and the digest must pass
         * RemoteContentVerify.validSHA256. A missing bytes field reads as -1 and fails. For
         * example, a gba entry declaring 16385 bytes against its 16384 cap throws "<label>描述无效"
         * without fetching.
         */
        private fun JSONObject.fetchDeclaredFile(
            config: ServerConfig,
            root: URL,
            maximumBytes: Int,
            label: String,
            fetch: ((String, Int) -> ByteArray)?
    ): ByteArray {
        val path = optString("path")
        val expected = optLong("bytes", -1)
        val expectedSHA = expectedSHA()
        if (path.isEmpty() || expected <= 0 || expected > maximumBytes ||
            !RemoteContentVerify.validSHA256(expectedSHA)
        ) throw IOException("${label}描述无效")
        // When a fetch is injected, it receives the raw path and the cap and replaces the
        // transport entirely. Only when none is given is the path resolved against root and
        // fetched through RemoteTransport with the same cap.
        val bytes = fetch?.invoke(path, maximumBytes)
            ?: RemoteTransport.fetch(
                config,
                RemoteUrls.resolve(root, path, root),
                maximumBytes
            )
        // The bytes are returned only after RemoteContentVerify.verify has received them with the
        // declared size, digest and label. Every install lambda therefore gets only bytes that
        // went through that check.
        RemoteContentVerify.verify(bytes, expected, expectedSHA, label)
        return bytes
    }
}
