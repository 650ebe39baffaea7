/*
 * Reports a CHD whose parent is absent, carrying the parent's SHA1.
 */
package com.lorbelio.fcemulator.android

import java.io.IOException

class OpticalChdParentMissing(val parentSHA1: String) : IOException(
    "CHD缺少明确父盘（整体SHA1：$parentSHA1），请选择同账户的父CHD对象"
)
