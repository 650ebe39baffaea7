/*
 * Comparators for sorting Game lists, either by title in natural order or by a timestamp, newest
 * first, with title as the tie-breaker. Title order goes through naturalCompare, which walks both
 * strings in step. It compares letters case-insensitively and whole digit runs by numeric value.
 * It then falls back to an ordinal title comparison and finally to the id.
 */
package com.lorbelio.fcemulator.android

import java.util.Comparator

object GameOrdering {
  @JvmField
  val APPLE_TV_TITLE = Comparator<Game> { left, right -> compareAppleTVTitle(left, right) }

  @JvmField
  val NEWEST_FIRST = Comparator<Game> { left, right ->
    right.arrivalTime().compareTo(left.arrivalTime()).takeIf { it != 0 }
      ?: compareAppleTVTitle(left, right)
  }

  /** Most recently updated first; falls back to library and import times. */
  @JvmField
  val UPDATED_FIRST = Comparator<Game> { left, right ->
    fun Game.updateTime() = when {
      // Prefers the manifest time, then the library time, then the import time. Nonpositive values
      // count as missing, and a negative addedAt becomes 0.
      manifestUpdatedAt > 0L -> manifestUpdatedAt
      libraryAddedAt > 0L -> libraryAddedAt
      else -> addedAt.coerceAtLeast(0L)
    }
    // The arguments are swapped so that later times sort first.
    right.updateTime().compareTo(left.updateTime()).takeIf { it != 0 }
      ?: compareAppleTVTitle(left, right)
  }

  @JvmStatic
  fun compareNewestFirst(left: Game, right: Game): Int =
    NEWEST_FIRST.compare(left, right)

  @JvmStatic
  fun compareAppleTVTitle(left: Game, right: Game): Int {
    val natural = naturalCompare(left.title, right.title)
    if (natural != 0) return natural
    // Reached only when the titles match ignoring letter case. Plain String.compareTo then orders
    // by character code, so case differences decide.
    val caseInsensitive = safe(left.title).compareTo(safe(right.title))
    if (caseInsensitive != 0) return caseInsensitive
    // The id is the final deterministic tie-breaker.
    return safe(left.id).compareTo(safe(right.id))
  }

  @JvmStatic
  fun naturalCompare(leftValue: String?, rightValue: String?): Int {
    val left = safe(leftValue)
    val right = safe(rightValue)
    var i = 0
    var j = 0
    while (i < left.length && j < right.length) {
      val leftChar = left[i]
      val rightChar = right[j]
      // Digit runs compare by value. The run that is shorter once leading zeroes are dropped is
      // smaller, so "Game 9" sorts before "Game 10". Runs of equal length compare digit by digit.
      if (leftChar.isDigit() && rightChar.isDigit()) {
        val leftEnd = digitEnd(left, i)
        val rightEnd = digitEnd(right, j)
        val leftStart = significantDigitStart(left, i, leftEnd)
        val rightStart = significantDigitStart(right, j, rightEnd)
        val leftLength = leftEnd - leftStart
        val rightLength = rightEnd - rightStart
        if (leftLength != rightLength) return Integer.compare(leftLength, rightLength)
        for (offset in 0 until leftLength) {
          val comparison = Character.compare(left[leftStart + offset], right[rightStart + offset])
          if (comparison != 0) return comparison
        }
        // Equal numeric value with more leading zeroes sorts after the
        // shorter spelling ("2" before "02").
        val zeroComparison = Integer.compare(leftEnd - i, rightEnd - j)
        if (zeroComparison != 0) return zeroComparison
        i = leftEnd
        j = rightEnd
        continue
      }
      val comparison = Character.compare(leftChar.lowercaseChar(), rightChar.lowercaseChar())
      if (comparison != 0) return comparison
      i++
      j++
    }
    // When one string is a prefix of the other, the one with fewer remaining characters comes
    // first: "Mario" sorts before "Mario 2".
    return Integer.compare((left.length - i), right.length - j)
  }

  private fun safe(value: String?): String = value ?: ""
  private fun digitEnd(value: String, start: Int): Int {
    var end = start
    while (end < value.length && value[end].isDigit()) end++
    return end
  }
  private fun significantDigitStart(value: String, start: Int, end: Int): Int {
    var cursor = start
    // Stops one short of the end, so an all-zero run like "000" keeps a single significant "0".
    while (cursor + 1 < end && value[cursor] == '0') cursor++
    return cursor
  }
}
