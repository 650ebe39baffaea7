/*
 * A player-info callback that ignores the player index and does nothing.
 */
package com.lorbelio.fcemulator.android

internal object InfoRequestedCallback : (Int) -> Unit { override fun invoke(playerIndex: Int) = Unit }
