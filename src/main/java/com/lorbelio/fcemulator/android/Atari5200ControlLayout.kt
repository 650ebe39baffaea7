package com.lorbelio.fcemulator.android

/** Atari 5200 control layout: an identifier plus its control bindings. */
data class Atari5200ControlLayout(
    val identifier: String,
    val bindings: List<Atari5200LayoutBinding>
) {
    /**
     * Returns null when the control is unbound. If a control appears more than once, the first
     * binding wins.
     */
    fun binding(control: Atari5200LayoutControl): Atari5200LayoutBinding? =
        bindings.firstOrNull { it.control == control }

    /** True when the right stick is bound to the second controller's stick. */
    val routesRightStickToSecondController: Boolean
        get() = binding(Atari5200LayoutControl.RIGHT_STICK)?.action ==
            Atari5200LayoutAction.SecondControllerStick

    companion object {
        /**
         * Having no bindings means binding returns null for every control and the right stick is
         * not routed to the second controller.
         */
        @JvmField
        val STANDARD = Atari5200ControlLayout(
            identifier = "standard",
            bindings = emptyList()
        )
    }
}
