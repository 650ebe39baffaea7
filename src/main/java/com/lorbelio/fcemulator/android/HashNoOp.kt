/*
 * A no-argument function that does nothing and returns Unit when invoked.
 */
package com.lorbelio.fcemulator.android

private object HashNoOp : () -> Unit { override fun invoke() = Unit }
