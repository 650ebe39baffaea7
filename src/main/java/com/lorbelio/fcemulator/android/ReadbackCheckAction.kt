/*
 * Defers a call to check, passing the stored activity and expected Work, so it can run later as a
 * plain zero-argument callback.
 */
package com.lorbelio.fcemulator.android

internal class ReadbackCheckAction(
    private val activity: RommWritebackActivity,
    private val expected: RommAccountAuthorization.Work,
    // The local check function of onActivityResult.
    private val check: (RommWritebackActivity, RommAccountAuthorization.Work) -> Unit,
) : () -> Unit {
    override fun invoke() {
        check(activity, expected)
    }
}
