/*
 * Detects and resolves save-sync conflicts between this device and a server by checking three
 * sources in turn: arcade sync, then SNES sync, then queued sync, with each step moving on only
 * when it finds no conflict. A remembered preference resolves a conflict without asking. Otherwise
 * a three-choice dialog lets the user defer, take the server copy or keep the local copy, and
 * picking either of the last two also stores that choice as the preference. Each successful
 * resolution calls schedule again, so the chain repeats until no conflict remains or the user
 * defers. The flags debounce the timer and stop the asynchronous SNES and queued lookups from
 * overlapping. Each lookup step also backs off while the activity is finishing, destroyed, showing
 * settings or showing another dialog.
 */
package com.lorbelio.fcemulator.android

import android.widget.Toast

internal class SaveConflictCoordinator(private val activity: MainActivity) {
    /**
     * True while a delayed showPending is posted, so extra schedule calls in that window are
     * dropped and only one check runs.
     */
    private var scheduled = false
    /**
     * This flag and the next stay set while the matching asynchronous findConflict call is
     * outstanding, so a second lookup cannot start before its callback clears the flag.
     */
    private var queuedCheckInFlight = false
    private var snesCheckInFlight = false

    /**
     * The first call posts showPending on the window's decor view after 900 ms, and later calls
     * return at once until it fires. The flag is cleared before showPending runs so that
     * resolutions started from that check can schedule another.
     */
    fun schedule() {
        if (scheduled) return
        scheduled = true
        activity.window.decorView.postDelayed({
            scheduled = false
            showPending()
        }, 900L)
    }

    private fun showPending() {
        // Returns with no retry when the screen is busy or going away, and the pending conflict is
        // looked up again only on the next schedule call.
        if (
            activity.isFinishing ||
            activity.isDestroyed ||
            activity.settingsView != null ||
            activity.activeDialog?.isShowing == true
        ) return

        // A null result means there is no arcade conflict, so the check falls through to SNES and
        // from there to queued saves.
        val conflict = ArcadeRemoteSaveSync.pendingConflict(activity)
        if (conflict == null) {
            showPendingSNES()
            return
        }
        val game = GameLibrary.find(activity, conflict.gameID)
        // If the library no longer has the game, the title falls back to the raw game ID and the
        // dialog still appears. The SNES and queued paths instead drop such a conflict without a
        // message.
        val gameTitle = game?.let { activity.title(it) } ?: conflict.gameID
        // Remembered choice: 1 keeps this device's save, 2 uses the server's.
        val preference = SaveConflictPreference.current(activity)
        if (preference == SaveConflictPreference.THIS_DEVICE) {
            resolveWithDevice(conflict)
            return
        }
        if (preference == SaveConflictPreference.SERVER) {
            resolveWithServer(conflict)
            return
        }

        // Index 0 (Decide Later), or any index not matched below, records no preference and
        // resolves nothing, so the conflict is offered again on a later check.
        activity.showChoiceDialog(
            activity.t("存档同步冲突", "Save Sync Conflict"),
            gameTitle + "\n" + activity.t(
                "服务器和这台电视都有新版本，请选择要保留的存档。",
                "The server and this TV both have a newer version. Choose which save to keep.",
            ),
            activity.a(
                arrayOf("稍后决定", "使用服务器存档", "保留这台电视的存档"),
                arrayOf("Decide Later", "Use Server Save", "Keep This TV Save"),
            ),
            activity.a(
                arrayOf("保留两个版本，下次再询问", "替换本机存档", "替换服务器存档"),
                arrayOf("Keep both versions and ask again later", "Replace the local save", "Replace the server save"),
            ),
            0,
            2,
        ) { which ->
            when (which) {
                1 -> {
                    // The preference is stored before resolving, and the SNES and queued paths
                    // read the same preference, so later conflicts of any type are settled the
                    // same way without a dialog.
                    SaveConflictPreference.remember(activity, SaveConflictPreference.SERVER)
                    resolveWithServer(conflict)
                }
                2 -> {
                    SaveConflictPreference.remember(activity, SaveConflictPreference.THIS_DEVICE)
                    resolveWithDevice(conflict)
                }
            }
        }
    }

