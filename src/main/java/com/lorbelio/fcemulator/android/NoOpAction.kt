/*
 * Shared no-argument function that does nothing when invoked.
 */
package com.lorbelio.fcemulator.android

private object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
