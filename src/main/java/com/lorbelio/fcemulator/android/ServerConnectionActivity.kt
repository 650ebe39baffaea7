/*
 * Guides the user through adding or editing a remote game server connection. The steps are address
 * check, service choice, login or pairing code, verification, saving, and a first catalogue sync.
 * Every state change rebuilds the whole page through render, which reads the step held by
 * ServerConnectionCoordinator together with local fields such as authentication, secret, pairing,
 * committing and savedSource. Discovery, verification and commit run one at a time on a
 * single-thread executor and report back through runOnUiThread, where the coordinator decides
 * whether the result still belongs to the current work. The first sync runs on its own thread, and
 * a paired draft is shared across threads under pairingLock with a revision counter. Launch data
 * for the supplemental and browser-seeded flows is passed through static in-memory maps keyed by a
 * random id, so only that id travels in the Intent.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import java.util.UUID
import java.util.concurrent.Executors

class ServerConnectionActivity : Activity() {
    /**
     * Holds the step, address, candidate and work generations for the flow. It is assigned in
     * onCreate after the source lookup, so an early finish leaves it unset, and onStop, onResume
     * and onDestroy check isInitialized before using it.
     */
    internal lateinit var coordinator: ServerConnectionCoordinator
    private lateinit var formStyle: RomMConnectionStyle
    private lateinit var column: LinearLayout
    private var focus: View? = null
    /**
     * A single thread keeps discovery, verification and commit in submission order, which
     * onDestroy relies on to close the coordinator only after a pending commit task.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The stored configuration being edited; null when adding a new server.
     */
    private var original: ServerConfig? = null
    /**
     * Set only after a commit succeeds; once non-null, render shows the committed page and the
     * back key returns the source instead of going back a step.
     */
    private var savedSource: ServerConfig? = null
    /**
     * True when the activity was launched through supplementalIntent. This narrows the window,
     * hides address and service changes, commits right after verification, and discards
     * verification results that arrive in the background.
     */
    internal var supplemental = false
    /**
     * Set in onCreate when the automatically chosen candidate needs no authentication. onResume
     * clears it and calls verify once, so anonymous verification starts only when the activity is
     * in the foreground.
     */
    private var supplementalAnonymousPending = false
    /**
     * Browser-provided draft taken from the seeds map. Its credentials are offered in renderLogin
     * only for a matching root, and editing the address or stopping the activity drops it.
     */
    internal var seed: RemoteDraft? = null
    /**
     * Kept as a CharArray so clearSecret can zero it; an empty array means nothing has been
     * entered.
     */
    private var secret = CharArray(0)
    private var username = ""
    /**
     * The values this file sets or compares are "none", "basic" and "bearer"; the login page
     * labels any other value as Token.
     */
    internal var authentication = "none"
    /**
     * When true, secret holds a RomM pairing code rather than a token, and verify exchanges it
     * before checking the directory.
     */
    private var pairing = false
    /**
     * Result of a pairing exchange, kept so a failed directory check can be retried without
     * exchanging again. The UI thread and executor read and write it only under pairingLock.
     */
    private var pairedDraft: ServerConnectionVerifier.PairedDraft? = null
    private val pairingLock = Any()
    /**
     * clearPaired increments this. verify captures it before an exchange, and if the value differs
     * once the exchange returns, the fresh draft is closed instead of stored.
     */
    private var pairingRevision = 0L
    /**
     * Service and root pairs that answered with AUTH or PERMISSION. Membership is passed as a flag
     * to ServerConnectionSupplementalPolicy.authentication when that candidate is chosen again.
     */
    private val supplementalDenied = HashSet<Pair<ServerConnectionService, String>>()
    /**
     * True from the start of commit until its result is handled. It blocks a second commit and the
     * back key, keeps onStop from cancelling work, and makes onDestroy close the coordinator after
     * the commit task.
     */
    private var committing = false
    /**
     * Set in onResume and cleared in onStop. It decides whether a saved connection starts syncing
     * and whether a supplemental verification may be accepted.
     */
    @Volatile internal var foreground = false
    /**
     * The single tracked dialog: presenting a new one dismisses the old one, the back key cancels
     * it, and onStop dismisses it.
     */
    internal var activeDialog: Dialog? = null
    /**
     * Message shown at the top of the next render; most user actions set it to null before
     * re-rendering.
     */
    internal var issue: String? = null
    /**
     * Thread running the first catalogue sync; non-null means a sync is in progress. Its
     * completion callback compares identity with this field before applying results.
     */
    @Volatile private var initialSync: Thread? = null
    private var initialSyncMessage = ""
    private var initialSyncSucceeded = false
    /**
     * Once set, the sync outcome is reported as stopped even if the catalogue call returned
     * normally.
     */
    @Volatile private var initialSyncCancelled = false
    /**
     * Cancellation handle passed to the catalogue sync; stop, finish, onStop and onDestroy call
     * cancel on it.
     */
    @Volatile private var initialCancellation: RemoteCatalogCancellation? = null
    /**
     * Set first in onDestroy; every runOnUiThread callback and click handler checks it before
     * touching views or state.
     */
    @Volatile internal var closed = false

    /**
     * Returns the Chinese or English text through AppLanguage and passes values on for the {0}
     * placeholders used in these strings.
     */
    internal fun t(zh: String, en: String, vararg values: Any?): String =
        AppLanguage.text(this, zh, en, *values)

    private fun serviceLabel(service: ServerConnectionService): String =
        service.displayLabel(::t)

    /**
     * The theme must be set before super.onCreate for the supplemental style to take effect.
     * FLAG_SECURE keeps this window out of screenshots and the recent-apps preview while secrets
     * are on screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        val supplementID = intent.getStringExtra(EXTRA_SUPPLEMENTAL_ID)
        if (supplementID != null) setTheme(R.style.ServerConnectionSupplementalTheme)
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        val sourceID = intent.getStringExtra(EXTRA_SOURCE_ID)
        original = sourceID?.let { ServerConfig.find(this, it) }
        // An id whose source is no longer stored finishes the activity before the coordinator
        // exists.
        if (sourceID != null && original == null) return finish()
        val seedID = intent.getStringExtra(EXTRA_MEMORY_DRAFT_ID)
        // The seed is removed from the shared map when read, so one launch can use it only once;
        // an unknown or expired id leaves seed null.
        seed = seedID?.let {
            val key = it
            synchronized(seeds) { seeds.remove(key) }
        }
        coordinator = ServerConnectionCoordinator(original)
        supplementID?.let { id ->
            val value = synchronized(supplements) { supplements.remove(id) } ?: return finish()
            supplemental = true
            // If the discovery that started this flow failed with AUTH or PERMISSION and produced
            // exactly one candidate, that candidate is recorded as denied before its
            // authentication is chosen.
            value.discovery.issue?.let { discoveryIssue ->
                if (discoveryIssue.reason in setOf(
                        ServerConnectionException.Reason.AUTH,
                        ServerConnectionException.Reason.PERMISSION
                    )
                ) value.discovery.candidates.singleOrNull()?.let {
                    supplementalDenied += it.service to it.root
                }
            }
            // Feeds the stored discovery result to the coordinator through a fresh discovery work,
            // as though a check at this address had just completed.
            coordinator.editAddress(value.address)
            coordinator.acceptDiscovery(coordinator.beginDiscovery(), value.discovery)
            issue = value.discovery.issue?.message
            // Only a single candidate that the supplemental policy allows is chosen without user
            // input; otherwise the candidate list is shown.
            value.discovery.candidates.singleOrNull()
                ?.takeIf { ServerConnectionSupplementalPolicy.selectAutomatically(it) }
                ?.let { single ->
                    val candidate = coordinator.chooseCandidate(single)
                    configureLogin(candidate)
                    authentication = ServerConnectionSupplementalPolicy.authentication(
                        candidate,
                        candidate.service to candidate.root in supplementalDenied
                    )
                    // Verification is not started here; onResume starts it once the activity is in
                    // the foreground.
                    supplementalAnonymousPending = authentication == "none"
                }
        }
        // Prefills the address from the browser draft; its credentials are only offered later on
        // the login page.
        seed?.let { coordinator.editAddress(it.address) }
        render()
    }

    /**
     * Creates and shows a dialog in place of any current one. The dismiss listener clears
     * activeDialog only while it still refers to this dialog, so an old dialog dismissed after
     * replacement does not drop the reference to the newer one.
     */
    internal fun present(builder: AlertDialog.Builder) {
        val dialog = builder.create()
        activeDialog?.dismiss()
        activeDialog = dialog
        dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
        dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        dialog.show()
        formStyle.dialog(dialog)
    }

    private fun label(value: String, size: Float = 18f) =
        formStyle.label(column, value, size)

    /**
     * Creates a button and appends it to the current card. The tag "server-connection-<key>" lets
     * render(returnToField) find the same button again after a rebuild.
     */
    private fun button(
        value: String,
        key: String,
        primary: Boolean = false,
        action: () -> Unit
    ) = Button(this).apply {
        text = value
        isAllCaps = false
        isSaveEnabled = false
        contentDescription = value
        tag = "server-connection-$key"
        formStyle.button(this, primary)
        // Clicks after onDestroy are ignored. An exception from the action becomes the issue
        // message and the page is rebuilt, so a failing step does not crash the activity.
        setOnClickListener { if (!closed) try { action() } catch (error: Exception) {
            issue = error.message(); render()
        } }
        column.addView(this, formStyle.buttonLayout())
    }

    /**
     * Adds a caption and a button that opens a TextEntryDialog; the chosen text reaches onValue
     * through ServerConnectionFieldDialogListener.
     */
    private fun field(
        title: String,
        value: String,
        hint: String,
        type: Int = InputType.TYPE_CLASS_TEXT,
        onValue: (String) -> Unit
    ): Button {
        label(title, 16f)
        // The page shows a button with the current value; text is entered in a dialog.
        return button(if (value.isEmpty()) hint else value, "field-$title") {
            // Password-type fields open empty so the dialog never shows the stored secret; the
            // button shows only the summary passed in as value.
            activeDialog = TextEntryDialog(
                this, title, hint, if (type and InputType.TYPE_TEXT_VARIATION_PASSWORD != 0) "" else value, type,
                ServerConnectionFieldDialogListener(this, title, onValue)
            ).apply { window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE); show() }
        }
    }

    /**
     * Discards and rebuilds the entire page from current state on every call, and does nothing
     * once the activity is closed, finishing or destroyed. returnToField names a button key whose
     * button should regain focus after the rebuild.
     */
    internal fun render(returnToField: String? = null) {
        if (closed || isFinishing || isDestroyed) return
        // Supplemental connections are shown in a width-limited window.
        val supplementWidth = if (supplemental) {
            (resources.displayMetrics.widthPixels - (48 * resources.displayMetrics.density).toInt())
                .coerceAtLeast(1)
                .coerceAtMost((720 * resources.displayMetrics.density).toInt())
        } else null
        // The supplemental width is the screen width less 48 dp, at least 1 px and at most 720 dp.
        // For example, 1080 px at density 2.75 gives 1080 − 132 = 948, under the 1980 cap; 2560 px
        // at density 2 gives 2464, capped to 1440.
        formStyle = RomMConnectionStyle(this, supplementWidth)
        val root = formStyle.scroll()
        val page = formStyle.page(root)
        // A saved source or a commit in progress overrides the coordinator step, so the header
        // stays on step 4 or 3 while background work runs.
        val stepText = when {
            savedSource != null -> t("4 / 4 · 同步资料", "4 / 4 · Sync catalogue")
            committing -> t("3 / 4 · 确认连接", "3 / 4 · Confirm connection")
            else -> when (coordinator.step) {
                ServerConnectionCoordinator.Step.ADDRESS -> t("1 / 4 · 服务器地址", "1 / 4 · Server address")
                ServerConnectionCoordinator.Step.LOGIN -> t("2 / 4 · 验证账户", "2 / 4 · Verify account")
                ServerConnectionCoordinator.Step.READY -> t("3 / 4 · 确认连接", "3 / 4 · Confirm connection")
                ServerConnectionCoordinator.Step.CHECKING,
                ServerConnectionCoordinator.Step.SERVICE -> t("1 / 4 · 服务器地址", "1 / 4 · Server address")
                ServerConnectionCoordinator.Step.VERIFYING -> t("2 / 4 · 验证账户", "2 / 4 · Verify account")
                ServerConnectionCoordinator.Step.COMMITTING -> t("3 / 4 · 确认连接", "3 / 4 · Confirm connection")
                else -> t("1 / 4 · 服务器地址", "1 / 4 · Server address")
            }
        }
        formStyle.header(
            page,
            when {
                supplemental -> t("补充连接信息", "Complete connection")
                original == null -> t("添加服务器", "Add server")
                else -> t("连接设置", "Connection settings")
            },
            if (supplemental) {
                t(
                    "验证成功后继续本次添加；取消不会更改已有服务器。",
                    "Verification continues your Add request; cancelling keeps existing servers unchanged."
                )
            } else {
                t(
                    "输入平时打开游戏库的网址，也可以添加共享文件夹。",
                    "Enter the address you use for the library, or add a shared folder."
                )
            },
            if (supplemental) t("验证连接", "Verify connection") else stepText
        )
        column = formStyle.card(page)
        // Replaces the previous view tree. The focus target is reset because every earlier view is
        // gone.
        setContentView(root)
        focus = null
        // The supplemental window takes the computed width and 84% of the screen height.
        if (supplemental) window.setLayout(
            supplementWidth!!,
            (resources.displayMetrics.heightPixels * 0.84f).toInt()
        )

        issue?.let { formStyle.issue(column, it) }
        // The committed page, then the saving message, take precedence over any coordinator step.
        if (savedSource != null) {
            renderCommitted()
            return
        }
        if (committing) {
            label(t("正在保存连接…", "Saving connection…"))
            return
        }
        // In supplemental mode the address and service steps show only the candidates and Cancel,
        // because the address came from the caller.
        if (supplemental && (coordinator.step == ServerConnectionCoordinator.Step.ADDRESS ||
                coordinator.step == ServerConnectionCoordinator.Step.SERVICE)) {
            label(t("请选择这个地址对应的服务。", "Choose the service at this address."))
            coordinator.candidates.forEach { candidate ->
                val candidateButton = button(
                    "${serviceLabel(candidate.service)}\n${candidate.root}", "candidate-${candidate.service}-${candidate.root}"
                ) {
                    // Old credentials are cleared before the new candidate is chosen. Non-RomM
                    // services take their authentication from the supplemental policy and verify
                    // at once when it is "none"; RomM always stops on the login page.
                    clearLogin(); coordinator.chooseCandidate(candidate); configureLogin(candidate)
                    if (candidate.service != ServerConnectionService.ROMM) {
                        authentication = ServerConnectionSupplementalPolicy.authentication(
                            candidate,
                            candidate.service to candidate.root in supplementalDenied
                        )
                        if (authentication == "none") verify() else render()
                    } else render()
                }
                // The first candidate button receives focus.
                if (focus == null) focus = candidateButton
            }
            button(t("取消", "Cancel"), "close") { finish() }
            focus?.post { if (!closed) focus?.requestFocus() }
            return
        }
        when (coordinator.step) {
            ServerConnectionCoordinator.Step.ADDRESS,
            ServerConnectionCoordinator.Step.SERVICE -> {
                // Editing the address clears login state and the browser seed, since both belong
                // to the previous address.
                focus = field(
                    t("服务器地址", "Server address"), coordinator.rawAddress,
                    "https://games.example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                ) { value ->
                    clearLogin(); seed = null
                    coordinator.editAddress(value)
                    issue = null
                }
                // Check address appears only for a non-blank address.
                if (coordinator.rawAddress.isNotBlank())
                    button(t("检查地址", "Check address"), "check", primary = true) { discover() }
                button(t("手动选择服务", "Choose service manually"), "manual") { manualChoice() }
                if (coordinator.step == ServerConnectionCoordinator.Step.SERVICE) {
                    coordinator.candidates.forEach { candidate ->
                        val prefix = if (candidate.identified) t("已识别：", "Identified: ")
                        else t("待验证：", "Verify: ")
                        button(
                            "$prefix${serviceLabel(candidate.service)}\n${candidate.root}",
                            "candidate-${candidate.service}-${candidate.root}"
                        ) { selectCandidate(candidate) }
                    }
                    // When discovery reports a redirect, the user can review the target and edit
                    // the address to it through ServerConnectionAddressDialogListener.
                    coordinator.issue?.let { discovery ->
                        discovery.redirect?.let { redirect ->
                            button(
                                t("查看重定向目标并修改地址", "Review redirect target"), "redirect"
                            ) {
                                present(AlertDialog.Builder(this)
                                    .setTitle(t("请确认新的服务首页", "Confirm the new service root"))
                                    .setMessage(redirect)
                                    .setNegativeButton(t("取消", "Cancel"), null)
                                    .setPositiveButton(t("编辑地址", "Edit address")) { _, _ ->
                                        val address = TextEntryDialog(
                                            this,
                                            t("服务首页地址", "Service root address"),
                                            redirect,
                                            redirect,
                                            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                                            ServerConnectionAddressDialogListener(this)
                                        )
                                        activeDialog = address
                                        address.show()
                                    })
                            }
                        }
                    }
                }
                // Parse errors are ignored here because the parsed address only drives the hints
                // below; discovery reports real errors.
                val address = try {
                    ServerConnectionAddress.parse(coordinator.rawAddress)
                } catch (error: Exception) {
                    null
                }
                // When HTTPS was assumed, shows the exact root that will be checked.
                address?.takeIf { it.assumedHTTPS }?.let { parsed ->
                    label(t("将使用：", "Will use: ") + parsed.root)
                }
                // A local HTTP alternative is used only after the user confirms it in a dialog; it
                // then replaces the address and starts a new discovery.
                address?.localHttpAlternative
                    ?.let { alternative ->
                        button(
                            t("明确改用局域网HTTP检查", "Use local HTTP explicitly"), "local-http"
                        ) {
                            present(AlertDialog.Builder(this)
                                .setMessage(alternative).setNegativeButton(t("取消", "Cancel"), null)
                                .setPositiveButton(t("使用并检查", "Use and check")) { _, _ ->
                                    clearLogin(); coordinator.editAddress(alternative); discover()
                                })
                        }
                    }
                button(t("地址怎么填", "Address help"), "help") {
                    present(AlertDialog.Builder(this).setMessage(t(
                        "RomM填网页首页；游戏资料库填服务地址或library.json链接；共享文件夹填smb://地址。保留实际端口与反代子路径，不使用群晖管理页面。",
                        "Use the RomM homepage, library root/library.json, or smb:// share. Keep the actual port and proxy prefix; do not use the NAS administration page."
                    )).setPositiveButton(t("知道了", "OK"), null))
                }
            }
            // While checking or verifying, Cancel check drops any paired draft and cancels the
            // coordinator's work.
            ServerConnectionCoordinator.Step.CHECKING,
            ServerConnectionCoordinator.Step.VERIFYING -> {
                label(if (coordinator.step == ServerConnectionCoordinator.Step.CHECKING)
                    t("正在检查地址…", "Checking address…")
                    else t("正在验证账户和目录…", "Verifying account and directory…"))
                label(coordinator.candidate?.root ?: coordinator.rawAddress)
                focus = button(t("取消检查", "Cancel check"), "cancel-work") {
                    clearPaired(); coordinator.cancelWork(); issue = null; render()
                }
            }
            ServerConnectionCoordinator.Step.LOGIN -> renderLogin()
            ServerConnectionCoordinator.Step.READY -> {
                // Without a preview, render stops here and the page has only the header and any
                // issue.
                val value = coordinator.preview() ?: return
                label(t("连接成功", "Connection verified"), 24f)
                label(
                    "${coordinator.candidate?.service?.let(::serviceLabel).orEmpty()}\n${coordinator.candidate?.root.orEmpty()}"
                )
                value.version?.let { label(t("版本：", "Version: ") + it) }
                value.accountID?.let { label(t("当前账户：", "Account: ") + (value.accountName ?: it)) }
                // A total of 0 shows an empty library, any other known total shows the count, and
                // an unknown total only reports the directory as readable.
                val itemText = when {
                    value.total == 0L -> t("连接成功，资料库暂时没有游戏。", "Connected; the library is empty.")
                    value.total != null -> t("共 {0} 个游戏", "{0} games", value.total)
                    else -> t("目录可读取", "Directory is readable")
                }
                label(itemText)
                if (value.titles.isNotEmpty()) label(value.titles.joinToString("\n"))
                // readOnly is three-state: true and false reflect what verification found, and
                // null means write access was not determined.
                label(
                    when (value.readOnly) {
                        true -> t("只读访问。云端上传不可开启。", "Read-only access. Cloud uploads cannot be enabled.")
                        false -> t("已确认部分写入权限；各项写入仍需单独确认。", "Some write access is confirmed; each operation still needs confirmation.")
                        null -> t("写入权限尚未确认。", "Write access is unknown.")
                    }
                )
                field(t("显示名称", "Display name"), coordinator.name,
                    t("可选名称", "Optional name")) { coordinator.rename(it) }
                label(t(
                    "先同步游戏资料，开始游戏时下载。云存档默认关闭；即时状态仅同步兼容的模拟器状态。添加不会上传本地收藏或资料。",
                    "Sync catalogue first; download games when opened. Cloud saves default off; instant states require compatible formats. Adding never uploads local favorites or metadata."
                ))
                focus = button(t("添加并浏览", "Add and browse"), "commit", primary = true) { commit() }
                button(t("返回登录", "Back to login"), "back-login") {
                    coordinator.back(); issue = null; render()
                }
            }
            ServerConnectionCoordinator.Step.COMMITTING -> label(t("正在保存连接…", "Saving connection…"))
            ServerConnectionCoordinator.Step.DONE,
            ServerConnectionCoordinator.Step.CLOSED -> return
        }
        // Every step that reaches this point ends with a Close button.
        button(t("关闭", "Close"), "close") { finish() }
        // Moves focus back to the button with the given key, such as a field just edited; if no
        // such button exists, the default focus is kept.
        if (returnToField != null) {
            val returned = column.findViewWithTag<View>("server-connection-$returnToField")
            focus = returned ?: focus
        }
        // Focus is requested after layout through post, and skipped if the activity closed in
        // between.
        focus?.post { if (!closed) focus?.requestFocus() }
    }

    /**
     * Builds the login section for the chosen candidate from authentication, username, secret,
     * pairing, the stored original and the browser seed. It adds nothing without a candidate.
     */
    private fun renderLogin() {
        val candidate = coordinator.candidate ?: return
        label(
            (if (candidate.identified) t("已识别为 ", "Identified as ") else t("待验证 ", "Verify ")) +
                "${serviceLabel(candidate.service)}\n${candidate.root}",
            21f
        )
        candidate.version?.let { label(t("服务器返回版本：", "Server version: ") + it) }
        // Supplemental mode hides address and service changes because the caller fixed the
        // address.
        if (!supplemental) {
            button(t("修改地址", "Change address"), "change-address") {
                clearLogin(); coordinator.editAddress(coordinator.rawAddress); issue = null; render()
            }
            button(t("更改服务类型", "Change service"), "change-service") { manualChoice() }
        }
        // RomM uses a token or a pairing code. Switching between them clears the draft and the
        // secret so a code is never sent as a token, or the other way round.
        if (candidate.service == ServerConnectionService.ROMM) {
            label(t(
                "请为本设备新建专用客户端Token，再生成配对码。兑换会立即轮换该Token，原Token失效；之后取消添加也不能撤销轮换。不要使用其他设备共用的Token。",
                "Create a dedicated client token for this device before generating a code. Exchange immediately rotates that token; cancelling later cannot undo it. Do not use a token shared by other devices."
            ))
            button(
                if (pairing) t("切换为Token登录", "Use a token")
                else t("使用配对码（服务器需支持）", "Use a pairing code (server support required)"),
                "login-mode"
            ) { clearPaired(); clearSecret(); pairing = !pairing; render() }
            // RomM is forced to bearer on every render, whatever value was set before.
            authentication = "bearer"
        } else {
            // Other services pick their authentication through
            // ServerConnectionAuthenticationChooser.
            button(
                t("登录方式：", "Authentication: ") + when (authentication) {
                    "none" -> t("匿名 / 访客", "Anonymous / guest")
                    "basic" -> t("用户名和密码", "Username and password")
                    else -> "Token"
                }, "auth-mode", action = ServerConnectionAuthenticationChooser(candidate, this)
            )
        }
        // Username and password login adds a username field, trimmed when stored, which takes
        // focus first.
        if (authentication == "basic") focus = field(
            t("用户名", "Username"), username, t("用户名", "Username")
        ) { username = it.trim(); issue = null }
        if (authentication != "none") {
            val titleText = if (pairing) t("8位配对码", "8-character pairing code")
                else if (authentication == "bearer") "Token"
                else t("密码", "Password")
            // The secret is never shown on the page. A pairing code is shown in normalised form,
            // so an eight-character result ABCDEFGH becomes ABCD-EFGH; a code that fails
            // normalisation shows a format hint instead.
            val summary = if (secret.isEmpty()) "" else if (pairing) {
                try {
                    RommPairing.normalizedCode(String(secret)).chunked(4).joinToString("-")
                } catch (error: Exception) {
                    t("已输入；请检查8位格式", "Entered; check the 8-character format")
                }
            } else t("已输入；点击替换", "Entered; click to replace")
            field(titleText, summary, if (pairing) "ABCD-EFGH" else t("点击输入", "Click to enter"),
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) {
                // Input over 4096 characters is refused with a LIMIT error before anything is
                // cleared, so the previous secret stays in place.
                if (it.length > 4096) throw ServerConnectionException(
                    ServerConnectionException.Reason.LIMIT, "登录信息过长；未采用这个输入。"
                )
                // The paired draft is dropped before the new secret is stored, because any change
                // of code or token invalidates an earlier exchange.
                clearPaired(); clearSecret(); secret = it.toCharArray()
                issue = null
            }.also { if (focus == null) focus = it }
            // The reveal dialog is secured and tracked in activeDialog like other dialogs, so
            // onStop and onDestroy dismiss it.
            if (secret.isNotEmpty()) button(
                t("显示本次输入", "Show entered value"), "show-secret"
            ) {
                val dialog = AlertDialog.Builder(this).setMessage(String(secret))
                    .setPositiveButton(t("隐藏", "Hide"), null).create()
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                activeDialog = dialog
                dialog.setOnDismissListener { if (activeDialog === dialog) activeDialog = null }
                dialog.show()
                formStyle.dialog(dialog)
            }
        }
        // Saved credentials are offered only without pairing, for the same canonical root,
        // provider and authentication type, and when a password is stored.
        original?.takeIf { !pairing && ServerConnectionAddress.canonicalRoot(it.address) == candidate.root &&
            it.providerKind == candidate.service.provider &&
            it.authentication == authentication && it.password.isNotEmpty() }?.let { saved ->
            button(t("保留已保存的登录信息并验证", "Verify using saved credentials"), "retain-secret") {
                clearSecret(); username = saved.username; secret = saved.password.toCharArray(); verify()
            }
        }
        // The browser draft must have a secret, the same provider and the same canonical root. An
        // address that canonicalRoot rejects counts as no match.
        seed?.takeIf {
            !pairing && it.secret.isNotEmpty() &&
                it.providerKind == candidate.service.provider &&
                try {
                    ServerConnectionAddress.canonicalRoot(it.address) == candidate.root
                } catch (error: Exception) {
                    false
                }
        }?.let { draft ->
            button(t("核对并使用浏览器提供的登录信息", "Verify browser-provided credentials"), "seed-secret") {
                clearSecret(); authentication = draft.authentication
                username = draft.username; secret = draft.secret.toCharArray(); verify()
            }
        }
        // Read under the lock because the executor may be storing a draft at this moment.
        val hasDraft = synchronized(pairingLock) { pairedDraft != null }
        if (hasDraft) {
            label(t(
                "配对已兑换；临时验证失败可直接重试目录，无需再次兑换。关闭或修改连接会清除本次草稿。",
                "Code exchanged. Retry directory verification without exchanging again. Closing or changing the connection clears this draft."
            ))
        }
        // With a stored draft, the same verify call reuses the draft instead of exchanging the
        // code again.
        val action = button(
            when {
                pairing && hasDraft -> t("重试验证目录", "Retry directory verification")
                pairing -> t("配对并验证", "Pair and verify")
                else -> t("验证账户和目录", "Verify account and directory")
            }, "verify", primary = true
        ) { verify() }
        if (focus == null) focus = action
    }

    /**
     * Lists every service type. An error from choosing one becomes the issue message, since this
     * dialog callback is outside the button handler.
     */
    private fun manualChoice() {
        val values = ServerConnectionService.entries.toTypedArray()
        present(AlertDialog.Builder(this).setTitle(t("选择服务类型", "Choose service"))
            .setItems(values.map(::serviceLabel).toTypedArray()) { _, index ->
                try { select(values[index]) } catch (error: Exception) {
                    issue = error.message(); render()
                }
            })
    }

    /**
     * Clears login state before choosing, so credentials never carry over to another candidate.
     */
    private fun selectCandidate(value: ServerConnectionCandidate) {
        clearLogin()
        configureLogin(coordinator.chooseCandidate(value))
        render()
    }

    /**
     * Takes the default authentication, username and pairing mode from ServerConnectionLoginPolicy
     * for this candidate and the stored original.
     */
    private fun configureLogin(candidate: ServerConnectionCandidate) {
        val policy = ServerConnectionLoginPolicy.initial(candidate, original)
        authentication = policy.authentication
        username = policy.username
        pairing = policy.pairing
        issue = null
    }

    private fun select(service: ServerConnectionService) {
        clearLogin()
        configureLogin(coordinator.choose(service))
        render()
    }

    /**
     * Drops any entered secret and draft, shows the checking step, then runs discovery off the UI
     * thread. The result is used only when acceptDiscovery returns true for this work; a single
     * candidate that is identified or SMB is selected at once and verified when the policy allows
     * automatic anonymous login.
     */
    private fun discover() {
        clearPaired(); clearSecret()
        val work = coordinator.beginDiscovery()
        issue = null
        render()
        executor.execute {
            try {
                val result = ServerConnectionDiscovery.discover(work.address, work.control)
                runOnUiThread {
                    if (!closed && coordinator.acceptDiscovery(work, result)) {
                        issue = result.issue?.message
                        result.candidates.singleOrNull()?.takeIf {
                            it.identified ||
                                it.service == ServerConnectionService.SMB
                        }?.let {
                            select(it.service)
                            if (ServerConnectionLoginPolicy.initial(it, original).automaticAnonymous) {
                                verify()
                            }
                        } ?: render()
                    }
                }
            } catch (error: Exception) {
                failed(work, error)
            }
        }
    }

    /**
     * Wraps the current secret in credentials before starting. If beginVerification throws, the
     * credentials are closed and the error goes back to the click handler.
     */
    private fun verify() {
        val credentials = ServerConnectionCredentials(authentication, username, secret)
        val work = try { coordinator.beginVerification() } catch (error: Exception) {
            credentials.close(); throw error
        }
        val candidate = work.candidate!!
        // The pairing code and revision are captured on the UI thread before rendering, because
        // later user actions may clear or replace the secret.
        val pairingCode = if (pairing) String(secret) else null
        val exchangeRevision = synchronized(pairingLock) { pairingRevision }
        issue = null
        render()
        executor.execute {
            try {
                val verified: ServerConnectionVerified
                if (pairingCode != null) {
                    credentials.close()  // The pairing code has already been copied.
                    // Reuses a stored draft only for the same candidate; otherwise it exchanges
                    // the code. A fresh draft is stored only if the activity is open and the
                    // revision is unchanged; else it is closed and the work fails as CANCELLED.
                    val draft = synchronized(pairingLock) {
                        pairedDraft?.takeIf { it.candidate == candidate }
                    } ?: ServerConnectionVerifier.exchangePairing(
                        candidate, pairingCode, work.control
                    ).also { fresh ->
                        synchronized(pairingLock) {
                            if (closed || pairingRevision != exchangeRevision) {
                                fresh.close()
                                throw ServerConnectionException(
                                    ServerConnectionException.Reason.CANCELLED,
                                    "连接草稿已变化。"
                                )
                            }
                            pairedDraft = fresh
                        }
                    }
                    // Checks the work control between the exchange and directory verification.
                    work.control.check()
                    verified = ServerConnectionVerifier.verifyPaired(
                        draft, work.generation, original, coordinator.name, work.control
                    )
                } else verified = ServerConnectionVerifier.verify(
                    candidate, credentials, work.generation, original, coordinator.name, work.control
                )
                runOnUiThread {
                    // A supplemental connection is never accepted or committed while in the
                    // background; the verified result is discarded instead.
                    if (closed || (supplemental && !foreground)) verified.close() else if (coordinator
                            .acceptVerified(work, verified)) {
                        // Once the coordinator accepts the verified result, the secret is no
                        // longer needed and is wiped. A supplemental flow commits immediately.
                        clearSecret()
                        issue = null
                        if (supplemental) commit() else render()
                    }
                }
            } catch (error: Exception) {
                // A failure on either path closes the credentials before reporting.
                credentials.close()
                failed(work, error)
            }
        }
    }

    /**
     * Turns a failure into a ServerConnectionException; any other exception becomes a RESPONSE
     * error with a generic message. The failure is applied only if coordinator.fail returns true
     * for this work.
     */
    private fun failed(work: ServerConnectionCoordinator.Work, error: Exception) {
        val mapped = (error as? ServerConnectionException)
            ?: ServerConnectionException(ServerConnectionException.Reason.RESPONSE, error.message())
        runOnUiThread {
            if (!closed && coordinator.fail(work, mapped)) {
                // A supplemental non-RomM candidate rejected with AUTH or PERMISSION is switched
                // to username and password and recorded as denied.
                if (supplemental && coordinator.candidate?.service != ServerConnectionService.ROMM &&
                    mapped.reason in setOf(
                        ServerConnectionException.Reason.AUTH,
                        ServerConnectionException.Reason.PERMISSION
                    )) {
                    authentication = "basic"
                    work.candidate?.let { supplementalDenied += it.service to it.root }
                }
                issue = mapped.message; render()
            }
        }
    }

    /**
     * Saves the verified connection through coordinator.commit, which hands over the config to be
     * stored by AppDataTransaction with the seed's import mode or IMPORT_KEEP_REMOTE. Re-entry is
     * refused while a commit runs, and the trailing render shows the saving page at once.
     */
    private fun commit() {
        if (committing) return
        committing = true
        issue = null
        val importMode = seed?.importMode ?: ServerConfig.IMPORT_KEEP_REMOTE
        executor.execute {
            try {
                val source = coordinator.commit { config ->
                    config.importMode = importMode
                    AppDataTransaction.addServer(this, config)
                }
                runOnUiThread {
                    // The paired draft is cleared even if the activity closed meanwhile.
                    clearPaired()
                    if (closed) return@runOnUiThread
                    committing = false
                    savedSource = source
                    // A supplemental flow returns the new source id at once; otherwise the first
                    // sync starts only in the foreground.
                    if (supplemental) {
                        setResult(
                            RESULT_OK,
                            Intent().putExtra(RESULT_SOURCE_ID, source.id)
                        )
                        finish()
                    } else if (foreground) {
                        startInitialSync()
                    } else {
                        // Sync is not started while the activity is in the background.
                        initialSyncMessage = t(
                            "连接已保存，返回页面后可同步资料。",
                            "Connection saved. Sync the catalogue when you return."
                        )
                        render()
                    }
                }
            } catch (error: ServerConfig.Companion.DuplicateConnection) {
                // For an already-added server, the page is rebuilt before the dialog so the dialog
                // sits over the current step. The user can go back, open the existing source, or
                // switch the commit to updating it.
                runOnUiThread {
                    if (closed) return@runOnUiThread
                    committing = false
                    render()
                    present(AlertDialog.Builder(this)
                        .setTitle(t("这个服务器已添加", "This server is already added"))
                        .setMessage(error.existing.name + "\n" + error.existing.address)
                        .setNegativeButton(t("返回", "Back"), null)
                        .setNeutralButton(t("打开已有服务器", "Open existing")) { _, _ ->
                            setResult(RESULT_OK, Intent().putExtra(
                                RESULT_SOURCE_ID, error.existing.id
                            )); finish()
                        }
                        .setPositiveButton(t("更新登录信息", "Update credentials")) { _, _ ->
                            coordinator.updateDuplicate(error.existing)
                            issue = t(
                                "已选择更新已有连接，请再次确认。",
                                "Updating the existing connection; confirm again."
                            )
                            render()
                        })
                }
            } catch (error: Exception) {
                runOnUiThread {
                    if (closed) return@runOnUiThread
                    committing = false
                    // A supplemental commit failing in the background cancels the coordinator's
                    // work.
                    if (supplemental && !foreground) coordinator.cancelWork()
                    issue = error.message()
                    render()
                }
            }
        }
        render()
    }

    /**
     * Starts the first catalogue sync unless one is running or nothing was saved. It reloads the
     * source by id so the stored values are used, and gives up silently if the source has been
     * removed.
     */
    private fun startInitialSync() {
        if (initialSync != null) return
        val saved = savedSource ?: return
        val current = ServerConfig.find(this, saved.id) ?: return
        initialSyncCancelled = false
        initialSyncSucceeded = false
        ServerConnectionStatus.mark(this, current, "syncing")
        initialSyncMessage = t(
            "连接已保存，正在同步游戏资料与封面…",
            "Connection saved. Syncing catalogue and artwork…"
        )
        val cancellation = RemoteCatalogCancellation()
        initialCancellation = cancellation
        // Declaring the thread lateinit lets its own body compare initialSync with itself, so only
        // the thread that is still current applies its results.
        lateinit var thread: Thread
        var failure: Exception? = null
        var count: Int? = null
        thread = Thread({
            try { count = RemoteLibraryClient.syncSourceCatalogue(
                applicationContext, current, cancellation
            ).count }
            catch (error: Exception) { failure = error }
            runOnUiThread {
                if (initialSync !== thread) return@runOnUiThread
                initialSync = null
                initialCancellation = null
                if (closed) return@runOnUiThread
                // The stored status is stopped when cancelled, connected on success, and offline
                // on failure; after closing, neither status nor message is updated.
                initialSyncSucceeded =
                    failure == null && !initialSyncCancelled
                ServerConnectionStatus.mark(
                    applicationContext,
                    current,
                    when {
                        initialSyncCancelled -> "stopped"
                        failure == null -> "connected"
                        else -> "offline"
                    }
                )
                initialSyncMessage = when {
                    initialSyncCancelled -> t(
                        "已停止本次同步。连接保留，可稍后刷新资料。",
                        "This sync was stopped. The connection remains; refresh it later."
                    )
                    failure != null -> t(
                        "连接已保存，但首次同步尚未完成。可重试或进入资料库后处理。",
                        "Connection saved, but the first sync is incomplete. Retry or open the library."
                    )
                    // A successful sync of zero entries shows the empty-library text instead of
                    // "Synced 0".
                    count == 0 -> t(
                        "同步完成，资料库暂时没有游戏。",
                        "Sync complete; the library is empty."
                    )
                    else -> t("已同步 {0} 个游戏资料。", "Synced {0} catalogue entries.", count)
                }
                render()
            }
        }, "FC-Server-Initial-Catalogue").also { initialSync = it; render(); it.start() }
    }

    /**
     * Shows the saved source and the sync message, with a stop button while syncing, a retry
     * button after an unsuccessful sync, and buttons to open the library or the browser.
     */
    private fun renderCommitted() {
        val source = savedSource ?: return
        label(t("服务器已添加", "Server added"), 24f)
        label(source.name + "\n" + source.address)
        label(initialSyncMessage)
        label(if (source.address.startsWith("smb://"))
            t(
                "共享目录同步可能读取文件内容以识别格式，不保留游戏缓存；开始游戏时下载。云存档默认关闭。",
                "Share scanning may read file content for identification without retaining a game cache. Download on launch; cloud saves default off."
            )
            else t(
                "只同步资料与封面；开始游戏时下载并继续检查兼容性。云存档默认关闭。",
                "Sync metadata and artwork only; games download and undergo compatibility checks when opened. Cloud saves default off."
            ))
        if (initialSync != null) focus = button(
            if (initialSyncCancelled) t("正在停止…", "Stopping…")
            else t("取消本次同步", "Stop this sync"), "cancel-sync"
        ) {
            // The flag is set before cancel and interrupt, so the result reports stopped even if
            // the sync had already finished its work.
            initialSyncCancelled = true
            initialCancellation?.cancel()
            initialSync?.interrupt()
            render()
        } else if (!initialSyncSucceeded) focus = button(
            t("重试同步资料", "Retry catalogue sync"),
            "retry-sync",
            primary = true
        ) { startInitialSync() }
        val browse = button(t("进入资料库", "Open library"), "browse-source", primary = true) { finishSource() }
        if (focus == null) focus = browse
        val browser = button(t("在浏览器打开服务器", "Open server in browser"), "open-server") {
            // Without an app to handle the address, an issue is shown and focus returns to this
            // button.
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source.address))) } catch (error: Exception) {
                issue = t("没有可处理该地址的浏览器应用。", "No browser app can open this address.")
                render(returnToField = "open-server")
            }
        }
        // Only addresses starting with http can be opened in a browser.
        browser.isEnabled = source.address.startsWith("http")
        focus?.post { if (!closed) focus?.requestFocus() }
    }

    /**
     * Stops any running sync and returns the source id. serverConnectionSyncDeferred is true when
     * the first sync did not succeed.
     */
    private fun finishSource() {
        val source = savedSource ?: return
        if (initialSync != null) {
            initialSyncCancelled = true
            initialCancellation?.cancel()
            initialSync?.interrupt()
        }
        setResult(
            RESULT_OK,
            Intent().putExtra(RESULT_SOURCE_ID, source.id)
                .putExtra("serverConnectionSyncDeferred", !initialSyncSucceeded)
        )
        finish()
    }

    /**
     * Unknown exception types get a generic text instead of their own message; the two connection
     * exception types fall back to short texts when they carry no message.
     */
    internal fun Exception.message(): String = when (this) {
        is ServerConnectionException -> message ?: t("连接未完成", "Connection incomplete")
        is RommPairing.PairingException -> message ?: t("配对失败", "Pairing failed")
        else -> t(
            "连接未完成。请检查地址、登录信息与目录权限后重试；原配置未被覆盖。",
            "Connection incomplete. Check the address, credentials and directory permissions; the previous configuration was not replaced."
        )
    }

    /**
     * The old array is zero-filled before being replaced, so entered characters do not stay in
     * memory.
     */
    internal fun clearSecret() { secret.fill('\u0000'); secret = CharArray(0) }

    /**
     * The revision is incremented even when no draft exists, so an exchange still in flight will
     * close its result.
     */
    internal fun clearPaired() {
        synchronized(pairingLock) {
            pairingRevision++
            pairedDraft?.close()
            pairedDraft = null
        }
    }

    /**
     * Keeps the browser seed: its credentials are offered only where its address is the chosen
     * root, and editing the address drops it.
     */
    internal fun clearLogin() { clearPaired(); clearSecret(); username = ""; authentication = "none"; pairing = false }

    /**
     * Back is ignored during a commit. After saving it returns the source; otherwise it cancels an
     * open dialog, leaves from the address step, or goes back one coordinator step.
     */
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        if (committing) return
        when {
            coordinator.step == ServerConnectionCoordinator.Step.COMMITTING -> Unit
            coordinator.step == ServerConnectionCoordinator.Step.DONE && savedSource == null -> Unit
            savedSource != null -> finishSource()
            activeDialog?.isShowing == true -> activeDialog?.cancel()
            coordinator.step == ServerConnectionCoordinator.Step.ADDRESS -> finish()
            else -> {
                coordinator.back()
                issue = null
                render()
            }
        }
    }

    /**
     * Leaving the foreground drops dialogs, the seed, the running sync and, unless committing or
     * done, the coordinator's work; errors from cancelWork are ignored. Secrets and drafts are
     * wiped, so returning needs the credentials again.
     */
    override fun onStop() {
        foreground = false
        super.onStop()
        activeDialog?.dismiss()
        activeDialog = null
        seed = null
        if (initialSync != null) {
            initialSyncCancelled = true
            initialCancellation?.cancel()
            initialSync?.interrupt()
        }
        if (!committing && ::coordinator.isInitialized &&
            coordinator.step != ServerConnectionCoordinator.Step.DONE) {
            try { coordinator.cancelWork() } catch (error: Exception) { }
        }
        clearPaired()
        clearSecret()
    }

    /**
     * Rebuilds the page for changes made while stopped, then starts the pending anonymous
     * supplemental verification once.
     */
    override fun onResume() {
        super.onResume()
        foreground = true
        if (::coordinator.isInitialized) {
            render()
            if (supplementalAnonymousPending) {
                supplementalAnonymousPending = false
                verify()
            }
        }
    }

    /**
     * closed is set first so every late callback returns early.
     */
    override fun onDestroy() {
        closed = true
        initialCancellation?.cancel()
        initialSync?.interrupt()
        activeDialog?.dismiss()
        clearPaired()
        clearSecret()
        seed = null
        // During a commit, the coordinator close is queued behind the commit task on the single
        // thread, and shutdown lets queued tasks finish; otherwise the coordinator is closed now
        // and pending tasks are dropped.
        if (committing) {
            // While a commit is running, the coordinator is closed on the executor after it finishes.
            executor.execute { if (::coordinator.isInitialized) coordinator.close() }
            executor.shutdown()
        } else {
            if (::coordinator.isInitialized) coordinator.close()
            executor.shutdownNow()
        }
        super.onDestroy()
    }

    companion object {
        const val RESULT_SOURCE_ID = "serverConnectedSourceID"
        private const val EXTRA_SOURCE_ID = "source_id"
        private const val EXTRA_SUPPLEMENTAL_ID = "supplemental_id"
        private const val EXTRA_MEMORY_DRAFT_ID = "memory_draft_id"
        /**
         * Process-memory hand-off maps that hold at most one entry, because each put clears them
         * first. An entry is removed when the activity reads it or after 60 seconds.
         */
        private val supplements = HashMap<String, Supplement>()
        private val seeds = HashMap<String, RemoteDraft>()

        private data class Supplement(
            val address: String,
            val discovery: ServerConnectionDiscoveryResult
        )

        /**
         * Builds the launch intent with the optional source id. A seed goes into the seeds map,
         * and only its random id is put in the intent.
         */
        fun intent(context: Context, source: ServerConfig? = null, seed: RemoteDraft? = null) =
            Intent(context, ServerConnectionActivity::class.java)
                .putExtra(EXTRA_SOURCE_ID, source?.id)
                .also { intent ->
                    seed?.let {
                        val id = UUID.randomUUID().toString()
                        synchronized(seeds) { seeds.clear(); seeds[id] = it }
                        intent.putExtra(EXTRA_MEMORY_DRAFT_ID, id)
                        // If the activity has not read the seed within 60 000 ms, the entry is
                        // removed and onCreate finds no seed.
                        Handler(Looper.getMainLooper()).postDelayed({
                            synchronized(seeds) { seeds.remove(id) }
                        }, 60_000)
                    }
                }

        internal fun supplementalIntent(
            context: Context,
            address: String,
            result: ServerConnectionDiscoveryResult
        ): Intent {
            // A discovery result with no candidates throws IllegalArgumentException here.
            require(result.candidates.isNotEmpty())
            val id = UUID.randomUUID().toString()
            synchronized(supplements) {
                supplements.clear()
                supplements[id] = Supplement(address, result)
            }
            // The supplement expires after 60 seconds; a later launch with this id finishes
            // immediately.
            Handler(Looper.getMainLooper()).postDelayed({
                synchronized(supplements) { supplements.remove(id) }
            }, 60_000)
            return Intent(context, ServerConnectionActivity::class.java)
                .putExtra(EXTRA_SUPPLEMENTAL_ID, id)
        }
    }
}
