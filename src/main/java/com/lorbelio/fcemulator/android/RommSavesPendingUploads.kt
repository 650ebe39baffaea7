/*
 * Builds the Pending Uploads page with one confirmable action for each pending upload in the save
 * session. Each action retries that captured copy against its local object, then returns the
 * refreshed saves page.
 */
package com.lorbelio.fcemulator.android

import java.util.Date

private class RommSavesPendingUploads(
    private val value: RommCloudSaveSession, private val operations: RommLibraryGatewayOperations, private val scopes: Set<String>
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(it: LibraryGatewayInputValue) = LibraryGatewayPage(
        operations.t("待上传副本", "Pending Uploads"), operations.t(
            "只重试原来捕获的精确副本，不重新读取当前介质替换它。",
            "Retry only the originally captured exact copy; do not replace it by rereading current media."
        ), value.pendingUploads().map { pending ->
            // Only an unambiguous local match can be retried.
            val localObject = value.objects.singleOrNull {
                // All three of id, kind and emulator must match, and zero or several matches both
                // give null.
                it.id == pending.objectID && it.kind == pending.kind && it.emulator == pending.emulator
            }
            // The action is enabled only when a match exists and the scopes hold all four entries,
            // for example kind.read, kind.write, devices.read and devices.write, so requireNotNull
            // relies on that gating.
            operations.action(
                "pending-${pending.id}", "${pending.objectID} · ${Date(pending.createdAt)}",
                operations.t("明确重试这个原始副本？", "Retry this original copy explicitly?"),
                enabled = localObject != null && scopes.containsAll(setOf("${pending.kind}.read", "${pending.kind}.write", "devices.read", "devices.write"))
            ) { value.uploadQueued(requireNotNull(localObject), pending); operations.saves() }
        }
    )
}
