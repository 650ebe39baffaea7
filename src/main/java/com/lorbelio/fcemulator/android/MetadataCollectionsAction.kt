/*
 * Lists the collections the game can be toggled into. It merges the game's current collections
 * with the cached collection titles of the active source. Each one links to a
 * MetadataCollectionToggleAction.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject

internal class MetadataCollectionsAction(
    private val currentCollections: List<String>,
    private val operations: PortableLibraryGatewayOperations,
    private val before: JSONObject
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    /**
     * Current collections come first, then cached titles in cache order; distinct() drops a title
     * that appears in both, so [A] plus cached [A, B] lists A, B.
     */
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        // Cached collections are keyed "<sourceId>:..."; only this source's ones are offered.
        val collections = (
            currentCollections + RemoteLibraryClient.loadCachedCollections(operations.context)
                .filter { it.id.startsWith("${operations.source.id}:") }
                .map { it.title }
            )
            .distinct()
        // Each toggle gets currentCollections, not the merged list, so membership is judged only
        // by the game's own collections. Command IDs come from RommIdentity.digest of the title
        // rather than the raw text.
        return LibraryGatewayPage(
            title = operations.t("服务器合集", "Server Collections"),
            message = operations.t(
                "服务器资料库中的合集；只修改当前游戏的成员关系。",
                "Collections in the server library. Only this game's membership is changed."
            ),
            actions = collections.map { name ->
                operations.command(
                    commandID = "collection-${RommIdentity.digest(name)}",
                    title = name,
                    action = MetadataCollectionToggleAction(
                        currentCollections,
                        name,
                        operations,
                        before
                    )
                )
            }
        )
    }
}
