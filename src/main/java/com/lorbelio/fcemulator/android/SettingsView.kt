/*
 * Builds a settings screen with two parts: a navigation list of section buttons plus a
 * back-to-library button, and a content frame that shows one section page at a time. Choosing a
 * section rebuilds its page from scratch. rebuildSection swaps in a fresh scroll view, populate
 * fills it, and chainRows wires D-pad focus between the rows and back to the selected navigation
 * button. arrange moves the same navigation buttons between a horizontal row for portrait and a
 * sidebar column for landscape, then rewires their focus ids. While it does this, the rearranging
 * flag keeps focus changes from switching sections. User actions go to the Listener, and the
 * remote-library state methods are handed to RemoteLibraryEditor.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.util.Locale

/**
 * A null initialSection opens the REMOTE section. All user-visible effects beyond layout and focus
 * are reported through listener rather than performed here.
 */
class SettingsView(context: Context, private val listener: Listener, initialSection: Section?) : LinearLayout(context) {
    /**
     * The declaration order sets both the navigation order and the indices into sectionButtons,
     * because each button sits at its Section's ordinal. Each entry carries both label languages,
     * and t picks one.
     */
    enum class Section(val chinese: String, val english: String) { REMOTE("远端资料库", "Remote Library"), STORAGE("存储与缓存", "Storage & Cache"), INTERFACE("显示与语言", "Display & Language"), CONTROLS("操作说明", "Controls"), PRIVACY("隐私政策", "Privacy Policy"); }
    interface Listener {
        fun onClose(); fun onLanguage(); fun onThemeSelected(index: Int); fun onClearImportedROMs(); fun onClearRemoteCache(); fun onClearAllGames(); fun onSaveConflictPreference(); fun onClearRemoteLibraries()
        fun onQuickAddServer(address: String); fun onQuickAddCancelled(); fun onServerConnectionRequested(source: ServerConfig?)
        fun onAddRemoteLibrary(draft: RemoteDraft); fun onAuthenticationRequested(currentAuthentication: String); fun onBrowserSetupDismissed(); fun onBrowserSetupRequested(); fun onPairRomm(draft: RemoteDraft)
        fun onRemoteAddressChanged(address: String); fun onRemoteAddressEditing(); fun onRemoteLibraries(); fun onTestRemoteLibrary(draft: RemoteDraft)
        fun onTextEntryRequested(title: String, hint: String, value: String, inputType: Int, handler: TextEntryHandler)
    }
    /**
     * Declared as a fun interface so callers of onTextEntryRequested can pass a lambda.
     */
    fun interface TextEntryHandler { fun onEntered(value: String) }

    /**
     * The palette is read once at construction, and every background, text colour and kit helper
     * built here uses that instance.
     */
    val palette = AppAppearance.theme(context); private val kit = SettingsFormKit(context, palette)
    /**
     * portraitArrangement starts as null, so the first arrange call never takes the early return.
     * rearranging is true from the start of a rearrangement until the next global layout finishes,
     * and during that time section buttons don't select on focus.
     */
    private val navigation = LinearLayout(context); private val content = FrameLayout(context); private val sectionButtons = arrayOfNulls<Button>(Section.values().size); private var portraitArrangement: Boolean? = null; private var rearranging = false; private var selected = initialSection ?: Section.REMOTE
    private val remoteEditor = RemoteLibraryEditor(kit, listener)
    /**
     * navEntries holds the section buttons in Section order, then the back button last. arrange
     * reparents these same instances instead of creating new ones.
     */
    private val navColumn = LinearLayout(context); private val navRow = LinearLayout(context); private val navScroll = HorizontalScrollView(context); private val navSpacer = View(context); private val navEntries = ArrayList<Button>()

