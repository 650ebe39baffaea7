/*
 * Remembers, per port, which layout controls were held at the last update, so each newly pressed
 * control fires its bound action once. Two-key actions and speed steps become queued keypad
 * sequences, which nextFrame drains one frame at a time. Single-key bindings are instead reported
 * as a held bitmask through heldKeys and keysOf.
 */
package com.lorbelio.fcemulator.android

/**
 * Turns layout bindings into edge-triggered 5200 actions.
 */
class Atari5200LayoutInputState(
    val layout: Atari5200ControlLayout,
    ports: Int = 4
) {
    private val previous = Array(ports) { emptySet<Atari5200LayoutControl>() }
    private val held = Array(ports) { emptySet<Atari5200LayoutControl>() }
    private val macros = Array(ports) { Atari5200KeyMacroPlayer() }
    private val speeds = Array(ports) { Atari5200SpeedTracker() }
    private val startHeld = BooleanArray(ports)

    fun update(controls: Set<Atari5200LayoutControl>, start: Boolean, port: Int) {
        if (port !in held.indices) return
        // A fresh start press resets the speed tracker; holding start leaves it untouched.
        if (start && !startHeld[port]) speeds[port].reset()
        startHeld[port] = start
        for (control in Atari5200LayoutControl.values()) {
            // Only a control absent from the previous set fires, so holding a key triggers its
            // action once.
            if (control in controls && control !in previous[port]) {
                layout.binding(control)?.action?.let { trigger(it, port) }
            }
        }
        previous[port] = controls.toSet()
        held[port] = controls.toSet()
    }

    private fun trigger(action: Atari5200LayoutAction, port: Int) {
        when (action) {
            // Controller 2 is resolved from live analog state at frame apply.
            Atari5200LayoutAction.SecondControllerStick -> Unit
            is Atari5200LayoutAction.Keys -> if (action.keys.size == 2) macros[port].enqueue(action.keys)
            is Atari5200LayoutAction.SpeedStep -> {
                val speed = speeds[port].step(action.delta)
                // Queues key 1024 and then the digit for the stepped speed as a two-step sequence.
                macros[port].enqueue(listOf(1024, Atari5200Keypad.digit(speed)))
            }
        }
    }

    /**
     * Out-of-range ports yield 0 instead of throwing, unlike speed.
     */
    fun heldKeys(port: Int): Int = held.getOrNull(port)?.let { keysOf(it) } ?: 0

    fun keysOf(controls: Set<Atari5200LayoutControl>): Int {
        var mask = 0
        for (control in controls) {
            val action = layout.binding(control)?.action
            if (action is Atari5200LayoutAction.Keys && action.keys.size == 1) {
                mask = mask or action.keys[0].toInt()
            }
        }
        return mask
    }

    fun nextFrame(): IntArray {
        return IntArray(macros.size) { macros[it].nextFrame() }
    }

    fun clear() {
        for (port in macros.indices) {
            macros[port].clear()
            previous[port] = emptySet()
            held[port] = emptySet()
            startHeld[port] = false
        }
    }

    fun speed(port: Int): Int = speeds[port].speed
}
