/*
 * Takes no arguments and does nothing; invoking it just returns Unit.
 */
package com.lorbelio.fcemulator.android

private object SettleNoOp : () -> Unit { override fun invoke() = Unit }
