/*
 * Asks for a one-time archive password for one RomM entry, prepares that entry on a background
 * thread, and returns the prepared game's ID as the activity result. onCreate decodes the request
 * from the intent, resolves its source, runs guard and builds the form. startPreparation copies
 * the typed characters into an ArchivePassword, clears the field and runs
 * RommContentPreparation.prepare on a worker thread, calling guard between slow steps. An account
 * change, onStop, onDestroy or the cancel button calls cancel, which sets closed, stops the
 * download, interrupts the worker and closes the password.
 */
package com.lorbelio.fcemulator.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.util.Locale
import org.json.JSONObject

class RommArchivePasswordActivity : Activity() {

    private lateinit var source: ServerConfig
    private lateinit var request: RommArchivePasswordRequest
    /**
     * Kept only so cancel can close the password; the worker's finally block also closes its own
     * reference.
     */
    private var secret: ArchivePassword? = null
    private var worker: Thread? = null
    private var control: RemoteLibraryClient.DownloadControl? = null
    private lateinit var field: EditText
    private lateinit var status: TextView
    private lateinit var submit: Button
    /**
     * running blocks a second submission while a worker exists; closed is set by cancel and never
     * reset, so from then on every guard call throws and queued UI callbacks do nothing.
     */
    @Volatile private var running = false
    @Volatile private var closed = false
    /**
     * Registered with RommAccountAuthorization, it may fire off the UI thread, so it hops there
     * first; it re-checks guard only once source and request are set, and any failure cancels and
     * closes the screen.
     */
    private val changed: () -> Unit = { runOnUiThread { if (::source.isInitialized && ::request.isInitialized) { try { guard() } catch (_: Exception) { cancel(); finish() } } } }

