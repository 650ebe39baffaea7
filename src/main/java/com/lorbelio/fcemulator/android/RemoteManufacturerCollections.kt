/*
 * Groups the collections by manufacturer once, at construction. A membership check then scans only
 * that manufacturer's collections, and an unknown manufacturer gives false.
 */
package com.lorbelio.fcemulator.android

class RemoteManufacturerCollections(
    collections: List<RemoteCollection>,
    manufacturers: List<String>
) {
    private val byManufacturer = manufacturers.associateWith { manufacturer ->
        collections.filter { it.representsManufacturer(manufacturer) }
    }

    fun contains(game: Game, manufacturer: String): Boolean {
        val cohort = byManufacturer[manufacturer] ?: return false
        return cohort.any { it.contains(game) }
    }
}
