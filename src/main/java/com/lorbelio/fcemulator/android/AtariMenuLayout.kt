package com.lorbelio.fcemulator.android

/** Computed positions of the menu panel, title, labels and items. */
class AtariMenuLayout(
    val panel: AtariMenuBox,
    val titleBaseline: Float,
    val labels: List<AtariMenuLabel>,
    val items: List<AtariMenuPlacedItem>,
    val metricsBaseline: Float
)
