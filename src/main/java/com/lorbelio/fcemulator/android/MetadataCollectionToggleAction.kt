/*
 * Builds the page for one named server collection and tells whether the game is already in it. The
 * game's current collection list decides the answer, so it is the list captured earlier, not a
 * fresh read. The page's single membership command passes that same list, the name and the before
 * snapshot to MetadataMembershipAction.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONObject

internal class MetadataCollectionToggleAction(
    private val currentCollections: List<String>,
    private val name: String,
    private val operations: PortableLibraryGatewayOperations,
    private val before: JSONObject
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        // old sets both the message and the direction of the toggle: true means the command
        // removes name, false means it adds it.
        val old = currentCollections.contains(name)
        // The command is enabled only when knownReadOnly is exactly false, so a null value leaves
        // it disabled.
        return LibraryGatewayPage(
            title = name,
            message = if (old) {
                operations.t("服务器当前已包含此游戏。", "The server collection currently contains this game.")
            } else {
                operations.t("服务器当前未包含此游戏。", "The server collection does not currently contain this game.")
            },
            actions = listOf(
                operations.command(
                    commandID = "membership",
                    title = operations.t("切换成员关系", "Toggle Membership"),
                    confirmation = operations.t(
                        "只修改这个游戏的合集成员关系，服务器并发变化时停止。",
                        "Change only this game's collection membership. Stop if the server changes concurrently."
                    ),
                    enabled = operations.source.knownReadOnly == false,
                    action = MetadataMembershipAction(old, currentCollections, name, operations, before)
                )
            ),
            kind = LibraryGatewayPageKind.MEMBERSHIP
        )
    }
}
