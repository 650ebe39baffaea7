/*
 * Lazily asks the media store for a system's generation name, turning a null content SHA into
 * empty.
 */
package com.lorbelio.fcemulator.android

private class MediaGenerationName(
    private val media: PortablePersistenceStore,
    private val system: String,
    private val actualContentSHA: String?,
) : () -> String {
    override fun invoke() = media.mediaGeneration(system, actualContentSHA.orEmpty())
}