    private fun showPendingSNES() {
        // Only one SNES lookup may be outstanding, and a call made while one is running returns
        // without queueing anything.
        if (!activity.resumed || snesCheckInFlight) return
        // Without a loaded game list there is nothing to compare against, so both the SNES and the
        // queued checks are skipped.
        val games = activity.games ?: return
        snesCheckInFlight = true
        SNESRemoteSaveSync.findConflict(activity, games) { conflict, error ->
            snesCheckInFlight = false
            // The in-flight flag has already been cleared, so later checks can run even if this
            // result is discarded. The state is checked again because the activity may have paused
            // or opened another view while the lookup ran.
            if (
                !activity.resumed ||
                activity.isFinishing ||
                activity.isDestroyed ||
                activity.settingsView != null ||
                activity.activeDialog?.isShowing == true
            ) return@findConflict
            // A read error stops the chain here, so queued conflicts are not examined until the
            // next check.
            if (error != null) {
                Toast.makeText(
                    activity,
                    activity.t("无法读取 SNES 同步冲突：", "Unable to read SNES sync conflict: ") + error.message,
                    Toast.LENGTH_LONG,
                ).show()
                return@findConflict
            }
            if (conflict == null) {
                showPendingQueued()
                return@findConflict
            }
            // A conflict for a game that is no longer in the library is ignored without a message.
            val game = GameLibrary.find(activity, conflict.gameID) ?: return@findConflict
            val preference = SaveConflictPreference.current(activity)
            // A remembered preference skips the dialog, and any other preference value falls
            // through to the dialog below.
            when (preference) {
                SaveConflictPreference.THIS_DEVICE -> {
                    resolveSNESWithDevice(conflict)
                    return@findConflict
                }
                SaveConflictPreference.SERVER -> {
                    resolveSNESWithServer(conflict)
                    return@findConflict
                }
            }
            activity.showChoiceDialog(
                activity.t("SNES 存档同步冲突", "SNES Save Sync Conflict"),
                activity.title(game) + "\n" + activity.t(
                    "服务器和本机有不同进度，请选择保留哪份。服务器若只有电池数据，不会替换本机即时存档。",
                    "Server and local progress differ. Choose which to keep. A battery-only server save leaves the local checkpoint unchanged.",
                ),
                activity.a(
                    arrayOf("稍后决定", "采用服务器进度", "保留这台电视的进度"),
                    arrayOf("Decide Later", "Use Server Progress", "Keep This TV Progress"),
                ),
                activity.a(
                    arrayOf("保留两个版本，下次再询问", "更新本地进度；电池包保留本地即时档", "用本机待同步进度替换服务器版本"),
                    arrayOf(
                        "Keep both versions and ask again later",
                        "Update local progress; battery-only data preserves the checkpoint",
                        "Replace the server with queued local progress",
                    ),
                ),
                0,
                2,
            ) { which ->
                when (which) {
                    // Unlike the arcade and queued dialogs, any index other than 0 or 1 is treated
                    // as keeping this device's progress.
                    0 -> {}
                    1 -> {
                        SaveConflictPreference.remember(activity, SaveConflictPreference.SERVER)
                        resolveSNESWithServer(conflict)
                    }
                    else -> {
                        SaveConflictPreference.remember(activity, SaveConflictPreference.THIS_DEVICE)
                        resolveSNESWithDevice(conflict)
                    }
                }
            }
        }
    }

