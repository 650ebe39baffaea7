/*
 * Runs library-content resolution for a game on a background thread behind a loading dialog, then
 * sends the outcome to a ready callback, an error toast or an interactive challenge. resolve and
 * input both funnel into start, which records the game and builds a work object whose progress
 * reports hop to the UI thread; execute then shows the dialog and spawns the worker. The worker's
 * result is applied on the UI thread only if that thread is still the recorded worker and the work
 * is still live. Choice, multi-select and password challenges re-enter execute with the same work
 * object, so active, worker, preparingGame and preparingDialog carry state across every round.
 */
package com.lorbelio.fcemulator.android

import android.text.InputType
import android.view.WindowManager
import android.widget.Toast

internal class LibraryGatewayPresenter(
    private val host: MainActivity,
    private val gateway: LibraryGatewayRegistry
) {
    /**
     * The work currently owned by the presenter; live compares against it by identity, so results
     * of replaced work are dropped.
     */
    private var active: LibraryGatewayWork? = null
    private var worker: Thread? = null
    private var preparingGame: Game? = null
    private var preparingDialog: GameLoadingDialog? = null

    /**
     * start refuses new requests while this is true, so only one resolution runs at a time.
     */
    val busy: Boolean get() = active != null || worker != null

    /**
     * Signals cancellation to the active work; while a worker thread still exists its UI callback
     * clears the fields, so only an idle presenter is reset here.
     */
    fun cancel() {
        active?.cancel()
        if (worker == null) {
            active = null
            preparingGame = null
        }
    }

    fun resolve(
        game: Game,
        reuse: Boolean? = null,
        ready: (VerifiedLibraryRuntime) -> Unit
    ) {
        start(game, { gateway.resolve(game, it, reuse) }, ready)
    }

    fun input(
        game: Game,
        kind: LibraryGatewayInput,
        ready: (VerifiedLibraryRuntime) -> Unit
    ) {
        start(game, { gateway.adapter(game).input(game, kind, it) }, ready)
    }

    /**
     * Checked before every UI step, so stale results and late dialog taps do nothing once the work
     * is replaced or cancelled, or the activity has left the resumed state.
     */
    private fun live(work: LibraryGatewayWork): Boolean =
        active === work &&
            !work.control.isCancelled &&
            host.resumed &&
            !host.isFinishing &&
            !host.isDestroyed

    private fun start(
        game: Game,
        action: (LibraryGatewayWork) -> LibraryGatewayResolution,
        ready: (VerifiedLibraryRuntime) -> Unit
    ) {
        if (busy) return
        preparingGame = game
        GameLaunchArtwork.remember(game)
        // lateinit lets the progress lambda refer to the very work object it is used to construct.
        lateinit var work: LibraryGatewayWork
        work = LibraryGatewayWork { done, total ->
            host.runOnUiThread {
                if (live(work)) preparingDialog?.takeIf { it.isShowing }
                    ?.updateProgress(done, total)
            }
        }
        // Set before execute because execute begins with a live check that requires active to be
        // this work.
        active = work
        val title = game.displayTitle()
        execute(title, work, { action(work) }, ready)
    }

    /**
     * cleanup runs once on every path: at the early exits below, or in the worker's finally block.
     */
    private fun execute(
        title: String,
        work: LibraryGatewayWork,
        action: () -> LibraryGatewayResolution,
        ready: (VerifiedLibraryRuntime) -> Unit,
        cleanup: () -> Unit = {}
    ) {
        if (!live(work)) {
            cleanup()
            return cancel()
        }
        // preparingGame is null when a cancel has already reset the presenter, so nothing is
        // shown.
        val game = preparingGame ?: return cleanup().also { cancel() }
        // Cancelling the dialog resets state directly only while no worker exists; otherwise the
        // worker's UI callback does it.
        val dialog = GameLoadingDialog(host, game) {
            work.cancel()
            if (worker == null && active === work) {
                active = null
                preparingGame = null
            }
        }
        // Challenge rounds pass the challenge title, so it appears as the subtitle when it differs
        // from the game title.
        if (title != game.displayTitle()) dialog.updateSubtitle(title)
        preparingDialog = dialog
        host.trackDialog(dialog)
        dialog.show()
        val thread = Thread({
            var updated: List<Game>? = null
            val result = try {
                work.run {
                    val resolution = action()
                    // On Ready the library is reloaded on this thread, with checks on the work
                    // before and after, so the UI callback receives an already loaded list.
                    if (resolution is LibraryGatewayResolution.Ready) {
                        work.check()
                        updated = GameLibrary.load(host.applicationContext)
                        work.check()
                    }
                    resolution
                }
            } finally {
                cleanup()
            }
            // Captured so the UI callback can tell whether a newer worker has replaced this
            // thread.
            val owner = Thread.currentThread()
            host.runOnUiThread {
                // A result from a superseded thread is ignored entirely, leaving the newer
                // worker's state untouched.
                if (worker !== owner) return@runOnUiThread
                worker = null
                if (preparingDialog === dialog) preparingDialog = null
                if (dialog.isShowing) dialog.dismiss()
                // A result for work that is no longer live is discarded, and state is cleared only
                // if this work is still the active one.
                if (!live(work)) {
                    if (active === work) {
                        active = null
                        preparingGame = null
                    }
                    return@runOnUiThread
                }
                when (val resolved = result) {
                    is LibraryGatewayResolution.Ready -> try {
                        // requireCurrent may throw; the catch below turns that into a failure
                        // toast instead of calling ready.
                        val readyGame = resolved.runtime.requireCurrent()
                        GameLaunchArtwork.remember(readyGame)
                        // State is cleared before ready runs, so busy is already false when the
                        // callback starts new work.
                        active = null
                        preparingGame = null
                        host.refreshLibraryInPlace(requireNotNull(updated))
                        ready(resolved.runtime)
                    } catch (error: Exception) {
                        fail(work, error)
                    }
                    is LibraryGatewayResolution.NeedsInput -> present(resolved.challenge, work, ready)
                    is LibraryGatewayResolution.Failed -> fail(work, resolved.error)
                    // Cancelled resolves to the same reset as a user cancel.
                    LibraryGatewayResolution.Cancelled -> cancel()
                }
            }
        }, "FC-Library-Gateway")
        worker = thread
        thread.start()
    }

    /**
     * State is cleared only when this work is still current, then the error message, or a
     * localized fallback, is shown.
     */
    private fun fail(work: LibraryGatewayWork, error: Exception) {
        if (active === work) {
            active = null
            preparingGame = null
        }
        Toast.makeText(
            host,
            error.message ?: host.t("内容准备失败", "Content preparation failed"),
            Toast.LENGTH_LONG
        ).show()
    }

    private fun present(
        challenge: LibraryGatewayChallenge,
        work: LibraryGatewayWork,
        ready: (VerifiedLibraryRuntime) -> Unit
    ) {
        if (!live(work)) return
        when (challenge) {
            is LibraryGatewayChallenge.Choose -> page(
                challenge.title,
                challenge.message,
                challenge.options,
                work,
                { id -> execute(challenge.title, work, { challenge.select(id, work) }, ready) }
            )
            is LibraryGatewayChallenge.Select -> {
                // Options are shown 40 per page; selected holds ids in pick order. With 95 options
                // pages start at 0, 40 and 80, and the last page shows 15 with no Next entry
                // because 80 + 15 = 95.
                fun show(selected: ArrayList<String>, start: Int) {
                    if (!live(work)) return
                    val visible = challenge.options.drop(start).take(40)
                    val hasNext = start + visible.size < challenge.options.size
                    val labels = visible.map { option ->
                        val position = selected.indexOf(option.id)
                        (if (position >= 0) "${position + 1}. " else "□ ") + option.title
                    }.toMutableList()
                    if (hasNext) labels += host.t("下一页", "Next Page")
                    // Indices after the visible rows are, in order, the optional Next, then
                    // Confirm, then Cancel; the handler below decodes them in that order.
                    val confirmIndex = labels.size
                    labels += "${host.t("确认选择", "Confirm Selection")} (${selected.size}/${challenge.maximum})"
                    labels += host.t("取消", "Cancel")
                    choose(challenge.title, challenge.message, labels.toTypedArray(), null, 0, -1) { index ->
                        if (!live(work)) return@choose
                        when {
                            index < visible.size -> {
                                val id = visible[index].id
                                // Tapping a picked item removes it; otherwise it is added only
                                // below maximum, so taps at the limit just redraw the page.
                                if (!selected.remove(id) && selected.size < challenge.maximum) selected += id
                                show(selected, start)
                            }
                            hasNext && index == visible.size -> show(selected, start + visible.size)
                            index == confirmIndex -> {
                                // Confirm below minimum shows a hint and redraws the same page
                                // instead of submitting.
                                if (selected.size < challenge.minimum) {
                                    Toast.makeText(
                                        host,
                                        host.t("请先选择所需条目", "Choose the required items first"),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    show(selected, start)
                                } else {
                                    // A copy of the list is handed to the worker, so later taps
                                    // cannot change what it sees.
                                    execute(challenge.title, work, { challenge.confirm(selected.toList(), work) }, ready)
                                }
                            }
                            else -> cancel()
                        }
                    }
                }
                show(arrayListOf(), 0)
            }
            is LibraryGatewayChallenge.Password -> {
                val dialog = TextEntryDialog(
                    host,
                    challenge.title,
                    challenge.message,
                    "",
                    InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    object : TextEntryDialog.Listener {
                        override fun onEntered(value: String) {
                            if (!live(work)) return
                            // The password is wrapped from a char array and closed through
                            // execute's cleanup once the worker finishes or execute exits early.
                            val characters = value.toCharArray()
                            val password = try {
                                ArchivePassword.fromCharacters(characters)
                            } catch (error: Exception) {
                                fail(work, error)
                                return
                            }
                            execute(challenge.title, work, { challenge.submit(password, work) }, ready) {
                                password.close()
                            }
                        }

                        override fun onCancelled() = cancel()
                    }
                )
                // FLAG_SECURE keeps the password dialog out of screenshots and non-secure
                // displays.
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                host.trackDialog(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Same 40-per-page layout as the multi-select, without confirm; the last entry is always
     * Cancel and ends the whole presentation.
     */
    private fun page(
        title: String,
        message: String,
        options: List<LibraryGatewayChallenge.Option>,
        work: LibraryGatewayWork,
        selected: (String) -> Unit,
        start: Int = 0
    ) {
        val visible = options.drop(start).take(40)
        val hasNext = start + visible.size < options.size
        val labels = visible.map { it.title }.toMutableList()
        if (hasNext) labels += host.t("下一页", "Next Page")
        labels += host.t("取消", "Cancel")
        choose(title, message, labels.toTypedArray(), null, 0, -1) { index ->
            if (!live(work)) return@choose
            when {
                index < visible.size -> selected(visible[index].id)
                hasNext && index == visible.size -> page(title, message, options, work, selected, start + visible.size)
                else -> cancel()
            }
        }
    }

    /**
     * Shared wrapper for the list dialogs; dismissing it without a choice cancels the presenter
     * rather than just closing the dialog.
     */
    private fun choose(
        title: String,
        message: String,
        labels: Array<String>,
        details: Array<String>?,
        initial: Int,
        dangerous: Int,
        handler: (Int) -> Unit
    ) {
        val dialog = ControllerChoiceDialog(
            host,
            title,
            message,
            labels,
            details,
            initial,
            dangerous,
            object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) = handler(index)

                override fun onCancelled() = cancel()
            }
        )
        host.trackDialog(dialog)
        dialog.show()
    }
}
