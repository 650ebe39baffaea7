package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Host-independent dialog state shared by every supported Atari screen. Hosts
 * implement [Host]; this class owns focus, navigation and dismissal.
 */
class AtariMenuController(
    private val host: Host,
    private val build: () -> AtariPauseMenu
) {
    private var current: AtariPauseMenu? = null
    private val navigation = NavigationInputRouter()

    /** Whether a menu is currently shown. */
    val isVisible: Boolean get() = current != null

    /** Builds and shows the menu unless one is already visible. */
    fun show() {
        // Repeated calls neither rebuild the menu nor reset focus.
        if (current != null) return
        val menu = build()
        current = menu
        // Clears held directions and repeat timing so input from before the menu cannot move the
        // new selection.
        navigation.reset()
        host.onMenuShown(menu)
    }

    /** Hides the menu and resets navigation state. */
    fun resume() {
        // The host is notified even when no menu was showing.
        current = null
        navigation.reset()
        host.onMenuHidden()
    }

    /** Routes keyboard/remote events while a dialog is visible; returns whether the event was consumed. */
    fun handleKey(event: KeyEvent): Boolean {
        // Returns false while hidden so the game receives the key.
        val menu = current ?: return false
        val key = event.keyCode
        if (NavigationInputRouter.isDirectionalKey(key)) {
            when (event.action) {
                // Key-up releases the per-device repeat tracking and is consumed like key-down.
                KeyEvent.ACTION_UP -> navigation.keyUp(key, event.deviceId)
                KeyEvent.ACTION_DOWN -> move(
                    menu,
                    navigation.keyDown(key, event.deviceId, event.repeatCount, event.eventTime)
                )
            }
            return true
        }
        // Key-up and auto-repeat are swallowed, so a held confirm fires only once. Every key is
        // consumed while the menu is visible.
        if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
        when {
            // Checked before confirm, so a key matching both closes the menu.
            GameMenuController.opensMenu(key) -> resume()
            // The menu stays visible; hiding it is left to the host's action handling.
            GamepadMapping.isMenuConfirm(event) -> host.onMenuAction(menu.selected.action)
        }
        return true
    }

    /** Routes hat and stick motion to menu navigation. */
    fun handleMotion(event: MotionEvent) {
        val menu = current ?: return
        move(
            menu,
            navigation.axes(
                event.deviceId,
                event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y),
                event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y),
                event.eventTime
            )
        )
    }

    /** Moves the selection and notifies the host when it changed. */
    private fun move(menu: AtariPauseMenu, direction: Int) {
        // A zero direction means no step. The host repaints only when the selection actually
        // moved.
        if (direction != 0 && menu.move(direction)) host.onMenuSelection(menu)
    }

    interface Host {
        /** Called after the menu has been built and shown. */
        fun onMenuShown(menu: AtariPauseMenu)

        /** Called after the menu has been hidden. */
        fun onMenuHidden()

        /** Repaints after focus movement. */
        fun onMenuSelection(menu: AtariPauseMenu)

        /** Executes the selected menu action. */
        fun onMenuAction(action: AtariMenuAction)
    }
}
