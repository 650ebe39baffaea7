package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import kotlin.math.abs

/**
 * Turns directional keys, hats and sticks into menu steps with one repeat rhythm for every device:
 * a step on press, then after a pause a step at a steady rate while held. Each call returns the
 * DPAD key code of the step to take, or 0 when this event is no step.
 */
class NavigationInputRouter {
    private class Held(val keyCode: Int, var lastStep: Long, var repeating: Boolean)

    // Keys are tracked per device and key, so two controllers holding directions do not reset
    // each other's timing; axes are tracked per device.
    private val keys = HashMap<Long, Held>()
    private val axes = HashMap<Int, Held>()

    fun keyDown(keyCode: Int, deviceId: Int, repeatCount: Int, eventTime: Long): Int {
        if (!isDirectionalKey(keyCode)) return 0
        val slot = slot(deviceId, keyCode)
        if (repeatCount == 0) {
            keys[slot] = Held(keyCode, eventTime, false)
            return keyCode
        }
        // A repeat of a press that began before the last reset belongs to an earlier screen.
        val held = keys[slot] ?: return 0
        return if (due(held, eventTime)) keyCode else 0
    }

    fun keyUp(keyCode: Int, deviceId: Int) {
        keys.remove(slot(deviceId, keyCode))
    }

    fun axes(deviceId: Int, hatX: Float, hatY: Float, x: Float, y: Float, eventTime: Long): Int {
        val current = axes[deviceId]
        val direction = direction(hatX, hatY, x, y, current?.keyCode ?: 0)
        if (direction == 0) {
            axes.remove(deviceId)
            return 0
        }
        if (current == null || current.keyCode != direction) {
            axes[deviceId] = Held(direction, eventTime, false)
            // Pads that report the hat both as keys and as axes would otherwise step twice.
            return if (keys.containsKey(slot(deviceId, direction))) 0 else direction
        }
        return if (due(current, eventTime)) direction else 0
    }

    /** Forgets held directions, so input from before a screen opened cannot move it. */
    fun reset() {
        keys.clear()
        axes.clear()
    }

    private fun due(held: Held, eventTime: Long): Boolean {
        val wait = if (held.repeating) REPEAT_INTERVAL_MS else REPEAT_DELAY_MS
        if (eventTime - held.lastStep < wait) return false
        held.lastStep = eventTime
        held.repeating = true
        return true
    }

    /**
     * The hat wins over the stick. The stick engages past [ENGAGE] on its stronger axis and, once
     * pointing, holds its direction until it falls below [RELEASE], so noise near the threshold
     * does not restart the repeat pause.
     */
    private fun direction(hatX: Float, hatY: Float, x: Float, y: Float, previous: Int): Int {
        if (abs(hatX) >= 0.5f || abs(hatY) >= 0.5f) return dominant(hatX, hatY)
        val stick = dominant(x, y)
        val strength = maxOf(abs(x), abs(y))
        return when {
            strength >= ENGAGE -> stick
            strength >= RELEASE && stick == previous -> previous
            else -> 0
        }
    }

    private fun dominant(x: Float, y: Float): Int = when {
        x == 0f && y == 0f -> 0
        abs(x) > abs(y) -> if (x < 0f) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
        else -> if (y < 0f) KeyEvent.KEYCODE_DPAD_UP else KeyEvent.KEYCODE_DPAD_DOWN
    }

    private fun slot(deviceId: Int, keyCode: Int): Long = (deviceId.toLong() shl 32) or keyCode.toLong()

    companion object {
        private const val REPEAT_DELAY_MS = 350L
        private const val REPEAT_INTERVAL_MS = 110L
        private const val ENGAGE = 0.6f
        private const val RELEASE = 0.4f

        @JvmStatic
        fun isDirectionalKey(keyCode: Int): Boolean =
            keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
                keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
    }
}
