/*
 * Wraps one library source in a session that checks, before and after each remote step, that the
 * stored source still matches the one opened. create picks one of two Backend objects by
 * source.isRomm(). The RomM backend probes the account, lists and installs firmware, and syncs
 * metadata. The other backend tests the connection, syncs the catalogue and keeps firmware
 * disabled. The session calls the injected current check around backend calls, and the check built
 * by create throws IOException once the stored source differs. schema builds the command list, and
 * only the firmware command's enabled state comes from the backend capability.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import java.io.IOException

/**
 * current returns nothing, so it can only stop work by throwing.
 */
class LibraryGatewaySourceSession(
    val source: ServerConfig,
    private val backend: Backend,
    private val current: () -> Unit,
) {
    /**
     * When enabled is false, reason is what firmware() throws as an IOException and what schema
     * attaches to the firmware command.
     */
    data class Capability(val enabled: Boolean, val reason: String = "")

    /**
     * install does the installation only when called and returns a String result.
     */
    data class Firmware(
        val id: String,
        val title: String,
        val detail: String,
        val install: () -> String,
    )

    data class Command(
        val id: String,
        val title: String,
        val enabled: Boolean = true,
        val reason: String = "",
    )

    interface Backend {
        fun probe(): String
        val firmware: Capability
        fun firmware(): List<Firmware>
        fun sync(): RemoteLibraryClient.SyncResult
    }

    /**
     * Lets callers run the same source check around their own steps.
     */
    fun requireCurrent() = current()

    fun probe(): String {
        current()
        // The second check discards a result obtained while the source changed during the call.
        return backend.probe().also { current() }
    }

    fun firmware(): List<Firmware> {
        current()
        // A disabled capability throws its reason before any backend call, so the session never
        // reaches the non-RomM backend's own throwing firmware().
        if (!backend.firmware.enabled) throw IOException(backend.firmware.reason)
        return backend.firmware().also { current() }.map { firmware ->
            firmware.copy(install = { current(); firmware.install().also { current() } })
        }
    }

    fun sync(): RemoteLibraryClient.SyncResult {
        current()
        // The source is checked only before the sync; the result is returned without a second
        // check.
        return backend.sync()
    }

    fun commands(
        english: Boolean,
        translate: (String, String) -> String = { zh, en -> if (english) en else zh },
    ): List<Command> = schema(backend.firmware, english, translate)

    companion object {
        fun create(context: Context, source: ServerConfig): LibraryGatewaySourceSession {
            // Fails once the stored source or its account no longer matches the opened one.
            fun current() {
                // The stored config is read again by id on every call, so a change saved after the
                // session opened is detected.
                if (!ServerConfig.sameStoredSource(source, ServerConfig.find(context, source.id))) {
                    throw IOException("来源或账户已变化，请重新打开")
                }
            }
            val backend = if (source.isRomm()) {
                object : Backend {
                    override val firmware = Capability(true)
                    override fun probe(): String {
                        return try {
                            // The summary is the account name and server version joined by " · ".
                            val login = RommCatalogStore.probe(context, source)
                            "${login.username} · ${login.version}"
                        } catch (error: Exception) {
                            // A rejected account is invalidated in the stored config, and the same
                            // error is still rethrown to the caller.
                            if (RommAccountAuthorization.rejects(error)) {
                                ServerConfig.invalidateRommAccount(context, source)
                            }
                            throw error
                        }
                    }

                    override fun firmware(): List<Firmware> =
                        RommFirmwareImporter.list(context, source).map { candidate ->
                            Firmware(candidate.file.id, candidate.file.name, candidate.platform) {
                                RommFirmwareImporter.install(context, source, candidate)
                            }
                        }

                    override fun sync(): RemoteLibraryClient.SyncResult =
                        RemoteLibraryClient.syncSourceMetadata(context, source)
                }
            } else {
                object : Backend {
                    override val firmware = Capability(
                        false,
                        AppLanguage.text(
                            context,
                            "此来源的 BIOS / 固件会随目录同步自动补齐，也可从本机固件设置导入。",
                            "This source supplies BIOS and firmware when its catalogue is synced. Local firmware settings remain available.",
                        ),
                    )

                    override fun probe(): String {
                        RemoteLibraryClient.test(source)
                        // The summary is always empty for this kind of source.
                        return ""
                    }

                    /**
                     * This is reached only by calling the backend directly, because the session
                     * rejects a disabled capability first.
                     */
                    override fun firmware(): List<Firmware> = throw IOException(firmware.reason)
                    override fun sync(): RemoteLibraryClient.SyncResult =
                        RemoteLibraryClient.syncSourceCatalogue(context, source)
                }
            }
            return LibraryGatewaySourceSession(source, backend, ::current)
        }

        // Returns seven commands in a fixed order. With english true, the default translate yields
        // labels such as "Test Connection". Only "firmware" can be disabled, and it takes
        // capability.reason.
        fun schema(
            capability: Capability,
            english: Boolean,
            translate: (String, String) -> String = { zh, en -> if (english) en else zh },
        ): List<Command> = listOf(
            Command("test", text(translate, "测试连接", "Test Connection")),
            Command("sync", text(translate, "同步目录", "Sync Catalog")),
            Command("edit", text(translate, "编辑来源与凭据", "Edit Source and Credentials")),
            Command("firmware", text(translate, "导入 BIOS / 固件", "Import BIOS / Firmware"), capability.enabled, capability.reason),
            Command("resume", text(translate, "继续未完成离线任务", "Resume Offline Work")),
            Command("remove", text(translate, "移除", "Remove")),
            Command("close", text(translate, "关闭", "Close")),
        )

        private fun text(translate: (String, String) -> String, zh: String, en: String): String =
            translate(zh, en)

        const val OFFLINE_SOURCE_RESULT = "libraryOfflineRetrySource"
    }
}
