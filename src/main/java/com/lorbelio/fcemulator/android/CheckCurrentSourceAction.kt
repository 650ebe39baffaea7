/*
 * Re-checks, when run, that the source is still the current RomM account and that every required
 * ID is still visible in its catalog. It then checks that the game's scope, its rebuilt runtime
 * and both file identity stamps still equal the values captured at construction. Any mismatch
 * throws a changed error.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.File

internal class CheckCurrentSourceAction(
    private val context: Context,
    private val source: ServerConfig,
    private val requiredIDs: List<String>,
    private val game: Game,
    private val original: List<*>,
    private val rom: File,
    private val romStamp: String,
    private val pointer: File,
    private val pointerStamp: String,
) : () -> Unit {
    override fun invoke() {
        ServerConfig.requireCurrentRomm(context, source)
        try {
            requiredIDs.forEach { RommCatalogStore.requireVisible(context, source, it) }
        } catch (error: RommHttpException) {
            throw RommCloudSourceChangedException("游戏或依赖已不在当前账户目录中，请重新同步", error)
        }
        if (source.rommScope() != game.rommScope ||
            RommCloudSaveSession.createRuntime(game) != original ||
            RommCloudSaveStore.identity(rom) != romStamp ||
            RommCloudSaveStore.identity(pointer) != pointerStamp
        ) {
            throw RommCloudSaveException("changed")
        }
    }
}
