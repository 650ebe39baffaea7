/*
 * Builds the "Add server" section of a settings page and keeps its state between rebuilds. The
 * quick-add address, status text and busy flag live in fields. Each call to populate makes new
 * views, seeds them from those fields and stores the views in nullable fields, so later calls such
 * as showQuickStatus can update what is on screen. The address field is not edited inline: a click
 * hands text entry to the listener, and the callback writes the result back. Browser pairing is
 * delegated to a BrowserPairingPanel that starts hidden.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class RemoteLibraryEditor(
  private val kit: SettingsFormKit,
  private val listener: SettingsView.Listener,
) {

  private val pairing = BrowserPairingPanel(kit)
  private var selectedSource: ServerConfig? = null
  /**
   * Stays false until selectSource is called, so the "Connection settings" button appears only
   * after an explicit call with a non-null source.
   */
  private var hasExplicitSelection = false
  private var remoteExistingID = ""
  private var remoteOriginalAddress = ""
  /**
   * Modes are plain strings. setAuthentication accepts only "none", "basic" and "bearer"; the
   * import mode and provider are compared against literals in updateRemoteModeUI.
   */
  private var remoteImportMode = "keepRemote"
  private var remoteAuthentication = "none"
  private var remoteProvider = "portableLibrary"
  /**
   * These three hold their values across rebuilds of the page, and populate copies them into the
   * new views.
   */
  private var quickAddress = ""
  private var quickStatus = ""
  private var quickBusy = false
  /**
   * View references stay null until assigned. Every use goes through a null-safe call, so updates
   * made before the views exist change only the stored state.
   */
  private var remoteAddressEditor: EditText? = null
  private var remoteUsernameEditor: EditText? = null
  private var remoteSecretEditor: EditText? = null
  private var quickStatusView: TextView? = null
  private var quickAdd: Button? = null
  private var quickCancel: Button? = null
  private var rommPairingButton: Button? = null
  private var authenticationButton: Button? = null
  private var remoteCredentialFields: LinearLayout? = null
  private var importLocallyButton: Button? = null
  private var keepRemoteButton: Button? = null

  fun selectSource(source: ServerConfig?) {
    hasExplicitSelection = true
    selectedSource = source
  }

  fun quickAddress(): String = quickAddress

  /**
   * Stores the values first so a later populate can replay them, then updates whatever views
   * exist. For example, ("Connecting", true) shows the status and the cancel button and disables
   * add; ("", false) hides both and re-enables add.
   */
  fun showQuickStatus(status: String, busy: Boolean) {
    quickStatus = status
    quickBusy = busy
    quickStatusView?.text = status
    quickStatusView?.visibility = if (status.isBlank()) View.GONE else View.VISIBLE
    quickCancel?.visibility = if (busy) View.VISIBLE else View.GONE
    quickAdd?.isEnabled = !busy
  }

  fun populate(page: LinearLayout) {
    page.addView(
      kit.text(kit.t("添加服务器", "Add server"), 24, kit.palette.ink, Typeface.BOLD),
    )
    page.addView(
      kit.text(
        kit.t("填写游戏库网址并添加，客户端会自动识别；需要登录时再补充信息。", "Enter your library address and add it. The client identifies the service and asks for sign-in details only when needed."),
        18,
        kit.palette.muted,
        Typeface.NORMAL,
      ),
    )

    addFieldLabel(page, kit.t("服务器地址", "Server address"))
    val address = editor(kit.t("服务器地址", "Server address"), "https://games.example.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
      .also {
        it.setText(quickAddress)
        it.tag = "settings-remote-address"
        remoteAddressEditor = it
      }
    page.addView(address, fieldParams(kit.dp(58), kit.dp(10)))
    // The click sends the stored quickAddress, not the editor's text. That field changes only
    // through the text-entry callback in editor.
    val add = compactChoice(kit.t("添加服务器", "Add server")) { listener.onQuickAddServer(quickAddress) }.also {
      it.tag = "settings-remote-add"
      quickAdd = it
    }
    page.addView(
      add,
      fieldParams(kit.dp(58), kit.dp(10)),
    )
    val status = kit.text(quickStatus, 17, kit.palette.muted, Typeface.NORMAL).also {
      it.setTextIsSelectable(false)
      it.tag = "settings-remote-status"
      quickStatusView = it
    }
    page.addView(
      status,
      fieldParams(ViewGroup.LayoutParams.WRAP_CONTENT, kit.dp(10)),
    )
    val cancel = compactChoice(kit.t("取消本次操作", "Cancel this attempt"), listener::onQuickAddCancelled).also {
      it.tag = "settings-remote-cancel"
      quickCancel = it
    }
    page.addView(
      cancel,
      fieldParams(kit.dp(52), kit.dp(10)),
    )
    // Replays the stored status once both the status view and the cancel button exist, so a
    // rebuilt page keeps the same busy state.
    showQuickStatus(quickStatus, quickBusy)

    val selected = selectedSource
    if (hasExplicitSelection && selected != null) {
      page.addView(
        compactChoice(kit.t("连接设置：", "Connection settings: ") + selected.name) {
          listener.onServerConnectionRequested(selected)
        },
        fieldParams(kit.dp(60), kit.dp(10)),
      )
    }
    page.addView(
      compactChoice(kit.t("手动设置 / 高级连接", "Manual / advanced connection")) {
        listener.onServerConnectionRequested(null)
      },
      fieldParams(kit.dp(58), kit.dp(10)),
    )
    page.addView(
      compactChoice(kit.t("已添加的服务器", "Saved servers"), listener::onRemoteLibraries),
      fieldParams(kit.dp(58), kit.dp(10)),
    )
    page.addView(
      kit.text(
        kit.t("先同步资料，开始游戏时下载；云存档默认关闭。添加不会上传本机收藏或资料。", "Sync metadata first and download games when opened. Cloud saves default off; adding never uploads local favorites or metadata."),
        17,
        kit.palette.ink,
        Typeface.NORMAL,
      ),
    )
    // Created hidden. The browser-assisted button below reveals it before notifying the listener,
    // and a rebuilt page hides it again.
    val browserPairingPanel = pairing.view().apply { visibility = View.GONE }
    page.addView(
      compactChoice(kit.t("浏览器辅助配置或上传文件", "Browser-assisted configuration or file upload")) {
        browserPairingPanel.visibility = View.VISIBLE
        listener.onBrowserSetupRequested()
      },
      fieldParams(kit.dp(58), kit.dp(8)),
    )
    page.addView(browserPairingPanel, fieldParams(ViewGroup.LayoutParams.WRAP_CONTENT, kit.dp(10)))
  }

  fun setAuthentication(authentication: String) {
    // Any other value is ignored and the previous mode is kept.
    if (authentication != "none" && authentication != "basic" && authentication != "bearer") return
    remoteAuthentication = authentication
    updateRemoteAuthenticationUI()
  }

  fun showBrowserSetup(url: String?, pairingCode: String?) = pairing.show(url, pairingCode)
  fun showBrowserSetupProgress(title: String, detail: String, finished: Boolean) =
    pairing.showProgress(title, detail, finished)
  fun setBrowserSetupStatus(status: String) = pairing.setStatus(status)

  /**
   * Snapshot of the connection form. Editors that were never created give empty strings through
   * orEmpty.
   */
  private fun remoteDraft(): RemoteDraft =
    RemoteDraft(
      remoteExistingID,
      remoteOriginalAddress,
      remoteAddressEditor?.text?.toString().orEmpty(),
      remoteImportMode,
      remoteAuthentication,
      remoteUsernameEditor?.text?.toString().orEmpty(),
      remoteSecretEditor?.text?.toString().orEmpty(),
      remoteProvider,
    )

  private fun updateRemoteModeUI() {
    // The "romm" provider shows the pairing button and changes the wording of both mode buttons.
    // Any other provider gets the default labels.
    rommPairingButton?.visibility = if (remoteProvider == "romm") View.VISIBLE else View.GONE

    importLocallyButton?.text =
      if (remoteProvider == "romm") {
        kit.t("下载后保留本机", "Keep Downloaded Content")
      } else {
        kit.t("导入到本机", "Import Locally")
      }
    keepRemoteButton?.text =
      if (remoteProvider == "romm") {
        kit.t("允许自动清理", "Allow Cache Cleanup")
      } else {
        kit.t("保留在远程", "Keep Remote")
      }

    // Highlights the button that matches remoteImportMode. A mode other than the two literals
    // highlights neither.
    importLocallyButton?.background = kit.actionBackground(remoteImportMode == "importLocally")
    keepRemoteButton?.background = kit.actionBackground(remoteImportMode == "keepRemote")
  }

  private fun updateRemoteAuthenticationUI() {
    // Returns before changing anything if either view is missing. The chosen mode is still stored
    // by setAuthentication.
    val picker = authenticationButton ?: return
    val fields = remoteCredentialFields ?: return
    val label =
      when (remoteAuthentication) {
        "basic" -> kit.t("用户名与密码", "Username & Password")
        "bearer" -> "Bearer Token"
        else -> kit.t("无认证", "None")
      }
    picker.text = "$label  ▾"
    picker.contentDescription = kit.t("认证方式：", "Authentication: ") + label
    // "none" hides the whole credential group; "basic" also shows the username; "bearer" shows
    // only the secret field, with a token hint.
    fields.visibility = if (remoteAuthentication == "none") View.GONE else View.VISIBLE
    remoteUsernameEditor?.visibility = if (remoteAuthentication == "basic") View.VISIBLE else View.GONE
    remoteSecretEditor?.hint =
      if (remoteAuthentication == "bearer") {
        kit.t("访问令牌", "Access token")
      } else {
        kit.t("密码", "Password")
      }
  }

  private fun addFieldLabel(page: LinearLayout, label: String) {
    page.addView(
      kit.text(label, 18, kit.palette.ink, Typeface.BOLD).apply {
        minHeight = kit.dp(32)
      },
      LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT,
      ),
    )
  }

  private fun editor(label: String, hint: String, inputType: Int): EditText =
    EditText(kit.context).apply {
      this.hint = hint
      isSingleLine = true
      textSize = 18f
      setTextColor(kit.palette.ink)
      setHintTextColor(kit.palette.muted)
      this.inputType = inputType
      setPadding(kit.dp(20), 0, kit.dp(20), 0)
      background = kit.actionBackground(false)
      // Swaps the background on each focus change so focus stays visible even though the platform
      // highlight is suppressed.
      setOnFocusChangeListener { view, hasFocus ->
        view.background = kit.actionBackground(hasFocus)
        kit.animateFocus(view, hasFocus)
      }
      // The field is not edited inline; a click asks the listener for text entry instead.
      isCursorVisible = false
      isFocusableInTouchMode = false
      showSoftInputOnFocus = false
      keyListener = null
      movementMethod = null
      setOnClickListener {
        // Only the address field signals editing before the text-entry request.
        if (this === remoteAddressEditor) listener.onRemoteAddressEditing()
        listener.onTextEntryRequested(label, hint, text.toString(), inputType) { value ->
          setText(value)
          if (this === remoteAddressEditor) {
            quickAddress = value
            listener.onRemoteAddressChanged(value)
          }
        }
      }
      kit.suppressPlatformFocusHighlight(this)
    }

  /**
   * The label takes weight 1, so any child added later to the row keeps its own width and the
   * label fills what is left.
   */
  private fun labeledControlRow(label: String): LinearLayout =
    LinearLayout(kit.context).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      addView(
        kit.text(label, 18, kit.palette.ink, Typeface.BOLD),
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f),
      )
    }

  private fun compactChoice(label: String, action: () -> Unit): Button =
    Button(kit.context).apply {
      isAllCaps = false
      text = label
      contentDescription = label
      textSize = 17f
      setTextColor(kit.palette.ink)
      stateListAnimator = null
      setOnClickListener { action() }
      setOnFocusChangeListener { view, hasFocus ->
        if (view !== importLocallyButton && view !== keepRemoteButton) {
          view.background = kit.actionBackground(hasFocus)
        }
        kit.animateFocus(view, hasFocus)
      }
      background = kit.actionBackground(false)
      kit.suppressPlatformFocusHighlight(this)
    }

  private fun addRemoteAction(
    row: LinearLayout,
    label: String,
    action: () -> Unit,
    primary: Boolean,
  ) {
    val button =
      compactChoice(label, action).apply {
        // A primary button replaces the focus listener entirely, so it uses the primary background
        // in both focus states.
        if (primary) {
          setTextColor(kit.palette.surface)
          background = kit.primaryBackground(false)
          setOnFocusChangeListener { view, hasFocus ->
            view.background = kit.primaryBackground(hasFocus)
            kit.animateFocus(view, hasFocus)
          }
        }
      }
    row.addView(
      button,
      LinearLayout.LayoutParams(0, kit.dp(50), 1f).apply {
        setMargins(kit.dp(8), 0, 0, 0)
      },
    )
  }

  /**
   * Full-width layout parameters with a fixed or wrap-content height and only a bottom margin,
   * used for each stacked row on the page.
   */
  private fun fieldParams(height: Int, bottomMargin: Int): LinearLayout.LayoutParams =
    LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      height,
    ).apply {
      setMargins(0, 0, 0, bottomMargin)
    }

}
