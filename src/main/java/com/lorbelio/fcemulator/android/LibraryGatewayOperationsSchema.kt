/*
 * Turns a gateway page into a fixed, localized action menu for each page kind. The rows table sets
 * which command ids appear on the menu, in what order, and with which Chinese and English labels.
 * project collects the incoming actions by id and, for metadata and saves pages, folds helper
 * commands into composite ones. It then emits exactly one command per row, in row order. Any row
 * the page does not supply becomes a disabled command whose detail gives the unsupported reason.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal object LibraryGatewayOperationsSchema {
    /**
     * The id is the key that project uses to look up incoming commands, and labels picks between
     * the two texts.
     */
    private data class Row(val id: String, val chinese: String, val english: String)

    /**
     * This order is the order of the projected metadata menu; commands with other ids are
     * reachable only through the composites built in project.
     */
    private val metadata = listOf(
        Row("edit-title", "标题", "Title"),
        Row("edit-summary", "说明", "Description"),
        Row("artwork", "封面", "Artwork"),
        Row("favorite", "服务器收藏", "Server Favorite"),
        Row("collections", "服务器合集", "Server Collections"),
        Row("sessions", "最近游玩", "Recently Played"),
        Row("pending", "待确认任务", "Pending Tasks"),
        Row("refresh", "刷新", "Refresh"),
    )
    private val saves = listOf(
        Row("local-versions", "本机版本", "Local Versions"),
        Row("server-versions", "服务器版本", "Server Versions"),
        Row("upload", "上传本机版本", "Upload Local Version"),
        Row("restore", "恢复服务器版本", "Restore Server Version"),
        Row("conflict", "处理不同进度", "Resolve Different Progress"),
        Row("automatic", "保存后自动同步", "Sync After Saving"),
        Row("pending", "待上传副本", "Pending Uploads"),
        Row("preserved", "本机保留版本", "Preserved Local Versions"),
        Row("refresh", "刷新", "Refresh"),
    )

    /**
     * RESOURCES yields an empty list here, as it has no rows.
     */
    fun ids(kind: LibraryGatewayPageKind): List<String> =
        rows(kind).map(Row::id)

    private fun rows(kind: LibraryGatewayPageKind): List<Row> = when (kind) {
        LibraryGatewayPageKind.METADATA -> metadata
        LibraryGatewayPageKind.SAVES -> saves
        LibraryGatewayPageKind.MEMBERSHIP -> listOf(Row("membership", "切换成员关系", "Toggle Membership"))
        LibraryGatewayPageKind.RESOURCES -> emptyList()
    }

    /**
     * labels defaults to choosing by english, but callers may pass any chooser; the same chooser
     * localizes every title, detail and sub-page that project builds.
     */
    fun project(
        page: LibraryGatewayPage,
        english: Boolean,
        labels: (String, String) -> String =
            { chinese, englishText -> if (english) englishText else chinese },
    ): LibraryGatewayPage {
        // Resource pages come back unchanged, including their title.
        if (page.kind == LibraryGatewayPageKind.RESOURCES) return page
        // associateBy keeps the last command when two share an id, so a later duplicate replaces
        // an earlier one.
        val current = page.actions.associateBy(LibraryGatewayCommand::id).toMutableMap()
        val unsupported = labels(
            "此服务器或当前已确认账户权限未提供此操作。",
            "This server or confirmed account permissions do not provide this operation.",
        )
        if (page.kind == LibraryGatewayPageKind.METADATA) {
            val fileCover = current["artwork"]
            val remoteCover = current["edit-cover-url"]
            // The artwork composite opens a sub-page holding both inputs; an input the page lacks
            // is shown as a disabled command carrying the unsupported text.
            if (fileCover != null || remoteCover != null) {
                // Artwork is enabled when either input is enabled, but its detail comes only from
                // the file input. A blank or absent file detail falls back to the unsupported
                // text only when artwork is disabled.
                current["artwork"] = LibraryGatewayCommand(
                    id = "artwork",
                    title = "",
                    enabled = fileCover?.enabled == true || remoteCover?.enabled == true,
                    detail = fileCover?.detail ?: "",
                ) {
                    LibraryGatewayPage(
                        labels("封面", "Artwork"),
                        labels("明确选择一种封面输入。", "Choose one explicit artwork input."),
                        listOf(
                            (fileCover ?: disabled("artwork", unsupported))
                                .relabel(labels("选择本机PNG/JPEG", "Choose Local PNG/JPEG")),
                            (remoteCover ?: disabled("edit-cover-url", unsupported))
                                .relabel(labels("公开HTTPS图片网址", "Public HTTPS Image URL")),
                        ),
                    )
                }
            }
            val collections = current["collections"]
            // Built even when there is no collections command, these two entries surface only
            // inside the collections sub-page; a missing id becomes a disabled entry whose
            // execution throws IOException.
            val creations = listOf("create-false", "create-true").map { id ->
                val command = current[id] ?: disabled(id, unsupported)
                command.relabel(
                    if (id == "create-false") labels("创建合集", "Create Collection")
                    else labels("创建收藏合集", "Create Favorite Collection"),
                    unsupported,
                )
            }
            if (collections != null) {
                current["collections"] = LibraryGatewayCommand(
                    id = "collections",
                    title = "",
                    enabled = collections.enabled,
                    detail = collections.detail,
                ) { value ->
                    val projected = collections.perform(value)
                    projected.copy(actions = projected.actions + creations)
                }
            }
        } else if (page.kind == LibraryGatewayPageKind.SAVES) {
            val uploadCommand = current["upload"]
            // Every upload-prefixed action moves under one upload group. Those actions have no row
            // of their own, so they are absent from the top-level menu.
            val uploadOptions = page.actions.filter { it.id.startsWith("upload-") }
            if (uploadOptions.isNotEmpty()) {
                current["upload"] = group("upload", page, uploadOptions, english, labels)
            } else if (uploadCommand != null) {
                current["upload"] = group(
                    "upload",
                    page,
                    listOf(uploadCommand.relabel(page.resources.singleOrNull()?.title ?: page.title)),
                    english,
                    labels,
                )
            }
            val remoteOptions = page.actions.filter { it.id.startsWith("versions-") }
            // Server-version options feed both restore and server-versions, so the resource
            // listing at 131 is skipped in that case.
            if (remoteOptions.isNotEmpty()) {
                current["restore"] = group("restore", page, remoteOptions, english, labels)
                current["server-versions"] = group("server-versions", page, remoteOptions, english, labels)
            } else {
                val restore = current["restore"]
                if (restore != null) {
                    current["restore"] = group(
                        "restore",
                        page,
                        listOf(restore.relabel(page.resources.singleOrNull()?.title ?: page.title)),
                        english,
                        labels,
                    )
                }
            }
            // Listings are added only where the page supplied no command with that id.
            if ("local-versions" !in current) {
                current["local-versions"] = resources(page, english, true, labels)
            }
            if ("server-versions" !in current) {
                current["server-versions"] = resources(page, english, false, labels)
            }
            val queueOptions = page.actions.filter { it.id.startsWith("queue-") }
            // Queue options are appended to the pending sub-page only when a pending command
            // exists; otherwise they drop out with the other ids that have no row.
            current["pending"]?.let { pending ->
                if (queueOptions.isNotEmpty()) {
                    current["pending"] = LibraryGatewayCommand(
                        id = "pending",
                        title = "",
                        enabled = pending.enabled,
                        detail = pending.detail,
                    ) { value ->
                        val projected = pending.perform(value)
                        projected.copy(actions = projected.actions + queueOptions)
                    }
                }
            }
        }
        // Example: a saves page offering upload-a, restore and pending comes back with nine
        // actions in saves order. Conflict, automatic, preserved and refresh are disabled with the
        // unsupported detail. Membership pages keep their own title and show a single membership
        // row.
        return page.copy(
            title = when (page.kind) {
                LibraryGatewayPageKind.METADATA ->
                    labels("服务器资料与封面", "Server Metadata and Artwork")
                LibraryGatewayPageKind.SAVES ->
                    labels("服务器存档", "Server Saves")
                else -> page.title
            },
            actions = rows(page.kind).map { row ->
                (current[row.id] ?: disabled(row.id, unsupported))
                    .relabel(labels(row.chinese, row.english), unsupported)
            },
        )
    }

    /**
     * The reason is also the message of the IOException thrown when this command is executed.
     */
    private fun disabled(id: String, reason: String): LibraryGatewayCommand =
        LibraryGatewayCommand(id, "", reason, false) { throw IOException(reason) }

    // A blank detail stays empty for enabled commands and shows the fallback for disabled ones.
    private fun LibraryGatewayCommand.relabel(
        value: String,
        fallback: String = "",
    ): LibraryGatewayCommand =
        LibraryGatewayCommand(
            id = id,
            title = value,
            enabled = enabled,
            detail = detail.ifBlank { if (enabled) "" else fallback },
            prompt = prompt,
            initial = initial,
            artwork = artwork,
            confirmation = confirmation,
            execute = perform,
        )

    /**
     * With options, enabled is true if at least one option is enabled; an empty list would give a
     * disabled group. Executing the group returns a chooser page whose options keep their own
     * handlers.
     */
    private fun group(
        id: String,
        page: LibraryGatewayPage,
        options: List<LibraryGatewayCommand>,
        english: Boolean,
        labels: (String, String) -> String,
    ): LibraryGatewayCommand =
        LibraryGatewayCommand(id, "", enabled = options.any(LibraryGatewayCommand::enabled)) {
            LibraryGatewayPage(
                labels("选择存档对象", "Choose Save Resource"),
                page.title,
                actions = options,
            )
        }

    /**
     * The local and server listings differ only in id and in the last field of each line.
     */
    private fun resources(
        page: LibraryGatewayPage,
        english: Boolean,
        local: Boolean,
        labels: (String, String) -> String,
    ): LibraryGatewayCommand =
        LibraryGatewayCommand(
            if (local) "local-versions" else "server-versions",
            "",
            enabled = page.resources.isNotEmpty(),
        ) {
            // Each resource becomes one line of the page body, and the page has no actions.
            // Example: a BATTERY resource titled Slot 1 that is present locally reads "Slot 1 ·
            // battery medium · Present" in English. On the server listing the last field is the
            // string form of remoteVersions.
            LibraryGatewayPage(
                labels("存档对象", "Save Resources"),
                page.resources.joinToString("\n") { resource ->
                    val kind = when (resource.kind) {
                        LibraryGatewayResourceKind.BATTERY ->
                            labels("游戏内存档介质", "battery medium")
                        LibraryGatewayResourceKind.STATE ->
                            labels("即时状态", "instant state")
                        LibraryGatewayResourceKind.BUNDLE ->
                            labels("已验证存档整包", "validated save bundle")
                    }
                    "${resource.title} · $kind · ${
                        if (local) {
                            if (resource.localPresent) labels("本机已有", "Present")
                            else labels("本机未保存", "Absent")
                        } else {
                            resource.remoteVersions.toString()
                        }
                    }"
                },
                emptyList(),
            )
        }
}
