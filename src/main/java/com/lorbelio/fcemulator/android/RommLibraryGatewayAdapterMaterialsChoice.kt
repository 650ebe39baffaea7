/*
 * Validates a pick of material entries and fetches details for the main entry and for each pick.
 * It then sizes every file that would be written and hands a summary to adapter.confirm. The
 * MaterialsConfirm callback it passes carries the ids and the main detail.
 */
package com.lorbelio.fcemulator.android

import com.lorbelio.fcemulator.android.RommLibraryGatewayAdapter.Request
import java.io.IOException

internal class RommLibraryGatewayAdapterMaterialsChoice(
    private val request: Request,
    private val adapter: RommLibraryGatewayAdapter,
    private val choices: List<RommEntry>
) : (List<String>, LibraryGatewayWork) -> LibraryGatewayResolution {
    override fun invoke(ids: List<String>, next: LibraryGatewayWork): LibraryGatewayResolution {
        request.guard(next)
        // There must be one to eight ids, with no duplicates, and each must appear in choices; any
        // breach throws IllegalArgumentException.
        require(ids.isNotEmpty() && ids.size <= 8 && ids.distinct().size == ids.size)
        require(ids.all { id -> choices.any { it.id == id } })
        val api = RommCatalogStore.api(adapter.context, request.source)
        val detail = api.details(request.value.id)
        val materials = ids.map { id ->
            request.guard(next)
            RommCatalogStore.requireVisible(adapter.context, request.source, id)
            api.details(id)
        }
        val selected = RommCps3Dependencies.members(detail, materials)
        // Writes combine the main entry's file plan with the selected dependency members; for
        // example, files of 3 GiB and 2 GiB total 5 GiB and exceed the limit.
        val writes = RommFilePlan(detail).members.map { it.file } +
            selected.map { it.member.file }
        // Unknown sizes and totals above 4 GiB are rejected
        if (writes.any { it.bytes < 0 } || writes.sumOf { it.bytes } > 4294967296L) {
            throw IOException("材料超过4GiB")
        }
        val title = adapter.text("确认安装材料", "Confirm Installation Materials")
        val selectedSize = writes.sumOf { it.bytes }
        val details = adapter.text(
            "{0} 个条目 · {1} 个文件 · {2} B",
            "{0} entries · {1} files · {2} B",
            ids.size,
            writes.size,
            selectedSize
        ) + "\n" + materials.joinToString("\n") { "${it.id} · ${it.title}" }
        return adapter.confirm(request, title, details, RommLibraryGatewayAdapterMaterialsConfirm(ids, adapter, request, detail))
    }
}