    private fun showPendingQueued() {
        // Same single-flight rule as the SNES lookup, with its own flag, so the two lookups never
        // block each other.
        if (!activity.resumed || queuedCheckInFlight) return
        val games = activity.games ?: return
        queuedCheckInFlight = true
        QueuedSaveSync.findConflict(activity, games) { conflict, error ->
            queuedCheckInFlight = false
            // This is the same state check as in the SNES callback, made after the flag is
            // cleared.
            if (
                !activity.resumed ||
                activity.isFinishing ||
                activity.isDestroyed ||
                activity.settingsView != null ||
                activity.activeDialog?.isShowing == true
            ) return@findConflict
            if (error != null) {
                Toast.makeText(
                    activity,
                    activity.t("无法读取存档同步冲突：", "Unable to read the save sync conflict: ") + error.message,
                    Toast.LENGTH_LONG,
                ).show()
                return@findConflict
            }
            // This is the last source in the chain, so finding no conflict here ends the check.
            if (conflict == null) return@findConflict
            val game = GameLibrary.find(activity, conflict.gameID) ?: return@findConflict
            when (SaveConflictPreference.current(activity)) {
                SaveConflictPreference.THIS_DEVICE -> {
                    resolveQueuedWithDevice(conflict)
                    return@findConflict
                }
                SaveConflictPreference.SERVER -> {
                    resolveQueuedWithServer(conflict)
                    return@findConflict
                }
            }
            activity.showChoiceDialog(
                activity.t("存档同步冲突", "Save Sync Conflict"),
                activity.title(game) + "\n" + activity.t(
                    "服务器和这台电视都有新版本，请选择要保留的存档。",
                    "The server and this TV both have a newer version. Choose which save to keep.",
                ),
                activity.a(
                    arrayOf("稍后决定", "使用服务器存档", "保留这台电视的存档"),
                    arrayOf("Decide Later", "Use Server Save", "Keep This TV Save"),
                ),
                activity.a(
                    arrayOf("保留两个版本，下次再询问", "替换本机存档", "替换服务器存档"),
                    arrayOf("Keep both versions and ask again later", "Replace the local save", "Replace the server save"),
                ),
                0,
                2,
            ) { which ->
                when (which) {
                    1 -> {
                        SaveConflictPreference.remember(activity, SaveConflictPreference.SERVER)
                        resolveQueuedWithServer(conflict)
                    }
                    2 -> {
                        SaveConflictPreference.remember(activity, SaveConflictPreference.THIS_DEVICE)
                        resolveQueuedWithDevice(conflict)
                    }
                }
            }
        }
    }

