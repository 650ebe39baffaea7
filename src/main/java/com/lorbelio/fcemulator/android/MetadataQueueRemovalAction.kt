/*
 * Removes one queued metadata task from the stored queue and then shows the metadata page. The
 * task is matched by its id string.
 */
package com.lorbelio.fcemulator.android

import org.json.JSONArray
import org.json.JSONObject

internal class MetadataQueueRemovalAction(
    private val operations: PortableLibraryGatewayOperations,
    private val task: JSONObject
) : (LibraryGatewayInputValue) -> LibraryGatewayPage {
    override fun invoke(input: LibraryGatewayInputValue): LibraryGatewayPage {
        // Reading, filtering and writing all happen under the shared queueLock, so another queue
        // change cannot slip in between the read and the write. Every entry with a matching id is
        // dropped, and if none matches, the same entries are written back.
        synchronized(PortableLibraryGatewayOperations.queueLock) {
            val queue = operations.readQueue()
            val kept = (0 until queue.length())
                .map(queue::getJSONObject)
                .filterNot { it.getString("id") == task.getString("id") }
                .let(::JSONArray)
            operations.writeQueue(kept)
        }
        return operations.metadata()
    }
}
