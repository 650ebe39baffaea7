/*
 * Runs the supplied guard first, then re-checks visibility of every parent ID followed by every
 * material ID.
 */
package com.lorbelio.fcemulator.android

internal class DependencyGuard(
    private val guard: () -> Unit,
    private val parentDetails: List<RommEntry>,
    private val materialDetails: List<RommEntry>,
    private val requireVisible: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        guard()
        (parentDetails + materialDetails).forEach { requireVisible(it.id) }
    }
}
