/*
 * Translates Android key events and analog stick values into the button bitmasks that each
 * emulated system expects. Most per-system mappers check a few shoulder and trigger codes first,
 * then keyboard letter keys when the source has the keyboard bits. They then fall back to
 * mapGameplayAction, which reduces a key code to one ACTION_* bit, and convert that bit into the
 * system's own mask. The Mega Drive and Sega 8-bit mappers read key codes directly and never use
 * the action layer. No state is kept between calls; the only outside lookup is
 * InputDevice.getDevice in labelsNintendo(KeyEvent).
 */
package com.lorbelio.fcemulator.android

import android.view.InputDevice
import android.view.KeyEvent
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shared controller helpers for the Android input paths.
 *
 * The ACTION_* bitmasks below are system-independent gameplay actions.
 * [mapGameplayAction] converts raw key codes into those actions; the per-system mappers convert
 * key codes or actions into the button bitmasks of each emulated system.
 */
object GamepadMapping {
  /**
   * Compared against InputDevice.vendorId in labelsNintendo(vendorId) to choose the swapped
   * face-button layout.
   */
  const val VENDOR_NINTENDO = 0x057e
  const val VENDOR_8BITDO = 0x2dc8

  /**
   * Each action is a single bit, and mapGameplayAction returns exactly one of them or 0, so the
   * per-system `when` blocks match single values only.
   */
  const val ACTION_UP = 1
  const val ACTION_DOWN = 1 shl 1
  const val ACTION_LEFT = 1 shl 2
  const val ACTION_RIGHT = 1 shl 3
  const val ACTION_BUTTON_1 = 1 shl 4
  const val ACTION_BUTTON_2 = 1 shl 5
  const val ACTION_BUTTON_3 = 1 shl 6
  const val ACTION_BUTTON_4 = 1 shl 7
  const val ACTION_START = 1 shl 8
  const val ACTION_SELECT = 1 shl 9
  const val ACTION_SHOULDER_LEFT = 1 shl 10
  const val ACTION_SHOULDER_RIGHT = 1 shl 11
  const val ACTION_TRIGGER_LEFT = 1 shl 12
  const val ACTION_TRIGGER_RIGHT = 1 shl 13

  /**
   * A source that carries the full gamepad bits or the full joystick bits counts as a controller.
   */
  @JvmStatic
  fun isGameControllerSource(source: Int): Boolean =
      isGamepadSource(source) || isJoystickSource(source)

  /**
   * KEYCODE_BUTTON_A is matched by raw code here, so Nintendo-label devices get no A/B swap.
   */
  @JvmStatic
  fun isConfirm(event: KeyEvent): Boolean =
      when (event.keyCode) {
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_BUTTON_A -> true
        else -> false
      }

  /**
   * Both left shoulder buttons cancel, as well as BUTTON_B.
   */
  @JvmStatic
  fun isCancel(event: KeyEvent): Boolean =
      when (event.keyCode) {
        KeyEvent.KEYCODE_BACK,
        KeyEvent.KEYCODE_BUTTON_L1,
        KeyEvent.KEYCODE_BUTTON_L2,
        KeyEvent.KEYCODE_BUTTON_B -> true
        else -> false
      }

