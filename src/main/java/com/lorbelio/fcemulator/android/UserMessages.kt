/*
 * Builds the Chinese or English texts the app shows when a library sync, a game launch or a file
 * import fails. Each public method that takes a context calls its Boolean-language overload inside
 * localized. That installs a thread-local renderer, so every nested text call is worded through
 * AppLanguage. classify walks an exception's cause chain and sorts it into a Reason using
 * exception types and message substrings; syncSummary, syncFailed and launchFailure then pick a
 * sentence for that Reason. quoted, names, readableTitle, rootMessage and technical turn titles
 * and exception chains into display strings.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException
import java.util.EnumMap

import kotlin.jvm.JvmStatic

/**
 * User-facing messages for sync, launch and import failures, in Chinese or English.
 */
object UserMessages {
    const val LOG_TAG = "FCLibrary"

    /**
     * Per-thread override for text, given the Chinese form, the English form and the values. It is
     * set only while localized runs, so other threads and calls outside localized are unaffected.
     */
    private val renderer = ThreadLocal<((String, String, List<Any>) -> String)?>()

    /**
     * Formats the Chinese or English form with `{0}`-style positional values.
     * Inside [localized] the thread's renderer picks the language instead.
     */
    @JvmStatic
    fun text(english: Boolean, chinese: String, inEnglish: String, vararg values: Any): String {
        // While a renderer is installed its result is returned as is and the english flag is
        // ignored.
        renderer.get()?.invoke(chinese, inEnglish, values.toList())?.let { return it }
        return UiCatalog.format(if (english) inEnglish else chinese, values.toList())
    }

    /** Runs [body] with [text] routed through the app's language setting for [context]. */
    private fun <T> localized(context: android.content.Context, body: () -> T): T {
        // The previous renderer is saved because localized calls can nest; the finally block puts
        // it back even when body throws.
        val previous = renderer.get()
        // The two forms and the values go to AppLanguage.text, so the wording follows the app's
        // language setting rather than the Boolean that the inner overload passes.
        renderer.set { chinese, english, values ->
            AppLanguage.text(context, chinese, english, *values.toTypedArray())
        }
        try {
            return body()
        } finally {
            // When no renderer was set before, the entry is removed rather than set to null, so
            // the thread is left as it was.
            if (previous == null) renderer.remove() else renderer.set(previous)
        }
    }

    /**
     * The Boolean from AppLanguage.english still matters here, because choices made outside text
     * use it: the separators in syncStatus and names, and the title marks added by quoted.
     */
    fun syncStatus(imported: Int, failed: Int, needsUpdate: Int, context: android.content.Context): String =
        localized(context) { syncStatus(imported, failed, needsUpdate, AppLanguage.english(context)) }

    fun syncSummaryTitle(context: android.content.Context): String =
        localized(context) { syncSummaryTitle(AppLanguage.english(context)) }

    fun syncSummary(failures: List<Failure>, context: android.content.Context): String? =
        localized(context) { syncSummary(failures, AppLanguage.english(context)) }

    fun syncFailedTitle(context: android.content.Context): String =
        localized(context) { syncFailedTitle(AppLanguage.english(context)) }

    fun syncFailed(error: Throwable, context: android.content.Context): String =
        localized(context) { syncFailed(error, AppLanguage.english(context)) }

    fun launchTitle(context: android.content.Context): String =
        localized(context) { launchTitle(AppLanguage.english(context)) }

    fun launchFailure(gameTitle: String?, error: Throwable, context: android.content.Context): String =
        localized(context) { launchFailure(gameTitle, error, AppLanguage.english(context)) }

    fun importFailed(what: String?, error: Throwable, context: android.content.Context): String =
        localized(context) { importFailed(what, error, AppLanguage.english(context)) }

    /** One game, in the vocabulary of the sentence around it: title marks in
     *  Chinese, the bare title in English. */
    @JvmStatic
    fun quoted(title: String, english: Boolean): String =
        when {
            // Example: "Contra" stays "Contra" in English and becomes 《Contra》 in Chinese.
            english -> title
            else -> "《$title》"
        }

