/*
 * Formats a byte as two lowercase hex digits, with negative bytes shown unsigned (−1 gives ff).
 */
package com.lorbelio.fcemulator.android

private object HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(byte: Byte): CharSequence = "%02x".format(byte)
}