    private fun t(zh: String, en: String, vararg values: Any?): String =
        AppLanguage.text(this, zh, en, *values)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while a password
        // is on screen.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        try {
            // A missing extra or unknown source throws here, and the catch at the end shows the
            // message and finishes.
            request = RommArchivePasswordRequest.parse(intent.getStringExtra(EXTRA_REQUEST)
                ?: throw IOException("Game request missing"))
            source = ServerConfig.find(this, request.sourceID) ?: throw IOException("Source removed")
            // guard runs before observing, so a request that is already stale never registers the
            // observer.
            guard()
            RommAccountAuthorization.observe(changed)
            val root = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(28, 28, 28, 28)
            }
            val scroller = ScrollView(this).apply { addView(root) }
            setContentView(scroller)
            label(root, t("本次归档密码", "Archive password for this preparation"), 25f)
            label(root, request.title, 21f)
            label(root, t(
                "只重试当前条目。密码仅在本机临时使用，不发送服务器、不保存；取消、退出或换账号后需要重新输入。",
                "Retry only this entry. The password is used temporarily on this device, never sent to the server or saved. Enter it again after cancelling, leaving or changing accounts."
            ))
            label(root, t(
                "当前接入ZIP传统/AES、RAR3数据和文件头密码及明确分卷，以及7z AES数据、文件头和明确分卷。RAR5支持数据和文件头密码；加密RAR5分卷尚不支持。上限1024个UTF-8字节；RAR3最多127个UTF-16单位。",
                "Connected: traditional/AES ZIP, RAR3 data, headers and explicit volumes, and 7z AES data, headers and explicit volumes. RAR5 data and header passwords are supported; encrypted RAR5 volumes are not yet supported. Limit: 1024 UTF-8 bytes; RAR3 at most 127 UTF-16 units."
            ))
            status = TextView(this).apply { setTextIsSelectable(false); textSize = 17f }
            root.addView(status)
            field = EditText(this).apply {
                id = View.generateViewId()
                hint = t("归档密码", "Archive password")
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                isSingleLine = true
                // With saving disabled, the typed text is not restored into a recreated field;
                // autofill and IME learning are also turned off below.
                isSaveEnabled = false
                setTextIsSelectable(false)
                movementMethod = null
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                imeOptions = EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING or EditorInfo.IME_ACTION_DONE
                // Refuse any edit that would make the field longer than 1024 characters.
                filters = arrayOf(InputFilter { source, start, end, dest, dstart, dend ->
                    if (dest.length - (dend - dstart) + (end - start) > 1024) {
                        status.text = t("密码输入过长；未接受本次编辑。",
                            "Password edit too long; this edit was refused.")
                        dest.subSequence(dstart, dend)
                    } else null
                })
                background = background(false)
                defaultFocusHighlightEnabled = false
                setOnFocusChangeListener { view, has -> view.background = background(has) }
            }
            root.addView(field)
            submit = Button(this).apply {
                id = View.generateViewId()
                isAllCaps = false
                text = t("仅用此密码准备此条目", "Prepare only this entry with this password")
                background = background(false)
                defaultFocusHighlightEnabled = false
                setOnFocusChangeListener { view, has -> view.background = background(has) }
                setOnClickListener { startPreparation() }
            }
            root.addView(submit)
            // Links D-pad focus between the field and the submit button.
            field.nextFocusDownId = submit.id
            submit.nextFocusUpId = field.id
            root.addView(Button(this).apply {
                isAllCaps = false
                text = t("取消并关闭", "Cancel and close")
                defaultFocusHighlightEnabled = false
                background = background(false)
                setOnFocusChangeListener { view, has -> view.background = background(has) }
                setOnClickListener { cancel(); finish() }
            })
            // The IME Done key takes the same path as the submit button.
            field.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) { startPreparation(); true } else false
            }
        } catch (error: Exception) {
            Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun label(parent: LinearLayout, text: String, size: Float = 18f) {
        parent.addView(TextView(this).apply { this.text = text; textSize = size; setTextIsSelectable(false) })
    }

    /**
     * Builds a new drawable on each call so views share no state: a 3px white stroke when focused,
     * otherwise 1px gray.
     */
    private fun background(focused: Boolean) = GradientDrawable().apply {
        cornerRadius = 14f
        setColor(Color.rgb(37, 39, 45))
        setStroke(if (focused) 3 else 1, if (focused) Color.WHITE else Color.GRAY)
    }

    private fun startPreparation() {
        // Ignores repeat taps while a worker runs and any tap after cancel.
        if (running || closed) return
        try {
            guard()
            // Copies the characters into a CharArray without building a String, then clears the
            // field so the Editable no longer holds them.
            val typed = CharArray(field.text.length)
            field.text.getChars(0, typed.size, typed, 0)
            val password = ArchivePassword.fromCharacters(typed); field.text.clear()
            secret = password; running = true
            field.isEnabled = false; submit.isEnabled = false
            status.text = t("正在下载并检查；不会自动重试原批量范围。",
                "Downloading and inspecting; the previous batch is not retried.")
            // Stored so cancel can abort this download; the worker gets the same local object.
            val download = RemoteLibraryClient.DownloadControl(); control = download
            // The worker's finally closes the password whether preparation succeeds, fails or is
            // interrupted.
            worker = Thread({
                try {
                    guard()
                    // guard runs between each slow step so a cancel or account change stops work
                    // at the next check.
                    val game = request.preparationGame(this)
                    guard()
                    val prepared = RommContentPreparation.prepare(
                        this, game, null, download, password, request.reusePreparedSelection,
                        request.credentialGeneration
                    )
                    guard()
                    // closed is checked again on the UI thread because cancel may have run after
                    // the worker finished.
                    runOnUiThread {
                        if (!closed) {
                            try {
                                guard()
                                // The caller reads the prepared game's ID from this extra.
                                setResult(Activity.RESULT_OK, Intent().putExtra(
                                    "rommPasswordPreparedGameID", prepared.id
                                ))
                                finish()
                            } catch (_: Exception) {
                                cancel(); finish()
                            }
                        }
                    }
                } catch (error: Exception) {
                    // On failure the inputs are re-enabled for another try; the field was already
                    // cleared, so the password must be typed again.
                    runOnUiThread {
                        if (!closed) {
                            running = false; field.isEnabled = true; submit.isEnabled = true
                            status.text = friendly(error)
                        }
                    }
                } finally { password.close() }
            }, "FC-RomM-Archive-Password").also(Thread::start)
        } catch (error: Exception) {
            // Reached if guard or the password conversion fails before the worker starts; the
            // field is cleared and any stored secret closed.
            field.text.clear(); secret?.close(); secret = null
            status.text = friendly(error)
        }
    }

    /**
     * ArchivePasswordFailure statuses -9, -8 and -1 each get their own message, any other status
     * is treated as an unsupported format, and other exceptions show their own message.
     */
    private fun friendly(error: Exception): String = when {
        error is ArchivePasswordFailure && error.status == -9 ->
            t("密码不正确，或加密数据已损坏。", "Incorrect password or damaged encrypted data.")
        error is ArchivePasswordFailure && error.status == -8 ->
            t("此归档需要本次准备用的密码。", "This archive requires a password for this preparation.")
        error is ArchivePasswordFailure && error.status == -1 ->
            t("密码须为1至1024个UTF-8字节，不能包含NUL或无效字符。",
                "Use 1–1024 UTF-8 bytes without NUL or invalid characters.")
        error is ArchivePasswordFailure ->
            t("尚未支持此加密归档格式或组合。", "This encrypted archive format or combination is not supported yet.")
        else -> error.message ?: t("准备失败", "Preparation failed")
    }

    private fun guard() {
        // Checking the interrupt flag lets the worker stop at its next guard after cancel
        // interrupts it.
        if (closed || Thread.currentThread().isInterrupted) throw IOException("Archive password preparation cancelled")
        // The request must still match its source, that source must still be the current RomM
        // server, and the entry must still be visible in the catalog.
        request.requireSource(source)
        ServerConfig.requireCurrentRomm(this, source)
        RommCatalogStore.requireVisible(this, source, request.entryID)
    }

    /**
     * Can run several times: after the first call, control, worker and secret are null, so later
     * calls only clear the field.
     */
    private fun cancel() {
        closed = true
        control?.cancel()
        control = null
        worker?.interrupt()
        worker = null
        // onCreate may have failed before the field was created, and onStop or onDestroy still
        // call cancel.
        if (::field.isInitialized) field.text.clear()
        secret?.close(); secret = null
        running = false
    }

    override fun onStop() {
        super.onStop()
        cancel()
        // Leaving the screen always ends it, so a returning user starts over and retypes the
        // password.
        if (!isFinishing) finish()
    }

    override fun onDestroy() {
        cancel()
        // Stops the account observer registered in onCreate.
        RommAccountAuthorization.stopObserving(changed)
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_REQUEST = "request"

        /**
         * When reusePreparedSelection is false no reconstruction is tried; when it is null or
         * true, reconstructionGame is used if it returns a game, otherwise the given game.
         */
        fun intent(context: Context, game: Game, reusePreparedSelection: Boolean? = null): Intent {
            val source = RommContentPreparation.source(context, game)
            val entry = RommEntry(JSONObject(game.rommEntryJSON))
            val reconstructed = if (reusePreparedSelection == false) {
                null
            } else {
                RommPreparedSelection.reconstructionGame(context, source, entry, game)
            }
            return Intent(context, RommArchivePasswordActivity::class.java)
                .putExtra(EXTRA_REQUEST, RommArchivePasswordRequest.from(
                    source, reconstructed ?: game, reusePreparedSelection
                ).encode())
        }

        /**
         * Offers the screen only for entries that are not missing and look like zip, 7z or rar
         * archives.
         */
        fun canOffer(entry: RommEntry): Boolean {
            if (entry.missing) return false
            val archiveExtensions = setOf("zip", "7z", "rar")
            // Normalises the declared extension, e.g. ".ZIP" becomes "zip", which matches the set.
            val declaredExtension = entry.json.optString("fs_extension", "")
                .trimStart('.')
                .lowercase(Locale.ROOT)
            val declaredArchive = declaredExtension in archiveExtensions ||
                RommFilePlan.extension(entry.fileName) in archiveExtensions
            // A multi-file entry also qualifies if any of its files has an archive extension.
            val bundledArchive =
                entry.files.any { RommFilePlan.extension(it.name) in archiveExtensions }
            return declaredArchive || bundledArchive
        }
    }
}