  /**
   * The event overload resolves the label style from the device, while the keyCode/source overload
   * below always assumes standard labels.
   */
  @JvmStatic fun mapGameplayAction(event: KeyEvent): Int = mapGameplayAction(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic fun mapGameplayAction(keyCode: Int, source: Int): Int = mapGameplayAction(keyCode, source, false)
  /**
   * A null event, or a device id that getDevice cannot resolve, gives false, so the standard
   * layout is the default.
   */
  @JvmStatic fun labelsNintendo(event: KeyEvent?): Boolean {
    val device = event?.let { InputDevice.getDevice(it.deviceId) }
    return device != null && labelsNintendo(device.vendorId)
  }

  @JvmStatic
  fun mapGameplayAction(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // The keyboard table wins over the general one. Keyboard Enter gives ACTION_START, but Enter
    // from a source without the keyboard bits gives ACTION_BUTTON_1 below.
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_SPACE -> return ACTION_SELECT
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> return ACTION_START
        KeyEvent.KEYCODE_MINUS -> return ACTION_BUTTON_1
        KeyEvent.KEYCODE_EQUALS -> return ACTION_BUTTON_2
      }
    }
    // DPAD_CENTER acts like the first face button, and MENU acts like START. Codes not listed here
    // go to faceButtonAction, and anything unmatched there gives 0.
    return when (keyCode) {
      KeyEvent.KEYCODE_DPAD_UP -> ACTION_UP
      KeyEvent.KEYCODE_DPAD_DOWN -> ACTION_DOWN
      KeyEvent.KEYCODE_DPAD_LEFT -> ACTION_LEFT
      KeyEvent.KEYCODE_DPAD_RIGHT -> ACTION_RIGHT
      KeyEvent.KEYCODE_BUTTON_SELECT -> ACTION_SELECT
      KeyEvent.KEYCODE_BUTTON_L1 -> ACTION_SHOULDER_LEFT
      KeyEvent.KEYCODE_BUTTON_R1 -> ACTION_SHOULDER_RIGHT
      KeyEvent.KEYCODE_BUTTON_L2 -> ACTION_TRIGGER_LEFT
      KeyEvent.KEYCODE_BUTTON_R2 -> ACTION_TRIGGER_RIGHT
      KeyEvent.KEYCODE_ENTER,
      KeyEvent.KEYCODE_NUMPAD_ENTER,
      KeyEvent.KEYCODE_DPAD_CENTER -> ACTION_BUTTON_1
      KeyEvent.KEYCODE_MENU,
      KeyEvent.KEYCODE_BUTTON_START -> ACTION_START
      else -> faceButtonAction(keyCode, nintendoLabels)
    }
  }

  @JvmStatic fun faceButtonAction(keyCode: Int): Int = faceButtonAction(keyCode, false)

  @JvmStatic
  fun faceButtonAction(keyCode: Int, nintendoLabels: Boolean): Int {
    // Nintendo labels exchange A with B and X with Y. For example, KEYCODE_BUTTON_A gives
    // ACTION_BUTTON_2 here but ACTION_BUTTON_1 on a standard device.
    return if (nintendoLabels) {
      when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_A -> ACTION_BUTTON_2
        KeyEvent.KEYCODE_BUTTON_B -> ACTION_BUTTON_1
        KeyEvent.KEYCODE_BUTTON_X -> ACTION_BUTTON_4
        KeyEvent.KEYCODE_BUTTON_Y -> ACTION_BUTTON_3
        else -> 0
      }
    } else {
      when (keyCode) {
        KeyEvent.KEYCODE_BUTTON_A -> ACTION_BUTTON_1
        KeyEvent.KEYCODE_BUTTON_B -> ACTION_BUTTON_2
        KeyEvent.KEYCODE_BUTTON_X -> ACTION_BUTTON_3
        KeyEvent.KEYCODE_BUTTON_Y -> ACTION_BUTTON_4
        else -> 0
      }
    }
  }

  /**
   * All bits of the SOURCE_ constant must be present, not just any overlap. SOURCE_GAMEPAD and
   * SOURCE_KEYBOARD share the button class bit, so a plain nonzero test would match both.
   */
  @JvmStatic
  fun isGamepadSource(source: Int): Boolean =
      (source and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD

  @JvmStatic
  fun isJoystickSource(source: Int): Boolean =
      (source and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK

  @JvmStatic
  fun isKeyboardSource(source: Int): Boolean =
      (source and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD

  /** True for vendors whose controllers carry Nintendo-style face-button labels (A/B and X/Y swapped). */
  @JvmStatic
  fun labelsNintendo(vendorId: Int): Boolean =
      vendorId == VENDOR_NINTENDO || vendorId == VENDOR_8BITDO

  /**
   * Each axis uses a threshold of 30 in either direction, with positive Y treated as up. The bits
   * match the d-pad bits in mapN64Button, and diagonals combine: (40, -35) gives 256 or 1024 =
   * 1280.
   */
  @JvmStatic
  fun n64StickAsDpad(stickX: Int, stickY: Int): Int {
    var mask = 0
    if (stickY >= 30) mask = mask or 2048
    if (stickY <= -30) mask = mask or 1024
    if (stickX <= -30) mask = mask or 512
    if (stickX >= 30) mask = mask or 256
    return mask
  }

  /**
   * Right shoulder doubles as Start (8). Buttons 3 and 4 give 0 here and are handled only by the
   * turbo mapping.
   */
  @JvmStatic fun mapNesButton(event: KeyEvent): Int = nesButtonForAction(mapGameplayAction(event))

  @JvmStatic fun nesButtonForAction(action: Int): Int = when (action) {
    ACTION_UP -> 16
    ACTION_DOWN -> 32
    ACTION_LEFT -> 64
    ACTION_RIGHT -> 128
    ACTION_BUTTON_1 -> 1
    ACTION_BUTTON_2 -> 2
    ACTION_START, ACTION_SHOULDER_RIGHT -> 8
    ACTION_SELECT -> 4
    else -> 0
  }

  @JvmStatic fun mapNesTurboButton(event: KeyEvent): Int = nesTurboButtonForAction(mapGameplayAction(event))

  /**
   * These are the same values as the normal first and second buttons, but they are returned
   * separately. No action yields nonzero from both this function and nesButtonForAction.
   */
  @JvmStatic fun nesTurboButtonForAction(action: Int): Int = when (action) {
    ACTION_BUTTON_3 -> 1
    ACTION_BUTTON_4 -> 2
    else -> 0
  }

  @JvmStatic fun mapArcadeButton(event: KeyEvent): Int = arcadeButtonForAction(mapGameplayAction(event))

  /**
   * Only the triggers map here; left shoulder gives 0, and right shoulder shares Start's 1024.
   */
  @JvmStatic fun arcadeButtonForAction(action: Int): Int = when (action) {
    ACTION_UP -> 8
    ACTION_DOWN -> 4
    ACTION_LEFT -> 2
    ACTION_RIGHT -> 1
    ACTION_BUTTON_1 -> 16
    ACTION_BUTTON_2 -> 32
    ACTION_BUTTON_3 -> 64
    ACTION_BUTTON_4 -> 128
    ACTION_TRIGGER_LEFT -> 256
    ACTION_TRIGGER_RIGHT -> 512
    ACTION_SELECT -> 4096
    ACTION_START, ACTION_SHOULDER_RIGHT -> 1024
    else -> 0
  }

  @JvmStatic fun mapMegaDriveButton(event: KeyEvent): Int = mapMegaDriveButton(event.keyCode, event.source)

  /**
   * Key codes are read directly, so Nintendo labels never change this result, and R1 is another
   * Start.
   */
  @JvmStatic
  fun mapMegaDriveButton(key: Int, source: Int): Int {
    // Keyboard keys first, then controller keys
    if (isKeyboardSource(source)) {
      // Keyboard Enter and Space give the same bits as controller Start and Select.
      when (key) {
        KeyEvent.KEYCODE_A -> return 64
        KeyEvent.KEYCODE_W -> return 128
        KeyEvent.KEYCODE_SPACE -> return 2048
        KeyEvent.KEYCODE_ENTER -> return 1024
        KeyEvent.KEYCODE_D -> return 16
        KeyEvent.KEYCODE_E -> return 256
        KeyEvent.KEYCODE_Q -> return 32
        KeyEvent.KEYCODE_R -> return 512
      }
    }
    return when (key) {
      KeyEvent.KEYCODE_DPAD_UP -> 8
      KeyEvent.KEYCODE_DPAD_DOWN -> 4
      KeyEvent.KEYCODE_DPAD_LEFT -> 2
      KeyEvent.KEYCODE_DPAD_RIGHT -> 1
      KeyEvent.KEYCODE_MENU,
      KeyEvent.KEYCODE_BUTTON_START,
      KeyEvent.KEYCODE_BUTTON_R1 -> 1024
      KeyEvent.KEYCODE_BUTTON_SELECT -> 2048
      KeyEvent.KEYCODE_BUTTON_A,
      KeyEvent.KEYCODE_DPAD_CENTER -> 16
      KeyEvent.KEYCODE_BUTTON_B -> 32
      KeyEvent.KEYCODE_BUTTON_X -> 64
      KeyEvent.KEYCODE_BUTTON_Y -> 128
      KeyEvent.KEYCODE_BUTTON_L2 -> 256
      KeyEvent.KEYCODE_BUTTON_R2 -> 512
      else -> 0
    }
  }

  @JvmStatic fun mapSega8Button(event: KeyEvent): Int = mapSega8Button(event.keyCode, event.source)

  /**
   * Only two action bits exist, so A and X share 16 and B and Y share 32. Start, Select, Menu and
   * R1 all give 1024.
   */
  @JvmStatic
  fun mapSega8Button(key: Int, source: Int): Int {
    if (isKeyboardSource(source)) {
      when (key) {
        KeyEvent.KEYCODE_A -> return 16
        KeyEvent.KEYCODE_D -> return 32
        KeyEvent.KEYCODE_SPACE,
        KeyEvent.KEYCODE_ENTER -> return 1024
      }
    }
    return when (key) {
      KeyEvent.KEYCODE_DPAD_UP -> 8
      KeyEvent.KEYCODE_DPAD_DOWN -> 4
      KeyEvent.KEYCODE_DPAD_LEFT -> 2
      KeyEvent.KEYCODE_DPAD_RIGHT -> 1
      KeyEvent.KEYCODE_MENU,
      KeyEvent.KEYCODE_BUTTON_R1,
      KeyEvent.KEYCODE_BUTTON_START,
      KeyEvent.KEYCODE_BUTTON_SELECT -> 1024
      KeyEvent.KEYCODE_BUTTON_A,
      KeyEvent.KEYCODE_BUTTON_X,
      KeyEvent.KEYCODE_DPAD_CENTER -> 16
      KeyEvent.KEYCODE_BUTTON_B,
      KeyEvent.KEYCODE_BUTTON_Y -> 32
      else -> 0
    }
  }

  @JvmStatic fun mapAtari5200Button(event: KeyEvent): Int =
      mapAtari5200Button(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic
  fun mapAtari5200Button(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // These early returns equal what the action fallback would give, because only right shoulder
    // is matched there. They just skip the keyboard table.
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1,
      KeyEvent.KEYCODE_BUTTON_L2,
      KeyEvent.KEYCODE_BUTTON_R2 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 4096
    }
    if (isKeyboardSource(source)) {
      // Digit, star and pound keys map to the 5200 keypad
      val k = when (keyCode) {
        KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> 1
        KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> 2
        KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> 4
        KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> 8
        KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> 16
        KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> 32
        KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> 64
        KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> 128
        KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> 256
        KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> 512
        KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> 1024
        KeyEvent.KEYCODE_POUND -> 2048
        KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> 4096
        KeyEvent.KEYCODE_SPACE -> 8192
        KeyEvent.KEYCODE_DEL -> 16384
        KeyEvent.KEYCODE_A -> 65536
        KeyEvent.KEYCODE_D -> 131072
        else -> 0
      }
      if (k != 0) return k
    }
    // No direction bits are produced here, so d-pad actions give 0 from this mapper.
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_BUTTON_1 -> 65536
      ACTION_BUTTON_2 -> 131072
      ACTION_START, ACTION_SHOULDER_RIGHT -> 4096
      ACTION_SELECT -> 8192
      else -> 0
    }
  }

  @JvmStatic fun mapAtari2600Button(event: KeyEvent): Int =
      mapAtari2600Button(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic
  fun mapAtari2600Button(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // The first button sets two bits at once, 4112 = 4096 or 16, and keyboard A gives the same
    // pair.
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1,
      KeyEvent.KEYCODE_BUTTON_L2,
      KeyEvent.KEYCODE_BUTTON_R2 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 256
    }
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_A -> return 4112
        KeyEvent.KEYCODE_D -> return 8192
        KeyEvent.KEYCODE_SPACE -> return 512
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> return 256
      }
    }
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_UP -> 1
      ACTION_DOWN -> 2
      ACTION_LEFT -> 4
      ACTION_RIGHT -> 8
      ACTION_BUTTON_1 -> 4112
      ACTION_BUTTON_2 -> 8192
      ACTION_START, ACTION_SHOULDER_RIGHT -> 256
      ACTION_SELECT -> 512
      else -> 0
    }
  }

  @JvmStatic fun mapAtari7800Button(event: KeyEvent): Int =
      mapAtari7800Button(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic
  fun mapAtari7800Button(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // Keyboard P is the only way to produce 1024 in this mapper.
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1,
      KeyEvent.KEYCODE_BUTTON_L2,
      KeyEvent.KEYCODE_BUTTON_R2 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 256
    }
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_A -> return 16
        KeyEvent.KEYCODE_D -> return 32
        KeyEvent.KEYCODE_P -> return 1024
        KeyEvent.KEYCODE_SPACE -> return 512
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER -> return 256
      }
    }
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_UP -> 1
      ACTION_DOWN -> 2
      ACTION_LEFT -> 4
      ACTION_RIGHT -> 8
      ACTION_BUTTON_1 -> 16
      ACTION_BUTTON_2 -> 32
      ACTION_START, ACTION_SHOULDER_RIGHT -> 256
      ACTION_SELECT -> 512
      else -> 0
    }
  }

  @JvmStatic fun mapWonderSwanButton(event: KeyEvent): Int =
      mapWonderSwanButton(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic
  fun mapWonderSwanButton(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // DPAD_CENTER returns 256 before the action fallback, which would turn it into BUTTON_1 and
    // 512. The directions use 1 up, 2 right, 4 down, 8 left.
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1,
      KeyEvent.KEYCODE_BUTTON_L2,
      KeyEvent.KEYCODE_BUTTON_R2 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 1024
      KeyEvent.KEYCODE_DPAD_CENTER -> return 256
    }
    // Keyboard A and D give the second and first button bits respectively (256, 512), opposite to
    // their order in the other mappers.
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_A -> return 256
        KeyEvent.KEYCODE_D -> return 512
      }
    }
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_UP -> 1
      ACTION_DOWN -> 4
      ACTION_LEFT -> 8
      ACTION_RIGHT -> 2
      ACTION_BUTTON_1 -> 512
      ACTION_BUTTON_2 -> 256
      ACTION_START, ACTION_SHOULDER_RIGHT -> 1024
      else -> 0
    }
  }

  @JvmStatic fun mapN64Button(event: KeyEvent): Int =
      mapN64Button(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic
  fun mapN64Button(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // L2 shares 8192 with keyboard Z, and R2 shares 16 with nothing else. Bits 8, 2, 4 and 1 are
    // reachable only from keyboard I, J, K and L.
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 4096
      KeyEvent.KEYCODE_BUTTON_L2 -> return 8192
      KeyEvent.KEYCODE_BUTTON_R2 -> return 16
    }
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_A -> return 32768
        KeyEvent.KEYCODE_D -> return 16384
        KeyEvent.KEYCODE_Z -> return 8192
        KeyEvent.KEYCODE_I -> return 8
        KeyEvent.KEYCODE_J -> return 2
        KeyEvent.KEYCODE_K -> return 4
        KeyEvent.KEYCODE_L -> return 1
      }
    }
    // Right shoulder is absent from this table because R1 already returned 4096 above.
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_UP -> 2048
      ACTION_DOWN -> 1024
      ACTION_LEFT -> 512
      ACTION_RIGHT -> 256
      ACTION_BUTTON_1 -> 32768
      ACTION_BUTTON_2 -> 16384
      ACTION_START -> 4096
      ACTION_SELECT -> 32
      else -> 0
    }
  }

  /**
   * Converts a stick axis value to an N64 axis value.
   *
   * @param value expected [-1.0, 1.0]; non-finite values give zero.
   * @return 0 inside a 0.12 dead zone, otherwise the rest of the range scaled to [-80, 80].
   */
  @JvmStatic
  fun n64Axis(value: Float): Int {
    // The non-finite check must come first, because NaN passes through min and max and roundToInt
    // throws on NaN.
    if (value.isInfinite() || value.isNaN()) return 0
    val normalized = max(-1f, min(1f, value))
    val magnitude = abs(normalized)
    if (magnitude < 0.12f) return 0
    // The range past the dead zone is stretched back to full scale. For example, 0.56 gives (0.44
    // / 0.88) * 80 = 40, a value of 2.0 clamps to 80, and -1 gives -80.
    val scaled = (((magnitude - 0.12f) / 0.88f) * 80f).roundToInt()
    return if (normalized < 0f) -scaled else scaled
  }

  @JvmStatic fun mapNeoGeoPocketButton(event: KeyEvent): Int =
      mapNeoGeoPocketButton(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic
  fun mapNeoGeoPocketButton(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    // DPAD_CENTER returns 16 early, the same as the second button's value below. Start, right
    // shoulder and Select all collapse into 64.
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1,
      KeyEvent.KEYCODE_BUTTON_L2,
      KeyEvent.KEYCODE_BUTTON_R2 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 64
      KeyEvent.KEYCODE_DPAD_CENTER -> return 16
    }
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_A -> return 16
        KeyEvent.KEYCODE_D -> return 32
      }
    }
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_UP -> 1
      ACTION_DOWN -> 2
      ACTION_LEFT -> 4
      ACTION_RIGHT -> 8
      ACTION_START, ACTION_SHOULDER_RIGHT -> 64
      ACTION_SELECT -> 64
      ACTION_BUTTON_1 -> 32
      ACTION_BUTTON_2 -> 16
      else -> 0
    }
  }

  /**
   * All four face buttons confirm regardless of labels, so BUTTON_B satisfies both this check and
   * isCancel.
   */
  @JvmStatic
  fun isMenuConfirm(event: KeyEvent): Boolean {
    val key = event.keyCode
    return isConfirm(event)
        || key == KeyEvent.KEYCODE_BUTTON_A
        || key == KeyEvent.KEYCODE_BUTTON_B
        || key == KeyEvent.KEYCODE_BUTTON_X
        || key == KeyEvent.KEYCODE_BUTTON_Y
  }

  @JvmStatic fun mapSnesButton(event: KeyEvent): Int = mapSnesButton(event.keyCode, event.source, labelsNintendo(event))

  @JvmStatic fun mapSnesButton(keyCode: Int, source: Int): Int = mapSnesButton(keyCode, source, false)

  /**
   * L2 and R2 give the same bits as keyboard E and R, while R1 serves as Start and L1 has no bit.
   */
  @JvmStatic
  fun mapSnesButton(keyCode: Int, source: Int, nintendoLabels: Boolean): Int {
    when (keyCode) {
      KeyEvent.KEYCODE_BUTTON_L1 -> return 0
      KeyEvent.KEYCODE_BUTTON_R1 -> return 1024
      KeyEvent.KEYCODE_BUTTON_L2 -> return 256
      KeyEvent.KEYCODE_BUTTON_R2 -> return 512
    }
    if (isKeyboardSource(source)) {
      when (keyCode) {
        KeyEvent.KEYCODE_A -> return 16
        KeyEvent.KEYCODE_W -> return 128
        KeyEvent.KEYCODE_D -> return 32
        KeyEvent.KEYCODE_E -> return 256
        KeyEvent.KEYCODE_Q -> return 64
        KeyEvent.KEYCODE_R -> return 512
      }
    }
    // Buttons 3 and 4 come from X and Y after any Nintendo swap. For example, KEYCODE_BUTTON_X on
    // a Nintendo-label device gives ACTION_BUTTON_4 and so 128.
    return when (mapGameplayAction(keyCode, source, nintendoLabels)) {
      ACTION_UP -> 8
      ACTION_DOWN -> 4
      ACTION_LEFT -> 2
      ACTION_RIGHT -> 1
      ACTION_BUTTON_1 -> 16
      ACTION_BUTTON_2 -> 32
      ACTION_BUTTON_3 -> 64
      ACTION_BUTTON_4 -> 128
      ACTION_START -> 1024
      ACTION_SELECT -> 2048
      else -> 0
    }
  }
}
