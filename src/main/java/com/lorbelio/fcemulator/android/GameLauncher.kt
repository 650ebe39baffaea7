/*
 * Decides whether a game may start and, if so, opens the activity for its system. launch runs its
 * checks in order: the admission must belong to this game, pending gateway transactions must
 * recover, and no server save adoption may be in progress. Each refusal shows a long toast and
 * returns null. PGM games get their own intent with BIOS path and clock bytes, other games are
 * routed by system flags, and a started launch returns the game's id.
 */
package com.lorbelio.fcemulator.android

import android.content.Intent
import android.widget.Toast
import java.io.IOException
import java.util.Calendar
import java.util.GregorianCalendar

/** 游戏启动分发器。 */
object GameLauncher {

    internal fun launch(host: MainActivity, game: Game, resume: Boolean,
               admission: VerifiedLibraryRuntime): String? {
        // Any exception from the admission check or transaction recovery blocks the launch, and
        // its message, when present, becomes the toast.
        try {
            if (admission.requireCurrent() != game) {
                throw IOException("运行资格属于其它游戏")
            }
            LibraryGatewayRegistry.recoverTransactions(host)
        } catch (error: Exception) {
            toast(host, error.message ?: "云存档事务尚未恢复，原件保留，暂不能启动")
            return null
        }
        // SNES games are held back while any SNES adoption runs, not only one for this game.
        if (game.isSNES &&
            SNESRemoteSaveSync.serverAdoptionInProgress()
        ) {
            toast(host, AppLanguage.text(host, "正在采纳 SNES 服务器进度，请完成后再启动游戏",
                "SNES server progress is being applied; wait before starting the game"))
            return null
        }
        if (QueuedSaveSync.serverAdoptionInProgress(
                game.id, game.system, admission.sha256
            )
        ) {
            toast(host, AppLanguage.text(host, "正在采纳这个游戏的服务器存档，请完成后再启动",
                "This game's server save is being applied; wait before starting it"))
            return null
        }
        // PGM is checked before the generic arcade path, so these games never reach
        // ArcadeActivity.
        if (game.isPGM) {
            if (!PGMDrivers.supported(game.arcadeDriverID)) {
                toast(host, "此 PGM 游戏的保护芯片尚未接通")
                return null
            }
            if (!PGMBiosStore.file(host).isFile) {
                toast(host, "请先在设置页通过浏览器上传自有 pgm.zip")
                return null
            }
            val calendar = GregorianCalendar()
            val day = calendar[Calendar.DAY_OF_MONTH]
            // Calendar.MONTH is zero-based, hence the +1, and the year keeps two digits. Each
            // value is then packed as BCD with the tens in the high nibble, so 45 becomes 0x45.
            val date = intArrayOf(
                calendar[Calendar.SECOND], calendar[Calendar.MINUTE],
                calendar[Calendar.HOUR_OF_DAY], day,
                calendar[Calendar.MONTH] + 1, calendar[Calendar.YEAR] % 100,
                calendar[Calendar.DAY_OF_WEEK], day % 7 + 1
            )
            // BCD-encoded clock values
            val bcd = ByteArray(date.size) { ((date[it] / 10 shl 4) or
                (date[it] % 10)).toByte() }
            host.startActivity(Intent(host,
                PGMActivity::class.java).apply {
                putExtra("pgm-game-id", game.id)
                putExtra("pgm-game-path", game.localFile)
                putExtra("pgm-bios-path",
                    PGMBiosStore.file(host).absolutePath)
                putExtra("pgm-driver", game.arcadeDriverID)
                putExtra("pgm-calendar", bcd)
                putExtra("pgm-resume", resume)
            })
            return game.id
        }

        // Arcade boards not marked executable stop here, with the game's own reason shown when it
        // has one.
        if (game.isArcade && !game.arcadeExecutable) {
            val reason = if (game.arcadeUnsupportedReason.isEmpty()) {
                AppLanguage.text(host, "此街机板卡暂不支持运行",
                    "This arcade board is not currently executable")
            } else {
                game.arcadeUnsupportedReason
            }
            toast(host, reason)
            return null
        }
        // The first matching flag wins, so the order matters for a game with several flags. Only
        // unmatched games fall through to PlayerActivity, and ArcadeActivity receives only
        // executable arcade games.
        val target =
            if (game.isMegaDrive) MegaDriveActivity::class.java
            else if (game.isSega8) Sega8Activity::class.java
            else if (game.isGameBoy) GameBoyActivity::class.java
            else if (game.isGameBoyAdvance) GameBoyAdvanceActivity::class.java
            else if (game.isPlayStation) PlayStationActivity::class.java
            else if (game.isMegaCD) MegaCDActivity::class.java
            else if (game.isSaturn) SaturnActivity::class.java
            else if (game.isSega32X) Mega32XActivity::class.java
            else if (game.isWonderSwan) WonderSwanActivity::class.java
            else if (game.isNintendo64) N64Activity::class.java
            else if (game.isAtari2600) Atari2600Activity::class.java
            else if (game.isAtari5200) Atari5200Activity::class.java
            else if (game.isAtari7800) Atari7800Activity::class.java
            else if (game.isNeoGeoPocket) NeoGeoPocketActivity::class.java
            else if (game.isPCEngine) PCEActivity::class.java
            else if (game.isSNES) SNESActivity::class.java
            else if (game.isArcade) ArcadeActivity::class.java
            else PlayerActivity::class.java
        // Non-PGM activities receive only the id and the resume flag, under different extra keys
        // than the PGM intent.
        host.startActivity(Intent(host, target).apply {
            putExtra("game-id", game.id)
            putExtra("resume", resume)
        })
        return game.id
    }

    private fun toast(host: MainActivity, message: String) {
        Toast.makeText(host, message, Toast.LENGTH_LONG).show()
    }
}
