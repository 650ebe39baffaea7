/*
 * Formats a byte as two lowercase hex digits, so -1 becomes ff.
 */
package com.lorbelio.fcemulator.android

private object ByteHexFormatter : (Byte) -> CharSequence { override fun invoke(value: Byte): CharSequence = String.format("%02x", value.toInt() and 0xFF) }
