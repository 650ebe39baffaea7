/*
 * Compares elements as Files by name; a non-File element throws ClassCastException.
 */
package com.lorbelio.fcemulator.android

import java.io.File
import java.util.Comparator

private class FileNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as File).name, (b as File).name)
}
