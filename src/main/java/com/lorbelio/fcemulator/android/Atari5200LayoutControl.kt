package com.lorbelio.fcemulator.android

/** A controller input that can be bound in an Atari 5200 layout. */
enum class Atari5200LayoutControl(val token: String) {
    X("X"),
    Y("Y"),
    L2("L2"),
    R2("R2"),
    L3("L3"),
    R3("R3"),
    RIGHT_UP("RSU"),
    RIGHT_DOWN("RSD"),
    RIGHT_LEFT("RSL"),
    RIGHT_RIGHT("RSR"),
    RIGHT_STICK("RS");

    companion object {
        @JvmStatic
        fun of(token: String): Atari5200LayoutControl? = values().firstOrNull { it.token == token }
    }
}