    /**
     * On success the library is refreshed to show the server save, and then schedule looks for the
     * next conflict. Results that arrive after the activity paused or closed are dropped without a
     * message.
     */
    private fun resolveQueuedWithServer(conflict: QueuedSaveSync.Conflict) {
        QueuedSaveSync.useServer(activity, conflict) { error ->
            if (activity.resumed && !activity.isFinishing && !activity.isDestroyed) {
                if (error != null) {
                    Toast.makeText(
                        activity,
                        activity.t("无法采用服务器存档：", "Unable to use the server save: ") + error.message,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    activity.refreshLibraryInPlace()
                    Toast.makeText(activity, activity.t("已采用服务器存档", "Server save applied"), Toast.LENGTH_LONG).show()
                    schedule()
                }
            }
        }
    }

    /**
     * On success the only follow-up is a toast and a new schedule, and unlike the server path no
     * library refresh happens.
     */
    private fun resolveQueuedWithDevice(conflict: QueuedSaveSync.Conflict) {
        QueuedSaveSync.keepLocal(activity, conflict) { error ->
            if (activity.resumed && !activity.isFinishing && !activity.isDestroyed) {
                if (error != null) {
                    Toast.makeText(
                        activity,
                        activity.t("无法保留本机存档：", "Unable to keep the local save: ") + error.message,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    Toast.makeText(activity, activity.t("已用这台电视的存档替换服务器版本", "The server now uses this TV's save"), Toast.LENGTH_LONG).show()
                    schedule()
                }
            }
        }
    }

    private fun resolveSNESWithServer(conflict: SNESRemoteSaveSync.Conflict) {
        // batteryOnly selects the message telling the user that only battery data was taken and
        // the local checkpoint was left as it was.
        SNESRemoteSaveSync.useServer(activity, conflict) { batteryOnly, error ->
            if (activity.resumed && !activity.isFinishing && !activity.isDestroyed) {
                if (error != null) {
                    Toast.makeText(
                        activity,
                        activity.t("无法采用服务器进度：", "Unable to use server progress: ") + error.message,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    Toast.makeText(
                        activity,
                        if (batteryOnly) activity.t("已采用服务器电池数据，本地即时存档未改动", "Server battery data applied; local checkpoint unchanged")
                        else activity.t("已采用服务器存档", "Server save applied"),
                        Toast.LENGTH_LONG,
                    ).show()
                    schedule()
                }
            }
        }
    }

    /**
     * This mirrors the queued keep-local path, with SNES-specific wording in its messages.
     */
    private fun resolveSNESWithDevice(conflict: SNESRemoteSaveSync.Conflict) {
        SNESRemoteSaveSync.keepLocal(activity, conflict) { error ->
            if (activity.resumed && !activity.isFinishing && !activity.isDestroyed) {
                if (error != null) {
                    Toast.makeText(
                        activity,
                        activity.t("无法保留本机进度：", "Unable to keep local progress: ") + error.message,
                        Toast.LENGTH_LONG,
                    ).show()
                } else {
                    Toast.makeText(activity, activity.t("服务器已采用本机进度", "The server accepted this TV's progress"), Toast.LENGTH_LONG).show()
                    schedule()
                }
            }
        }
    }

    /**
     * Success schedules another check so that any remaining conflict comes up next.
     */
    private fun resolveWithDevice(conflict: ArcadeRemoteSaveSync.Conflict) {
        ArcadeRemoteSaveSync.keepDeviceVersion(activity, conflict) { error ->
            if (error == null) {
                Toast.makeText(activity, activity.t("已用这台电视的存档替换服务器版本", "The server now uses this TV's save"), Toast.LENGTH_LONG).show()
                schedule()
            } else {
                Toast.makeText(activity, activity.t("无法保留本机存档：", "Unable to keep the local save: ") + error.message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun resolveWithServer(conflict: ArcadeRemoteSaveSync.Conflict) {
        // A null envelope without an error still counts as a failure and is reported as an invalid
        // response. Otherwise installation continues on a background thread.
        ArcadeRemoteSaveSync.useServerVersion(activity, conflict) { envelope, eTag, error ->
            if (error != null || envelope == null) {
                Toast.makeText(
                    activity,
                    activity.t("无法读取服务器存档：", "Unable to read the server save: ") +
                        (if (error == null) activity.t("响应无效", "Invalid response") else error.message),
                    Toast.LENGTH_LONG,
                ).show()
                return@useServerVersion
            }
            installServerArcadeSave(conflict, envelope, eTag)
        }
    }

    private fun installServerArcadeSave(
        conflict: ArcadeRemoteSaveSync.Conflict,
        envelope: ArcadeSyncEnvelope,
        eTag: String?,
    ) {
        // Builds a temporary ArcadeSession from the local ROM to prove that the server checkpoint
        // and media load. Only after that does it rewrite the save file and portable stores,
        // accept the server version, and then refresh and reschedule on the UI thread.
        Thread({
            var session: ArcadeSession? = null
            try {
                val appContext = activity.applicationContext
                val game = GameLibrary.find(appContext, conflict.gameID)
                    ?: throw IllegalStateException(activity.t("找不到存档对应的游戏", "The matching game no longer exists"))
                if (!game.isArcade) throw IllegalStateException(activity.t("找不到存档对应的游戏", "The matching game no longer exists"))
                val romData = GameLibrary.readRom(activity.applicationContext, game)
                // A missing or unreadable Neo Geo BIOS becomes null instead of failing the
                // restore.
                val neoGeoBios = try { NeoGeoBiosStore.read(activity.applicationContext) } catch (_: Exception) { null }
                val cps3Key = Cps3KeyStore.arcadeSecurity(activity.applicationContext, game.arcadeDriverID)
                // This hash keys the portable persistence entries. A non-empty ROM hash stored on
                // the game is preferred, and otherwise one is computed from the ROM bytes.
                val romSHA256 = game.remoteRomSHA256?.takeIf { it.isNotEmpty() } ?: GameLibrary.sha256(romData)
                // For neoGeo the session is built without the arcade driver ID, but the full ID
                // still goes into the save identity below.
                val narrowDriverID = if (game.system == "neoGeo") "" else game.arcadeDriverID
                session = ArcadeSession(
                    romData,
                    neoGeoBios,
                    narrowDriverID,
                    romSHA256,
                    cps3Key,
                    game.arcadeRuntimeDescriptor,
                    if (game.system == "neoGeo")
                        NeoGeoBiosStore.bootPreference(activity.applicationContext)
                    else
                        null,
                )
                // The envelope's core revision must equal the sync revision derived from this
                // session's persistence mask and hardware family, or nothing is restored.
                if (envelope.coreRevision != ArcadePersistenceKinds.syncRevision(game.system, session.persistenceMask, session.hardwareFamily)) {
                    throw IllegalStateException("服务器存档板型版本与当前内核不匹配")
                }
                // When backupKind returns 0 and the mask has bit 0x10000 set, kind 17 is used
                // instead. For example, a mask with that bit whose backupKind is 0 yields 17,
                // while any nonzero kind passes through unchanged.
                val backupKind = ArcadePersistenceKinds.backupKind(session.persistenceMask).let {
                    if (it == 0 && session.persistenceMask and 0x10000 != 0) 17 else it
                }
                // Validate every medium before mutating any store.
                verifyServerMedium(session, backupKind, envelope.backupRAM)
                // Each check restores the data into the throwaway session, and media that are null
                // in the envelope are skipped.
                verifyServerMedium(session, 4, envelope.memoryCard)
                verifyServerMedium(session, 5, envelope.cpsEEPROM)
                val quickState = envelope.quickState
                // Loading the checkpoint into the session proves it is compatible before any bytes
                // are written to disk.
                if (quickState != null && !session.loadState(quickState)) {
                    throw IllegalStateException(activity.t("服务器即时存档与当前内核不兼容", "The server checkpoint is incompatible with the current core"))
                }
                // The identity ties the stored checkpoint to the ROM, the BIOS (for neoGeo only),
                // the key and the driver ID.
                val identity = ArcadeSaveEnvelope.identity(
                    romData,
                    if (game.system == "neoGeo") neoGeoBios else null,
                    cps3Key,
                    game.arcadeDriverID,
                )
                val batteryBacked = backupKind == 14
                // With no server checkpoint, the local save file is deleted unless the backup kind
                // is 14, so the local side matches the server's lack of a checkpoint.
                if (quickState == null) {
                    if (!batteryBacked) AppStorage.saveFile(activity, game.id).delete()
                } else {
                    // The checkpoint is written atomically so that an interrupted write cannot
                    // leave a partial envelope in place.
                    AppStorage.writeAtomically(AppStorage.saveFile(activity, game.id), ArcadeSaveEnvelope.encode(identity, quickState))
                }
                // Kind 14 stores only the backup RAM. Neo Geo stores the backup RAM under kind 3
                // and the memory card under kind 4. Other systems store the CPS EEPROM under kind
                // 5, plus the backup RAM when the kind is 17.
                if (batteryBacked) {
                    replaceServerMedium(game, romSHA256, backupKind, envelope.backupRAM)
                } else if (game.system == "neoGeo") {
                    replaceServerMedium(game, romSHA256, 3, envelope.backupRAM)
                    replaceServerMedium(game, romSHA256, 4, envelope.memoryCard)
                } else {
                    replaceServerMedium(game, romSHA256, 5, envelope.cpsEEPROM)
                    if (backupKind == 17) {
                        replaceServerMedium(game, romSHA256, backupKind, envelope.backupRAM)
                    }
                }
                // The server version is accepted only after every local write, so a throw anywhere
                // earlier leaves the conflict unaccepted.
                ArcadeRemoteSaveSync.acceptServerVersion(activity, conflict, eTag)
                activity.runOnUiThread {
                    activity.refreshLibraryInPlace()
                    Toast.makeText(activity, activity.t("已采用服务器存档", "Server save restored"), Toast.LENGTH_LONG).show()
                    schedule()
                }
            } catch (error: Throwable) {
                // Any failure, including the revision and compatibility checks, is reported on the
                // UI thread with the exception message.
                activity.runOnUiThread {
                    Toast.makeText(
                        activity,
                        activity.t("无法采用服务器存档：", "Unable to restore the server save: ") + error.message,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } finally {
                // The session is closed on both success and failure, and the safe call skips it if
                // construction never finished.
                session?.close()
            }
        }, "FCArcade-ServerSaveRestore").start()
    }

    private fun replaceServerMedium(game: Game, romSHA256: String, kind: Int, data: ByteArray?) {
        // Entries are keyed by system, ROM hash and kind. A null payload deletes the entry, so a
        // medium absent on the server is removed locally, and writes pass the expected byte count
        // for the kind.
        val store = PortablePersistenceStore(activity)
        val key = PortablePersistenceStore.arcadeKey(game.system, romSHA256, kind)
        if (data == null) store.remove(key) else store.write(key, data, PortablePersistenceStore.arcadeExpectedBytes(kind))
    }

    private fun verifyServerMedium(session: ArcadeSession, kind: Int, data: ByteArray?) {
        // A false result from restorePersistence aborts the whole restore before any store
        // changes.
        if (data != null && !session.restorePersistence(kind, data)) {
            throw IllegalStateException("服务器持久介质与当前内核不兼容")
        }
    }
}
