package com.lorbelio.fcemulator.android

import java.io.IOException

/** Raised when several driver records match the entry and one must be chosen. */
class RommArcadeDriverChoice(
    val entry: RommEntry,
    val records: List<ArcadeRepairPlan.Record>
) : IOException("芯片对应多个版本，请明确选择driver")