    /**
     * At most three distinct names, then "and others": "Metal Slug 3, SNK
     * vs Capcom and others".
     */
    @JvmStatic
    fun names(titles: List<String>, english: Boolean): String {
        // Duplicates are dropped before take(3), so a repeated title never uses up a slot, and
        // titles keep the order in which they first appear.
        val distinct = titles.distinct().take(3).map { quoted(it, english) }
        val joined = distinct.joinToString(if (english) ", " else "、")
        // Example: ["A","A","B","C","D"] has four distinct titles, so in English the result is "A,
        // B, C and others". With exactly three distinct titles no suffix is added.
        return if (titles.distinct().size > 3) joined + text(english, " 等", " and others") else joined
    }

    /**
     * Turns a catalogue id into a readable title: its dash-separated words,
     * without a trailing hex suffix.
     */
    @JvmStatic
    fun readableTitle(id: String?): String {
        // Null and empty ids both give an empty string.
        if (id.isNullOrEmpty()) return ""
        // Empty pieces are dropped, so doubled or leading dashes add no blank words.
        val parts = id.split("-").filter { it.isNotEmpty() }.toMutableList()
        // A trailing ten-digit hex part is not a word of the title.
        if (parts.size > 1 && parts.last().matches(HEX10)) parts.removeAt(parts.lastIndex)
        // An id made only of dashes leaves no parts, so the raw id is returned rather than an
        // empty title.
        return if (parts.isEmpty()) id else parts.joinToString(" ")
    }

    /**
     * matches requires the whole part to match, so the part must be exactly ten hex digits long.
     */
    private val HEX10 = Regex("[0-9a-fA-F]{10}")

    @JvmStatic
    fun rootMessage(error: Throwable): String {
        // Walks to the innermost cause. Throwable.cause is null for an exception whose cause is
        // itself, so the loop stops there.
        var root = error
        while (root.cause != null) root = root.cause!!
        // A null or empty message falls back to the class name. For example, a bare
        // RuntimeException() gives "RuntimeException".
        return root.message.takeUnless { it.isNullOrEmpty() } ?: root.javaClass.simpleName
    }

    /**
     * The whole cause chain, outermost first, as "Class: message" links.
     */
    @JvmStatic
    fun technical(error: Throwable): String {
        // Example: IOException("read") caused by SocketTimeoutException("timed out") gives
        // "IOException: read ← SocketTimeoutException: timed out".
        val parts = mutableListOf<String>()
        var current: Throwable? = error
        while (current != null) {
            parts.add(buildString {
                append(current.javaClass.simpleName)
                // A null message leaves just the class name. An empty message still adds the ": "
                // separator.
                if (current.message != null) append(": ").append(current.message)
            })
            // A link that names itself as its own cause ends the walk, so the loop cannot repeat
            // forever.
            if (current.cause === current) break
            current = current.cause
        }
        return parts.joinToString(" ← ")
    }

    /** Groups a failure by what the user can do about it, following the
     *  cause chain. */
    @JvmStatic
    fun classify(error: Throwable): Reason {
        // Links are checked outermost first. The first rule that matches on the first matching
        // link decides, so an unsupported system or a network failure outranks a message on a
        // deeper link.
        var current: Throwable? = error
        while (current != null) {
            if (current is UnsupportedSystemException) return Reason.NEEDS_NEWER_APP
            val name = current.javaClass.name
            // Besides the java.net and SSL types, any class under that transport package, or any
            // class whose name contains TransportException, counts as unreachable. These are
            // matched by class name only.
            if (current is java.net.SocketTimeoutException ||
                current is java.net.UnknownHostException ||
                current is java.net.ConnectException ||
                current is java.net.NoRouteToHostException ||
                current is java.net.SocketException ||
                current is javax.net.ssl.SSLException ||
                name.startsWith("com.hierynomus.protocol.transport") ||
                name.contains("TransportException")
            ) return Reason.UNREACHABLE
            // A null message becomes empty, so it matches none of the substring rules below.
            val message = current.message.orEmpty()
            if (message.contains("ENOSPC") || message.contains("No space left") ||
                message.contains("空间不足")
            ) return Reason.NO_SPACE
            // A message about a failed SHA-256 check marks the downloaded file as damaged.
            if (message.contains("SHA-256 校验失败")) return Reason.DAMAGED_FILE
            // Messages that begin "server returned HTTP" or "server won't accept a resumed
            // download" are treated as unreachable, like network errors.
            if (message.startsWith("服务器返回 HTTP") || message.startsWith("服务器不接受续传")) {
                return Reason.UNREACHABLE
            }
            current = if (current.cause === current) null else current.cause
        }
        // When nothing in the chain matches, including an empty chain, the entry itself is blamed.
        return Reason.INVALID_ENTRY
    }

