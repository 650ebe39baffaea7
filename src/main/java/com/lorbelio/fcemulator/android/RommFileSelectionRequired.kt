/*
 * Exception carrying an entry and the candidate files to choose from.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

internal class RommFileSelectionRequired(val entry: RommEntry, val candidates: List<RommFile>) :
    IOException("请选择要准备的游戏版本")
