/*
 * Accepts a published name, ignores it and returns Unit with no effect.
 */
package com.lorbelio.fcemulator.android

private object PublishNameSink : (String) -> Unit { override fun invoke(name: String) = Unit }