    @JvmStatic
    fun count(failures: List<Failure>, reason: Reason): Int =
        failures.count { it.reason == reason }

    @JvmStatic
    fun syncStatus(imported: Int, failed: Int, needsUpdate: Int, english: Boolean): String {
        val parts = mutableListOf<String>()
        // The imported count is always shown, even at 0. Only the English form changes for the
        // singular.
        parts.add(text(english, "已同步 {0} 个游戏", if (imported == 1) "Synced {0} game" else "Synced {0} games", imported))
        // The failed and needsUpdate parts appear only when they are positive. Example: (3, 1, 0,
        // true) gives "Synced 3 games, 1 not synced".
        if (failed > 0) parts.add(text(english, "{0} 个未同步", "{0} not synced", failed))
        if (needsUpdate > 0) parts.add(text(english, "{0} 个需要更新 App 才能玩", "{0} need a newer app", needsUpdate))
        return parts.joinToString(if (english) ", " else "，")
    }

    @JvmStatic
    fun syncSummaryTitle(english: Boolean): String =
        text(english, "部分游戏未同步", "Some games didn't sync")

    /**
     * One sentence per kind of failure, in the order of [Reason]; null when
     * every failure only needs a newer app.
     */
    @JvmStatic
    fun syncSummary(failures: List<Failure>, english: Boolean): String? {
        // EnumMap iterates in Reason's declaration order, so the sentences come out in that order
        // whatever order the failures arrive in.
        val byReason = EnumMap<Reason, MutableList<String>>(Reason::class.java)
        var actionable = false
        for (failure in failures) {
            if (failure.reason != Reason.NEEDS_NEWER_APP) actionable = true
            byReason.getOrPut(failure.reason) { ArrayList() }.add(failure.title)
        }
        // This also returns null for an empty list. When one actionable failure exists,
        // NEEDS_NEWER_APP failures still get their own sentence.
        if (!actionable) return null
        val sentences = byReason.map { (reason, titles) ->
            val count = titles.size
            val names = names(titles, english)
            when (reason) {
                Reason.NEEDS_NEWER_APP ->
                    text(
                        english,
                        "{0} 个游戏需要更新 App 后才能玩：{1}。",
                        if (count == 1) "{0} game needs a newer version of the app: {1}."
                        else "{0} games need a newer version of the app: {1}.",
                        count,
                        names,
                    )
                Reason.INVALID_ENTRY ->
                    text(
                        english,
                        "{0} 个游戏的资料不完整或有误：{1}。请在资料库管理网页里检查后再同步。",
                        if (count == 1) "{0} game has incomplete or invalid information: {1}. Check it in the library's web manager, then sync again."
                        else "{0} games have incomplete or invalid information: {1}. Check them in the library's web manager, then sync again.",
                        count,
                        names,
                    )
                Reason.NO_SPACE ->
                    text(
                        english,
                        "存储空间不足，{0} 个游戏没能同步：{1}。清理空间后再同步一次。",
                        if (count == 1) "Not enough storage — {0} game didn't sync: {1}. Free up some space and sync again."
                        else "Not enough storage — {0} games didn't sync: {1}. Free up some space and sync again.",
                        count,
                        names,
                    )
                Reason.DAMAGED_FILE ->
                    text(
                        english,
                        "{0} 个游戏的文件与资料库记录不一致：{1}。请在资料库管理网页里重新上传。",
                        if (count == 1) "{0} game has files that don't match the library: {1}. Upload it again in the library's web manager."
                        else "{0} games have files that don't match the library: {1}. Upload them again in the library's web manager.",
                        count,
                        names,
                    )
                Reason.UNREACHABLE ->
                    text(
                        english,
                        "{0} 个游戏没能下载：{1}。可能是网络中断或服务器暂时没有响应，稍后再同步一次即可。",
                        if (count == 1) "{0} game couldn't be downloaded: {1}. The network or the server may have been briefly unavailable — sync again later."
                        else "{0} games couldn't be downloaded: {1}. The network or the server may have been briefly unavailable — sync again later.",
                        count,
                        names,
                    )
            }
        }
        // Sentences are separated by a blank line.
        return sentences.joinToString("\n\n")
    }

