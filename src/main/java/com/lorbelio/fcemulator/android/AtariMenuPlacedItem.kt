package com.lorbelio.fcemulator.android

/** A menu item and its computed focus target. */
class AtariMenuPlacedItem(val item: AtariMenuItem, val row: Int, val column: Int, val box: AtariMenuBox)
