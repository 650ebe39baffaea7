/*
 * Joins device and inode with a colon, e.g. 5 and 42 give "5:42".
 */
package com.lorbelio.fcemulator.android

object ArcadePhysicalSource {
    /** デバイス番号と inode から所有者キーを作る。 */
    fun owner(device: Long, inode: Long): String = "$device:$inode"
}
