package com.garvira.android.extensions

import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyController

/**
 * This throws when any two models share an id and does nothing otherwise.
 */
fun EpoxyController.ensureUniqueModelIds(models: List<EpoxyModel<*>>) {
    val ids = models.map { it.id() }
    val uniqueIds = ids.distinct()
    if (uniqueIds.size != ids.size) {
        // Drop the first model of each id; the models left over share their id with another one
        val remaining = models.toMutableList()
        uniqueIds.map { id -> models.first { it.id() == id } }
            .forEach { remaining.remove(it) }
        val duplicates = remaining.map { it::class.java }

        // require(false) always throws IllegalArgumentException, with the classes of the duplicate
        // models in its message.
        require(false) { "Found Epoxy models with duplicate ids in $javaClass: $duplicates!" }
    }
}
