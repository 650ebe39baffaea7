package com.lorbelio.fcemulator.android

/** User intent selected from one of the modal consoles. */
sealed class AtariMenuAction {
    /** Dismisses the menu. */
    object Resume : AtariMenuAction()

    /** Saves and then leaves the running ROM. */
    object SaveAndExit : AtariMenuAction()

    /** Leaves the running ROM without saving. */
    object ExitWithoutSaving : AtariMenuAction()

    /** Saves the current state. */
    object Save : AtariMenuAction()

    /** Loads a saved state. */
    object Load : AtariMenuAction()

    /** Triggers the console switch with the given id. */
    data class Console(val id: Int) : AtariMenuAction()
}