    init {
        gravity = Gravity.FILL; setBackgroundColor(palette.canvas); isFocusable = false; contentDescription = t("设置", "Settings")
        navigation.orientation = LinearLayout.VERTICAL; addView(navigation)
        navigation.addView(text(t("设置", "Settings"), 38, palette.ink, Typeface.BOLD).apply { setPadding(dp(18), 0, 0, dp(28)) }, LinearLayout.LayoutParams(-1, -2))
        navColumn.orientation = LinearLayout.VERTICAL; navigation.addView(navColumn, LinearLayout.LayoutParams(-1, 0, 1f))
        navRow.orientation = LinearLayout.HORIZONTAL; navScroll.isHorizontalScrollBarEnabled = false; navScroll.isFocusable = false; navScroll.addView(navRow, LinearLayout.LayoutParams(-2, -2)); navigation.addView(navScroll, LinearLayout.LayoutParams(-1, -2))
        // Generated ids are needed because arrange and the row links in rebuildSection refer to
        // buttons through nextFocus*Id.
        Section.values().forEachIndexed { index, section -> val button = navigationButton(section).apply { id = View.generateViewId() }; sectionButtons[index] = button; navEntries.add(button) }
        // This listener replaces the one navigationButton(null) installed. The back button's
        // background still follows focus but is never drawn as active.
        val back = navigationButton(null).apply { text = t("返回游戏库", "Back to Library"); contentDescription = t("返回游戏库", "Back to Library"); setOnClickListener { listener.onClose() }; onFocusChangeListener = View.OnFocusChangeListener { view, focused -> view.background = navBackground(false, focused) }; id = View.generateViewId() }
        navEntries.add(back)
        content.background = GradientDrawable().apply { setColor(palette.surface); cornerRadius = dp(24).toFloat(); setStroke(dp(1), palette.stroke) }
        addView(content)
        // The first arrangement is guessed from the configuration. onSizeChanged corrects it once
        // real dimensions are known.
        val portrait = resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // The content frame is empty here, so showSection always goes through rebuildSection on
        // this first call.
        arrange(portrait); showSection(selected)
    }

    /**
     * Zero sizes are ignored. Height greater than width counts as portrait, so a square view gets
     * the landscape sidebar. post moves the rearrangement out of the current layout pass.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) { super.onSizeChanged(w, h, oldw, oldh); if (w > 0 && h > 0) post { arrange(h > w) } }

    // Portrait puts the navigation in a scrolling row above the content; landscape uses a sidebar column.
    private fun arrange(portrait: Boolean) {
        // If the arrangement is unchanged, nothing happens, so repeated size changes in one
        // orientation don't rebuild the page or move focus.
        if (portraitArrangement == portrait) return
        portraitArrangement = portrait
        // The focused entry is captured before the buttons are detached, because removing them
        // from their parents clears focus.
        val focusedTarget: View? = navEntries.lastOrNull { it.hasFocus() }
        rearranging = true
        orientation = if (portrait) VERTICAL else HORIZONTAL
        val pagePadding = dp(if (portrait) 36 else 72)
        setPadding(pagePadding, dp(if (portrait) 32 else 54), pagePadding, dp(if (portrait) 32 else 54))
        navigation.setPadding(0, 0, if (portrait) 0 else dp(38), if (portrait) dp(20) else 0)
        navColumn.visibility = if (portrait) View.GONE else View.VISIBLE
        navScroll.visibility = if (portrait) View.VISIBLE else View.GONE
        // Both containers are emptied, and the spacer is detached from whichever one held it,
        // because a view with a parent cannot be added to another.
        navColumn.removeAllViews(); navRow.removeAllViews()
        (navSpacer.parent as? ViewGroup)?.removeView(navSpacer)
        // In landscape, a weight-1 spacer goes in just before the last entry, the back button,
        // pushing it to the bottom of the column. In portrait, the buttons sit centred in the
        // scrolling row with 12dp gaps.
        navEntries.forEachIndexed { index, button ->
            val last = index == navEntries.lastIndex
            if (portrait) { button.gravity = Gravity.CENTER; navRow.addView(button, LinearLayout.LayoutParams(-2, dp(68)).apply { rightMargin = if (last) 0 else dp(12) }) }
            else { button.gravity = Gravity.CENTER_VERTICAL or Gravity.START; if (last) navColumn.addView(navSpacer, LinearLayout.LayoutParams(1, 0, 1f)); navColumn.addView(button, LinearLayout.LayoutParams(-1, dp(68))) }
        }
        // getOrElse falls back to the button itself at either end, so edges point focus at
        // themselves. In portrait, index 0 gets left = its own id, and up stays on each button
        // while down is left to the default search into the content. In landscape, up and down
        // walk the list, left stays, and right uses the default search.
        navEntries.forEachIndexed { index, button ->
            val left = navEntries.getOrElse(index - 1) { button }.id; val right = navEntries.getOrElse(index + 1) { button }.id
            button.nextFocusUpId = if (portrait) button.id else left; button.nextFocusDownId = if (portrait) View.NO_ID else right
            button.nextFocusLeftId = if (portrait) left else button.id; button.nextFocusRightId = if (portrait) right else View.NO_ID
        }
        // These are this view's LinearLayout params. Landscape gives navigation a fixed 370dp by
        // full height, and portrait gives it full width by wrapped height.
        navigation.layoutParams = LayoutParams(if (portrait) -1 else dp(370), if (portrait) -2 else -1)
        // The content takes all remaining space along whichever axis the outer layout now runs.
        content.layoutParams = if (portrait) LayoutParams(-1, 0, 1f) else LayoutParams(0, -1, 1f)
        // This runs only when a page already exists. During init the frame is still empty, and the
        // constructor builds the first page right after.
        if (content.childCount > 0) rebuildSection(selected)
        // If no navigation entry had focus, focus goes to the selected section's button.
        val fallback = focusedTarget ?: sectionButtons[selected.ordinal]
        // Restore focus once the new arrangement has been laid out.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener { override fun onGlobalLayout() { viewTreeObserver.removeOnGlobalLayoutListener(this); fallback?.requestFocus(); rearranging = false } })
        requestLayout()
    }

    fun selectedSection(): Section = selected
    fun requestInitialFocus() { sectionButtons[selected.ordinal]?.requestFocus() }
    /**
     * Rebuilds the current page, which rereads every value populate shows, such as storage sizes
     * and the selected theme.
     */
    fun refresh() { rebuildSection(selected) }
    fun setRemoteAuthentication(authentication: String) = remoteEditor.setAuthentication(authentication)
    fun remoteAddress(): String = remoteEditor.quickAddress()
    fun showQuickConnectionStatus(status: String, busy: Boolean) = remoteEditor.showQuickStatus(status, busy)
    /**
     * This only forwards to the listener and does not change any view here.
     */
    fun editRemoteSource(source: ServerConfig?) = listener.onServerConnectionRequested(source)
    fun showBrowserSetup(url: String?, pairingCode: String?) = remoteEditor.showBrowserSetup(url, pairingCode)
    fun showBrowserSetupProgress(title: String, detail: String, finished: Boolean) = remoteEditor.showBrowserSetupProgress(title, detail, finished)
    fun setBrowserSetupStatus(status: String) = remoteEditor.setBrowserSetupStatus(status)

