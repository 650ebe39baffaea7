/*
 * Maps Android input devices onto four PGM player slots. Each device keeps its own button,
 * direction and coin state. players and coins fold that state into per-slot words and a coin mask.
 * A device gets a slot when its first input arrives and keeps it until removed.
 */
package com.lorbelio.fcemulator.android

import android.view.KeyEvent
import kotlin.math.abs

internal class PGMInput {
    private class Pad {
        var slot = 0
        var keys = 0
        var axes = 0
        var coinKeys = 0
        var coin = false
    }

    private val devices = LinkedHashMap<Int, Pad>()

    /**
     * Takes the lowest free slot. Once all four are taken, a fifth device gets null and its input
     * is dropped.
     */
    private fun pad(id: Int): Pad? {
        devices[id]?.let { return it }
        val occupied = BooleanArray(4)
        for (pad in devices.values) occupied[pad.slot] = true
        for (slot in 0..3) {
            if (!occupied[slot]) {
                return Pad().also {
                    it.slot = slot
                    devices[id] = it
                }
            }
        }
        return null
    }

    fun button(device: Int, bit: Int, pressed: Boolean) {
        require(bit >= 0 && bit and 0x01FF.inv() == 0) { "Invalid PGM input bit" }
        val pad = pad(device) ?: return
        // A bit value of 0 means the coin button. Any other value may set or clear several key
        // bits at once.
        if (bit == 0) pad.coin = pressed
        else if (pressed) pad.keys = pad.keys or bit
        else pad.keys = pad.keys and bit.inv()
    }

    fun coinKey(device: Int, keyCode: Int, pressed: Boolean): Boolean {
        // R1 and SELECT use separate bits, so releasing one leaves the coin held if the other is
        // still down.
        val coin = when (keyCode) {
            KeyEvent.KEYCODE_BUTTON_R1 -> 2
            KeyEvent.KEYCODE_BUTTON_SELECT -> 1
            else -> return false
        }
        pad(device)?.let {
            if (pressed) it.coinKeys = it.coinKeys or coin
            else it.coinKeys = it.coinKeys and coin.inv()
        }
        // The key counts as handled even when the device has no slot.
        return true
    }

    fun axes(device: Int, hatX: Float, hatY: Float, stickX: Float, stickY: Float) {
        val pad = pad(device) ?: return
        // Whichever of hat and stick is farther from centre wins. For example, hatX 0.2 and stickX
        // -0.6 pick -0.6, which sets 8.
        val x = if (abs(hatX) > abs(stickX)) hatX else stickX
        val y = if (abs(hatY) > abs(stickY)) hatY else stickY
        pad.axes = (if (x < -0.45f) 8 else 0) or
            (if (x > 0.45f) 16 else 0) or
            (if (y < -0.45f) 2 else 0) or
            (if (y > 0.45f) 4 else 0)
    }

    fun remove(device: Int) { devices.remove(device) }

    /**
     * Devices keep their slots; only their pressed state is reset.
     */
    fun clear() {
        for (pad in devices.values) {
            pad.keys = 0
            pad.axes = 0
            pad.coinKeys = 0
            pad.coin = false
        }
    }

    fun players(): IntArray {
        val result = IntArray(4)
        for (pad in devices.values) result[pad.slot] = pad.keys or pad.axes
        return result
    }

    fun coins(): Int {
        var result = 0
        for (pad in devices.values) {
            if (pad.coin || pad.coinKeys != 0) result = result or (1 shl pad.slot)
        }
        return result
    }
}
