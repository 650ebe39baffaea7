/*
 * Parses one stored layout field of the form control=action or control=action:label into a
 * binding, and returns null for any field that fails a check.
 */
package com.lorbelio.fcemulator.android

/** One editable layout mapping: control=action, with an optional ":label" suffix. */
data class Atari5200LayoutBinding(
    val control: Atari5200LayoutControl,
    val action: Atari5200LayoutAction,
    val label: String?
) {
    companion object {
        @JvmStatic
        fun parse(field: String): Atari5200LayoutBinding? {
            // Empty pieces are dropped, so "X=" or "=A" leaves one part and is rejected; the limit
            // of 2 keeps any further "=" inside the action text.
            val parts = field.split("=", limit = 2).filter { it.isNotEmpty() }
            if (parts.size != 2) return null
            val control = Atari5200LayoutControl.of(parts[0]) ?: return null
            val actionParts = parts[1].split(":", limit = 2).filter { it.isNotEmpty() }
            if (actionParts.isEmpty()) return null
            val action = Atari5200LayoutAction.parse(actionParts[0]) ?: return null
            val rightStick = control == Atari5200LayoutControl.RIGHT_STICK
            // The RS control and the second-controller stick action must appear together or not at
            // all.
            if (rightStick != (action == Atari5200LayoutAction.SecondControllerStick)) return null
            val label = actionParts.getOrNull(1)
            // Only the right-stick binding carries a label, and it always needs one.
            if (rightStick != (label == null)) return null
            return Atari5200LayoutBinding(control, action, label)
        }
    }
}