    /**
     * A null section builds the back button. Section buttons select their section both on click
     * and on focus.
     */
    private fun navigationButton(section: Section?) = Button(context).apply {
        isAllCaps = false; gravity = Gravity.CENTER_VERTICAL or Gravity.START; setPadding(dp(22), 0, dp(18), 0); textSize = 20f; setTextColor(palette.ink); typeface = AppFont.of(500)
        stateListAnimator = null; isFocusable = true
        suppressPlatformFocusHighlight(this)
        background = navBackground(false, false)
        // Focus selects the section unless a rearrangement is running. The background is set after
        // showSection, so it reflects the updated selected value.
        if (section != null) { text = t(section.chinese, section.english); contentDescription = text; setOnClickListener { showSection(section) }; onFocusChangeListener = OnFocusChangeListener { view, focused -> if (focused && !rearranging) showSection(section); view.background = navBackground(section == selected, focused); animateFocus(view, focused) } }
        else onFocusChangeListener = OnFocusChangeListener { view, focused -> view.background = navBackground(false, focused); animateFocus(view, focused) }
    }
    /**
     * Reselecting the current section with a page already shown only refreshes the button
     * backgrounds, so the page's scroll position and entry animation are kept. Anything else
     * rebuilds.
     */
    private fun showSection(section: Section) { if (section == selected && content.childCount > 0) { sectionButtons.forEachIndexed { index, button -> button?.let { it.background = navBackground(index == selected.ordinal, it.hasFocus()) } }; return }; rebuildSection(section) }
    private fun rebuildSection(section: Section) {
        // selected is updated before populate runs, because addAction and linkToSidebar read
        // selected.ordinal to point each row's left focus at this section's button.
        selected = section; sectionButtons.forEachIndexed { index, button -> button?.let { it.background = navBackground(index == selected.ordinal, it.hasFocus()) } }; content.removeAllViews()
        // Inside the ScrollView the page is full width with wrapped height. isFillViewport
        // stretches short pages to the viewport.
        val viewport = ScrollView(context).apply { isFillViewport = true; clipChildren = false }; val page = basePage(section); viewport.addView(page, FrameLayout.LayoutParams(-1, -2)); content.addView(viewport, FrameLayout.LayoutParams(-1, -1))
        // Each rebuild fades the page in from 12dp below over 190ms.
        viewport.alpha = 0f; viewport.translationY = dp(12).toFloat(); viewport.animate().alpha(1f).translationY(0f).setDuration(190).setInterpolator(DecelerateInterpolator(1.8f)).start()
        populate(page, section)
        // Pages without focusable rows make the scroll view itself focusable so it can be scrolled.
        if (chainRows(page) == 0) { viewport.isFocusable = true; viewport.id = View.generateViewId(); viewport.nextFocusUpId = viewport.id; viewport.nextFocusDownId = viewport.id; markRowStart(viewport); suppressPlatformFocusHighlight(viewport); viewport.contentDescription = t("上下键滚动，左键返回", "Up and down to scroll, left to go back") }
    }
    /**
     * REMOTE uses tighter vertical padding (24dp against 46dp) and a smaller gap under the detail
     * text, with its own title instead of the section label.
     */
    private fun basePage(section: Section) = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false; val verticalPadding = dp(if (section == Section.REMOTE) 24 else 46); setPadding(dp(52), verticalPadding, dp(52), verticalPadding)
        addView(text(if (section == Section.REMOTE) t("NAS / 远程资料库", "NAS / Remote Library") else t(section.chinese, section.english), 32, palette.ink, Typeface.BOLD), LinearLayout.LayoutParams(-1, -2))
        addView(text(sectionDetail(section), 17, palette.muted, Typeface.NORMAL).apply { setPadding(0, dp(8), 0, dp(if (section == Section.REMOTE) 14 else 28)) }, LinearLayout.LayoutParams(-1, -2))
    }
    private fun populate(page: LinearLayout, section: Section) {
        when (section) {
            // The remote page's rows come entirely from RemoteLibraryEditor, which reports actions
            // straight to the same listener.
            Section.REMOTE -> remoteEditor.populate(page)
            Section.STORAGE -> {
                // Counts and sizes are read from AppMaintenance when the page is built. They
                // change on screen only after the page is rebuilt, for example through refresh.
                addInfo(page, t("本地导入 ROM", "Locally Imported ROMs"), t("已完整导入到此 Android TV；清理缓存不会移除这些游戏。", "Fully imported to this Android TV; clearing cache does not remove these games.") + "\n" + AppMaintenance.importedROMCount(context) + t(" 个 · ", " · ") + formatBytes(AppMaintenance.importedROMBytes(context)))
                addAction(page, t("清理本地导入 ROM", "Clear Imported ROMs"), t("只移除本机 ROM；从远程资料库导入的游戏记录会保留。", "Remove only on-device ROMs; game records imported from remote libraries are kept.")) { listener.onClearImportedROMs() }
                addInfo(page, t("远程 ROM 缓存", "Remote ROM Cache"), t("仅统计可从 NAS 重新下载的按需文件；系统需要空间时可以清理。", "Only on-demand files that can be downloaded again from the NAS are counted.") + "\n" + formatBytes(AppMaintenance.remoteCacheBytes(context)) + t(" 已使用", " used"))
                addAction(page, t("清理可重新下载的 ROM", "Clear Re-downloadable ROMs"), t("不会删除资料库来源、设置或游戏存档。", "Does not delete library sources, settings, or game saves.")) { listener.onClearRemoteCache() }
                // The title includes the current preference label, so it is read again on every
                // rebuild.
                addAction(page, t("存档冲突时", "When two devices disagree") + "：" + SaveConflictPreference.label(context, SaveConflictPreference.current(context)), t("同一个游戏在本机和另一台设备都存过档时，以哪一份为准。第一次冲突会询问并记住答案。", "Which save wins when the same game was saved here and on another device. The first conflict asks and remembers the answer.")) { listener.onSaveConflictPreference() }
                addAction(page, t("清空服务器列表", "Empty the Server List"), t("移除全部资料库服务器和来自服务器的游戏；本机导入的游戏与 BIOS 保留。", "Removes every library server and its games. What you imported here, and the BIOS, stay.")) { listener.onClearRemoteLibraries() }
                addAction(page, t("清理全部游戏", "Clear All Game Data"), t("删除用户游戏、ROM、封面、存档与资料库来源，并恢复内置测试游戏。", "Delete user games, ROMs, artwork, saves, and library sources, then restore built-in test games.")) { listener.onClearAllGames() }
            }
            Section.INTERFACE -> {
                addInfo(page, t("界面配色", "Appearance"), t("配色会立即应用到游戏库和设置。", "The selected palette is applied immediately to the library and Settings."))
                // One action per theme index. Only the index matching AppAppearance.themeIndex is
                // described as the current palette.
                AppAppearance.THEME_IDS.indices.forEach { index -> addAction(page, themeLabel(index), if (index == AppAppearance.themeIndex(context)) t("当前配色", "Selected") else t("选择此配色", "Choose this palette")) { listener.onThemeSelected(index) } }
                addAction(page, t("界面语言", "Interface Language"), languageDescription()) { listener.onLanguage() }
            }
            Section.CONTROLS -> {
                addInfo(page, t("浏览资料库", "Browse the Library"), t("方向键移动焦点；确认键打开游戏，长按确认键打开游戏选项；返回键回到上一级。", "Use directions to move focus; Confirm opens a game, holding Confirm opens Game Options, and Back returns."))
                addInfo(page, t("NES 按键", "NES Buttons"), t("下方或左侧按键 = A；右侧或上方按键 = B。", "South or West button = A; East or North button = B."))
                addInfo(page, t("街机按键", "Arcade Buttons"), t("下、右、左、上四个按键依次为按键 1、2、3、4。", "South, East, West, and North are Buttons 1, 2, 3, and 4."))
                addInfo(page, t("Super NES 肩键", "Super NES Shoulder Buttons"), t("L2 为 SNES L，R2 为 SNES R；顶层左肩 L 打开存档菜单，右肩 R 为 START。", "L2 is SNES L and R2 is SNES R; top L opens the save menu and top R is START."))
                addInfo(page, t("开始与投币", "Start & Coin"), t("右肩 R / + = START；在非 SNES 主机中 R2 也是 START；- = SELECT / 投币。", "Right shoulder R / + = START; R2 is also START outside SNES; - = SELECT / Coin."))
                addInfo(page, t("退出与存档菜单", "Exit & Save Menu"), t("左肩 L / 返回键打开菜单；在非 SNES 主机中 L2 也可打开。", "Left shoulder L / Back opens the menu; L2 also opens it outside SNES."))
                addInfo(page, t("编辑游戏资料", "Edit Game Details"), t("在游戏卡片的长按菜单中打开“游戏详情”，可编辑名称、中文名称、说明、主机与分类。", "Open Game Details from a game card's hold menu to edit its title, description, system, and category."))
            }
            Section.PRIVACY -> {
                addInfo(page, t("不收集个人数据", "No Personal Data Collection"), t("应用不包含广告、跟踪或分析服务。", "The app contains no ads, tracking, or analytics."))
                addInfo(page, t("资料库与网络", "Libraries & Network"), t("只连接你主动配置的 HTTP(S) 或 SMB 资料库。", "Only HTTP(S) or SMB libraries you configure are contacted."))
                addInfo(page, t("凭据与本机数据", "Credentials & On-device Data"), t("密码和令牌会被安全加密；设置、游戏进度及缓存保存在应用私有空间。", "Passwords and tokens are securely encrypted; settings, progress, and cache stay in private app storage."))
                addInfo(page, t("存档同步", "Save Synchronization"), t("NES/FDS 存档仅保存在本机；街机与 Neo Geo 存档只会与用户配置的 HTTP(S) 资料库同步，SMB 不会上传存档。", "NES/FDS saves stay on this device. Arcade and Neo Geo saves sync only with HTTP(S) libraries you configure; SMB never uploads saves."))
                addInfo(page, t("删除数据", "Delete Your Data"), t("在“存储与缓存”清理全部游戏，或卸载应用，即可删除本机数据。", "Use Clear All Game Data under Storage & Cache, or uninstall the app, to delete on-device data."))
                addInfo(page, t("隐私政策", "Privacy Policy"), t("生效日期：2026 年 8 月 29 日", "Effective: August 29, 2026") + " · https://app.example/emulator/privacy.html")
            }
        }
    }
    // Links the first focusable view of each row vertically and returns the number of rows.
    private fun chainRows(page: LinearLayout): Int { val rows = ArrayList<View>(); for (i in 0 until page.childCount) firstFocusable(page.getChildAt(i))?.let(rows::add); rows.forEachIndexed { index, view -> markRowStart(view); view.nextFocusDownId = rows.getOrNull(index + 1)?.id ?: view.id; view.nextFocusUpId = rows.getOrNull(index - 1)?.id ?: view.id }; return rows.size }
    /**
     * Depth-first search for the first visible focusable view that is not a ViewGroup. Focusable
     * groups are searched into, not returned. A missing id is generated so the view can be named
     * in nextFocus links.
     */
    private fun firstFocusable(view: View): View? { if (view.visibility != View.VISIBLE) return null; if (view.isFocusable && view !is ViewGroup) { if (view.id == View.NO_ID) view.id = View.generateViewId(); return view }; if (view is ViewGroup) for (i in 0 until view.childCount) { firstFocusable(view.getChildAt(i))?.let { return it } }; return null }
    /**
     * Pressing left from a row goes to the currently selected section's button. If that slot is
     * null, the view is left unchanged.
     */
    private fun linkToSidebar(view: View) { sectionButtons[selected.ordinal]?.let { view.nextFocusLeftId = it.id } }
    private fun markRowStart(view: View) = linkToSidebar(view)
    /**
     * Title and body share one text block. The content description joins them with a period so
     * they are spoken as two sentences.
     */
    private fun addInfo(page: LinearLayout, title: String, body: String) = page.addView(text("$title\n$body", 17, palette.ink, Typeface.NORMAL).apply { setLineSpacing(0f, 1.15f); contentDescription = "$title. $body"; setPadding(dp(24), dp(14), dp(24), dp(14)); background = GradientDrawable().apply { setColor(palette.canvasLight); cornerRadius = dp(12).toFloat(); setStroke(dp(1), palette.stroke) } }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(10)) })
    /**
     * The spoken description is only the title. Left focus targets the selected section button as
     * it was when this row was built, and chainRows sets the same link again.
     */
    private fun addAction(page: LinearLayout, title: String, body: String, action: () -> Unit) = page.addView(Button(context).apply { isAllCaps = false; gravity = Gravity.CENTER_VERTICAL or Gravity.START; setPadding(dp(24), dp(10), dp(24), dp(10)); text = "$title\n$body"; contentDescription = title; textSize = 18f; setTextColor(palette.ink); stateListAnimator = null; background = actionBackground(false); suppressPlatformFocusHighlight(this); nextFocusLeftId = sectionButtons[selected.ordinal]?.id ?: View.NO_ID; setOnClickListener { action() }; onFocusChangeListener = OnFocusChangeListener { view, focused -> view.background = actionBackground(focused); animateFocus(view, focused) }; minimumHeight = dp(88) }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, 0, 0, dp(14)) })
    private fun text(value: String, size: Int, color: Int, style: Int) = kit.text(value, size, color, style); private fun navBackground(active: Boolean, focused: Boolean) = kit.navBackground(active, focused); private fun animateFocus(view: View, focused: Boolean) = kit.animateFocus(view, focused); private fun suppressPlatformFocusHighlight(view: View) = kit.suppressPlatformFocusHighlight(view); private fun actionBackground(focused: Boolean) = kit.actionBackground(focused)
    private fun sectionDetail(section: Section) = when (section) { Section.REMOTE -> t("连接 HTTP(S) 或 SMB 资料库，游戏可导入本机或按需下载。", "Connect an HTTP(S) or SMB library. Games can be imported or downloaded on demand."); Section.STORAGE -> t("查看空间占用并管理可重建缓存。", "Review storage use and manage rebuildable cache."); Section.INTERFACE -> t("选择游戏库的主题与界面语言。", "Choose the library theme and interface language."); Section.CONTROLS -> t("查看手柄、遥控器与键盘的按键操作。", "View gamepad, remote, and keyboard controls."); Section.PRIVACY -> t("了解本机数据、凭据与网络连接方式。", "Learn how local data, credentials, and network connections are handled.") }
    private fun languageDescription() = AppLanguage.description(context)
    /**
     * Labels come from two parallel four-entry arrays indexed by theme position.
     */
    private fun themeLabel(index: Int) = t(arrayOf("浅色", "黑色", "粉色", "雾蓝")[index], arrayOf("Mineral", "Graphite", "Blush", "Mist Blue")[index])
    /**
     * The choice between the two strings, and any use of values, is left to the kit.
     */
    private fun t(chinese: String, english: String, vararg values: Any?) = kit.t(chinese, english, *values)
    private fun dp(value: Int) = kit.dp(value)

    companion object {
        // Uses binary units with 1024 steps. For example, 1536 bytes gives "1.5 KiB", and
        // 5368709120 gives "5.00 GiB". Locale.ROOT keeps the decimal point a dot whatever the
        // device language.
        private fun formatBytes(bytes: Long): String = when { bytes < 1024 -> "$bytes B"; bytes < 1048576 -> String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0); bytes < 1073741824 -> String.format(Locale.ROOT, "%.1f MiB", bytes / 1048576.0); else -> String.format(Locale.ROOT, "%.2f GiB", bytes / 1073741824.0) }
    }
}
