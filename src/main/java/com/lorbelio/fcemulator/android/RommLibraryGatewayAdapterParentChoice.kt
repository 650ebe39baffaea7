/*
 * Handles a chosen parent disc entry. It checks that the entry is among the offered choices and
 * still visible, then fetches its details. From these, RommParentChd derives the members for the
 * missing entry, and a confirmation shows their file count and byte total.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request
import kotlin.ranges.coerceAtLeast

internal class RommLibraryGatewayAdapterParentChoice(
    private val request: Request,
    private val choices: List<RommEntry>,
    private val adapter: RommLibraryGatewayAdapter,
    private val missing: RommParentChdRequired
) : (String, LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(id: String, next: LibraryGatewayWork): LibraryGatewayResolution {
        request.guard(next)
        require(choices.any { it.id == id })
        RommCatalogStore.requireVisible(adapter.context, request.source, id)
        val detail = RommCatalogStore.api(adapter.context, request.source).details(id)
        val parent = RommParentChd.members(missing.entry, listOf(detail))
        // The guard is checked again after the detail lookup and before the confirmation is built.
        request.guard(next)
        return adapter.confirm(
            request,
            adapter.text("确认下载父盘", "Confirm Parent Download"),
            detail.title + "\n" +
                adapter.text(
                    "{0} 个文件 · {1} B",
                    "{0} files · {1} B",
                    parent.size,
                    parent.sumOf { it.member.file.bytes.coerceAtLeast(0L) }
                ),
            RommLibraryGatewayAdapterParentConfirm(adapter, request, id, missing)
        )
    }
}