    /** One line per failed game with its technical chain. */
    @JvmStatic
    fun syncDetails(failures: List<Failure>): String =
        failures.joinToString("\n") { "• ${it.title} — ${it.technical}" }

    @JvmStatic
    fun syncFailedTitle(english: Boolean): String =
        text(english, "无法同步资料库", "Couldn't sync the library")

    /**
     * A whole-run failure in plain words; the root message is shown as is only
     * when the root cause is an IllegalStateException or IllegalArgumentException.
     */
    @JvmStatic
    fun syncFailed(error: Throwable, english: Boolean): String {
        when {
            // Each branch calls classify again, which walks the chain again. NEEDS_NEWER_APP and
            // INVALID_ENTRY fall through to the root-cause check below.
            classify(error) == Reason.UNREACHABLE -> return text(
                english,
                "连不上资料库服务器。请确认设备和服务器在同一网络、服务器已开机，稍后再试。",
                "Couldn't reach the library server. Make sure this device is on the same network and the server is on, then try again.",
            )
            classify(error) == Reason.DAMAGED_FILE -> return text(
                english,
                "下载的文件不完整。请稍后再同步一次。",
                "A download arrived incomplete. Sync again in a moment.",
            )
            classify(error) == Reason.NO_SPACE -> return text(
                english,
                "存储空间不足。清理空间后再同步一次。",
                "Not enough storage. Free up some space and sync again.",
            )
        }
        var root = error
        // Unlike rootMessage, this loop also stops at a link that is its own cause.
        while (root.cause != null && root.cause !== root) root = root.cause!!
        // Only a root IllegalStateException or IllegalArgumentException shows its own message,
        // untranslated. Every other root gets the generic text about the library's index.
        return if (root is IllegalStateException || root is IllegalArgumentException) {
            rootMessage(error)
        } else {
            text(
                english,
                "资料库的目录有误，暂时无法同步。请在资料库管理网页里检查资料库。",
                "The library's index has a problem and can't be synced right now. Check the library in its web manager.",
            )
        }
    }

    @JvmStatic
    fun launchTitle(english: Boolean): String = text(english, "无法启动", "Can't start")

