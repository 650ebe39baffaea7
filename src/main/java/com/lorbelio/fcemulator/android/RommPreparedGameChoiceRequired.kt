/*
 * Carries the entry, its game choices and server config when a choice is required.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class RommPreparedGameChoiceRequired(
    val entry: RommEntry,
    val choices: List<Game>,
    val source: ServerConfig
) : IOException("原规范包包含子游戏，请明确选择要重建的游戏；不会自动选取第一项")
