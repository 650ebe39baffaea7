/*
 * Gathers per-port physical input (held keys, triggers past a threshold, the right stick's
 * dominant direction, start) and, on each change, passes the resulting set of active layout
 * controls to Atari5200LayoutInputState. Once per emulated frame the runner calls applyFrame,
 * which ORs queued macro keys, held single-key bindings and taps seen since the last frame into
 * the button masks. Port 0's right stick is also kept as pot values for controller 2. With no
 * bindings, state is still recorded but refresh and applyFrame do nothing.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Applies physical control states to an Atari 5200 layout.
 */
class Atari5200LayoutController(
    val layout: Atari5200ControlLayout,
    private val ports: Int = 4
) {
    private val input = Atari5200LayoutInputState(layout, ports)
    private val keyHeld = Array(ports) { mutableSetOf<Atari5200LayoutControl>() }
    private val triggerLeft = BooleanArray(ports)
    private val triggerRight = BooleanArray(ports)
    private val stickHeld = Array<Atari5200LayoutControl?>(ports) { null }
    private val startHeld = BooleanArray(ports)
    /**
     * Key bits newly pressed since the last applyFrame; they are cleared there after being merged.
     */
    private val tapped = IntArray(ports)

    // Port 0 right stick position, sent to controller 2 when the layout
    // routes the right stick there.
    private var rightX = 114
    private var rightY = 114
    private var rightDeflected = false

    val isStandard: Boolean get() = layout.bindings.isEmpty()

    fun key(port: Int, control: Atari5200LayoutControl, pressed: Boolean) {
        if (port !in 0 until ports) return
        if (pressed) keyHeld[port] += control else keyHeld[port] -= control
        refresh(port)
    }

    fun triggers(port: Int, left: Float, right: Float) {
        if (port !in 0 until ports) return
        triggerLeft[port] = left > TRIGGER_THRESHOLD
        triggerRight[port] = right > TRIGGER_THRESHOLD
        refresh(port)
    }

    fun rightStick(port: Int, x: Float, y: Float) {
        if (port !in 0 until ports) return
        val magnitude = maxOf(abs(x), abs(y))
        stickHeld[port] = if (magnitude >= PUSH_THRESHOLD) {
            // Ties go to the vertical axis, so x=0.6, y=-0.6 gives RIGHT_UP; below 0.5 on both
            // axes the direction clears.
            if (abs(y) >= abs(x)) {
                if (y < 0f) Atari5200LayoutControl.RIGHT_UP else Atari5200LayoutControl.RIGHT_DOWN
            } else if (x > 0f) Atari5200LayoutControl.RIGHT_RIGHT else Atari5200LayoutControl.RIGHT_LEFT
        } else null
        if (port == 0) {
            rightX = pot(x)
            rightY = pot(y)
            // Deflection uses the smaller deadzone, so a stick at 0.3 routes analog values to
            // controller 2 without registering a direction.
            rightDeflected = magnitude > DEADZONE
        }
        refresh(port)
    }

    fun start(port: Int, held: Boolean) {
        // An unchanged start state returns early, since setController reports it on every call.
        if (port !in 0 until ports || startHeld[port] == held) return
        startHeld[port] = held
        refresh(port)
    }

    fun releasePort(port: Int) {
        if (port !in 0 until ports) return
        keyHeld[port].clear()
        triggerLeft[port] = false
        triggerRight[port] = false
        stickHeld[port] = null
        startHeld[port] = false
        tapped[port] = 0
        if (port == 0) {
            rightX = 114
            rightY = 114
            rightDeflected = false
        }
        refresh(port)
    }

    fun clear() {
        for (i in 0 until ports) {
            keyHeld[i].clear()
            triggerLeft[i] = false
            triggerRight[i] = false
            stickHeld[i] = null
            startHeld[i] = false
            tapped[i] = 0
        }
        rightX = 114
        rightY = 114
        rightDeflected = false
        input.clear()
    }

    private fun held(port: Int): Set<Atari5200LayoutControl> {
        val active = keyHeld[port].toMutableSet()
        if (triggerLeft[port]) active += Atari5200LayoutControl.L2
        if (triggerRight[port]) active += Atari5200LayoutControl.R2
        stickHeld[port]?.let { active += it }
        return active
    }

    private fun refresh(port: Int) {
        if (isStandard) return
        val active = held(port)
        // A physical press must survive until the next 5200 frame boundary.
        tapped[port] = tapped[port] or (input.keysOf(active) and input.heldKeys(port).inv())
        input.update(active, startHeld[port], port)
    }

    /** Apply a frame-boundary snapshot over the live physical state. */
    fun applyFrame(buttons: IntArray, pots: ByteArray) {
        if (isStandard) return
        val derived = input.nextFrame()
        val count = minOf(ports, buttons.size)
        for (port in 0 until count) {
            buttons[port] = buttons[port] or derived[port] or input.heldKeys(port)
            buttons[port] = buttons[port] or tapped[port]
            tapped[port] = 0
        }
        // Pot slots 2 and 3 are controller 2's x and y. They replace the runner's values only
        // while port 0's stick is past the deadzone.
        if (layout.routesRightStickToSecondController && rightDeflected && pots.size >= 4) {
            pots[2] = rightX.toByte()
            pots[3] = rightY.toByte()
        }
    }

    fun speed(port: Int): Int = input.speed(port)

    companion object {
        const val DEADZONE = 0.15f
        const val PUSH_THRESHOLD = 0.5f
        const val TRIGGER_THRESHOLD = 0.5f

        @JvmStatic
        fun pot(value: Float): Int =
            ((value.coerceIn(-1f, 1f) + 1f) * 113f).roundToInt().plus(1).coerceIn(1, 227)

        @JvmStatic
        fun controlForKey(keyCode: Int, nintendoLabels: Boolean): Atari5200LayoutControl? {
            return when (keyCode) {
                KeyEvent.KEYCODE_BUTTON_L2 -> Atari5200LayoutControl.L2
                KeyEvent.KEYCODE_BUTTON_R2 -> Atari5200LayoutControl.R2
                KeyEvent.KEYCODE_BUTTON_THUMBL -> Atari5200LayoutControl.L3
                KeyEvent.KEYCODE_BUTTON_THUMBR -> Atari5200LayoutControl.R3
                else -> when (GamepadMapping.faceButtonAction(keyCode, nintendoLabels)) {
                    64 -> Atari5200LayoutControl.X
                    128 -> Atari5200LayoutControl.Y
                    else -> null
                }
            }
        }
    }
}
