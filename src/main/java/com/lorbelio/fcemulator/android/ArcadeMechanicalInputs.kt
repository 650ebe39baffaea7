/*
 * Modifies the caller's array in place, and leaves an empty array or any other profile untouched.
 */
package com.lorbelio.fcemulator.android

/** SonicPop プロファイルでは入力 0 の 0x40 ビットを常に立てる。 */
object ArcadeMechanicalInputs {
    private const val SONIC_POP_PROFILE = 4

    @JvmStatic
    fun apply(controlProfile: Int, inputs: IntArray) {
        if (controlProfile == SONIC_POP_PROFILE && inputs.isNotEmpty()) {
            inputs[0] = inputs[0] or 0x40
        }
    }
}
