/*
 * Drives pause-menu selection from key and motion input and reports every change to a Host. show
 * starts at row 0, directional input wraps the selection through entryCount rows, confirm fires
 * the selected row's action, and Back or L1 hides the menu. The NavigationInputRouter is reset on
 * each show and hide, so held or repeating directions do not carry across.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import android.view.MotionEvent

class GameMenuController(private val host: Host, private var entryCount: Int) {
  private var selection = 0
  private val navigation = NavigationInputRouter()
  private var visible = false

  /**
   * Floored at 1 so the modulo in move never divides by zero.
   */
  fun setEntryCount(count: Int) { entryCount = maxOf(1, count) }
  val isVisible: Boolean get() = visible

  fun show() {
    if (visible) return
    visible = true
    selection = 0
    navigation.reset()
    host.onMenuShown()
  }

  fun resume() {
    visible = false
    navigation.reset()
    host.onMenuHidden(selection)
  }

  fun handleKey(event: KeyEvent): Boolean {
    val keyCode = event.keyCode
    // Directional keys are consumed on both down and up so the router sees releases. The router
    // turns presses into a direction code.
    if (NavigationInputRouter.isDirectionalKey(keyCode)) {
      when (event.action) {
        KeyEvent.ACTION_UP -> navigation.keyUp(keyCode, event.deviceId)
        KeyEvent.ACTION_DOWN -> moveFromDirection(navigation.keyDown(keyCode, event.deviceId, event.repeatCount, event.eventTime))
      }
      return true
    }
    // Non-directional releases and auto-repeats are dropped, and every key is still reported as
    // handled.
    if (event.action != KeyEvent.ACTION_DOWN || event.repeatCount > 0) return true
    if (opensMenu(keyCode)) {
      resume()
    } else if (GamepadMapping.isMenuConfirm(event)) {
      host.onMenuAction(selection)
    }
    return true
  }

  fun handleMotion(event: MotionEvent) {
    moveFromDirection(
      navigation.axes(
        event.deviceId,
        event.getAxisValue(MotionEvent.AXIS_HAT_X),
        event.getAxisValue(MotionEvent.AXIS_HAT_Y),
        event.getAxisValue(MotionEvent.AXIS_X),
        event.getAxisValue(MotionEvent.AXIS_Y),
        event.eventTime,
      ),
    )
  }

  /**
   * Only up and down change the selection; any other code from the router is ignored.
   */
  private fun moveFromDirection(direction: Int) {
    when (direction) {
      KeyEvent.KEYCODE_DPAD_UP -> move(-1)
      KeyEvent.KEYCODE_DPAD_DOWN -> move(1)
    }
  }

  private fun move(delta: Int) {
    // Adding entryCount before the modulo keeps the result non-negative: from row 0 with six rows,
    // (0 - 1 + 6) % 6 = 5.
    selection = (selection + delta + entryCount) % entryCount
    host.onMenuSelection(selection)
  }

  interface Host {
    fun onMenuShown()
    fun onMenuSelection(selection: Int)
    fun onMenuAction(action: Int)
    fun onMenuHidden(selection: Int)
  }

  companion object {
    /** Back and L1 open the pause menu; while it is shown they close it. */
    @JvmStatic
    fun opensMenu(keyCode: Int): Boolean =
      keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_BUTTON_L1
  }
}
