/*
 * Declares eleven filter modes as plain constants with no behavior.
 */
package com.lorbelio.fcemulator.android

enum class FilterKind { ALL, FAVORITES, CLASSIC, CATEGORY, SYSTEM, MANUFACTURER, COLLECTION, ADDED, RECENT, SEARCH, SOURCE }