    /**
     * Why a game couldn't start, naming the game.
     */
    @JvmStatic
    fun launchFailure(gameTitle: String?, error: Throwable, english: Boolean): String {
        // Null, empty and missing titles all become "This game"; only a real title is passed to
        // quoted.
        val name = gameTitle.takeUnless { it.isNullOrEmpty() }?.let { quoted(it, english) }
            ?: text(english, "这个游戏", "This game")
        val root = rootMessage(error)
        // The whole cause chain is searched for hints about what went wrong.
        val fingerprint = technical(error)
        val lower = fingerprint.lowercase()
        when {
            // Network, checksum and storage reasons are checked first, so the keyword rules below
            // apply only to the remaining failures.
            classify(error) == Reason.UNREACHABLE -> return text(
                english,
                "{0}没能下载，可能是网络中断或服务器暂时没有响应。请稍后再试。",
                "{0} couldn't be downloaded — the network or the server may be briefly unavailable. Try again later.",
                name,
            )
            classify(error) == Reason.DAMAGED_FILE -> return text(
                english,
                "{0}下载的文件不完整。请再试一次；如果仍然不行，请在资料库管理网页里重新上传这个游戏。",
                "{0} didn't download completely. Try again; if it keeps happening, upload the game again in the library's web manager.",
                name,
            )
            classify(error) == Reason.NO_SPACE -> return text(
                english,
                "存储空间不足，无法下载{0}。清理空间后再试。",
                "Not enough storage to download {0}. Free up some space and try again.",
                name,
            )
        }
        if ("bios" in lower || "system card" in lower) {
            // A BIOS or system card hint leads to this message only when the chain also mentions
            // uploading or importing; it then shows the root message as is. Otherwise the later
            // rules still apply.
            if ("上传" in fingerprint || "导入" in fingerprint || "upload" in lower || "import" in lower) {
                return text(english, "{0}无法启动：{1}", "{0} can't start: {1}", name, root)
            }
        }
        if ("cps2 key" in lower || "cps3 key" in lower) {
            // A CPS2 or CPS3 key leads to the key message only when the chain says it is missing.
            if ("缺少" in fingerprint || "不存在" in fingerprint || "missing" in lower) {
                return text(
                    english,
                    "{0}缺少解密 key。请联网后同步一次资料库。",
                    "{0} is missing its decryption key. Sync the library while online.",
                    name,
                )
            }
        }
        // Mentions of a manifest, a region or a declaration are read as incomplete game
        // information.
        if ("清单" in fingerprint || "manifest" in lower || "地区" in fingerprint || "声明" in fingerprint) {
            return text(
                english,
                "{0}的资料不完整，暂时无法启动。请联网后同步一次资料库；如果仍然不行，请在资料库管理网页里检查这个游戏。",
                "{0}'s game information is incomplete, so it can't start. Sync the library while online; "
                    + "if that doesn't help, check the game in the library's web manager.",
                name,
            )
        }
        // A mention of the core, or a root message starting with "can't start " (with a trailing
        // space), is blamed on the emulator.
        if ("核心" in fingerprint || root.startsWith("无法启动 ")) {
            return text(
                english,
                "模拟器没能运行{0}。请再试一次；如果反复出现，请把“详细信息”里的内容发给开发者。",
                "The emulator couldn't run {0}. Try again; if it keeps happening, send the Details to the developer.",
                name,
            )
        }
        // When no rule matches, the root message is shown after the game's name.
        return text(english, "{0}没能启动：{1}", "{0} couldn't start: {1}", name, root)
    }

    @JvmStatic
    fun importFailed(what: String?, error: Throwable, english: Boolean): String {
        // Surrounding whitespace is trimmed, and a blank name is treated like null.
        val name = what?.trim().takeUnless { it.isNullOrEmpty() }
        return if (name == null) {
            // The Chinese form writes 文件 itself and uses only {1}. The nested text call supplies
            // "the file" for the English {0}.
            text(english, "没能导入文件：{1}", "Couldn't import {0}: {1}", text(english, "文件", "the file"), rootMessage(error))
        } else {
            text(english, "没能导入 {0}：{1}", "Couldn't import {0}: {1}", name, rootMessage(error))
        }
    }

    /** One game that didn't sync, with its reason and technical chain. */
    class Failure(
        @JvmField val title: String,
        @JvmField val reason: Reason,
        /** The exception chain in readable form. */
        @JvmField val technical: String,
    )

    /**
     * The declaration order below also sets the order of the sentences in syncSummary.
     */
    enum class Reason {
        /** The catalogue entry is incomplete or invalid. */
        INVALID_ENTRY,
        /** The server could not be reached. */
        UNREACHABLE,
        /** The downloaded file failed its checksum. */
        DAMAGED_FILE,
        /** The storage ran out of space. */
        NO_SPACE,
        /** The game's system isn't supported by this version. */
        NEEDS_NEWER_APP,
    }

    /** Thrown when a game's system isn't supported by this version. */
    class UnsupportedSystemException(@JvmField val system: String, @JvmField val title: String) :
        IOException("这个版本还不支持的主机：$system")
}
