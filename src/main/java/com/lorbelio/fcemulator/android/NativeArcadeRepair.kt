/*
 * JNI bindings into fcnes_jni for archive listing and CPS3 driver lookups. The library loads on
 * first use.
 */
package com.lorbelio.fcemulator.android

internal object NativeArcadeRepair {
    @JvmStatic
    external fun listing(
        entries: Array<String>,
        stem: String,
        preferred: String
    ): Array<String>

    @JvmStatic
    external fun cps3Driver(path: String): String

    init {
        System.loadLibrary("fcnes_jni")
    }

}
