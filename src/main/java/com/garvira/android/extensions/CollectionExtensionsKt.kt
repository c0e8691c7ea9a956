/*
 * Generic helpers that drop null map values, splice one list over another at an offset, and remove
 * the first match.
 */
package com.garvira.android.extensions

fun <K, V: Any> Map<K, V?>.filterNonNullValues(): Map<K, V> =
    entries.fold(mutableMapOf()) { acc, (k, v) ->
        v?.let { acc[k] = it }
        acc
    }

fun <T: Any> List<T>?.overwriteAt(newElements: List<T>, offset: Int, placeholder: T): List<T> {
    require(offset >= 0)
    if (offset == 0) return newElements
    val result = this?.toMutableList() ?: mutableListOf()
    while (result.size < offset) { result.add(placeholder) }
    // For this [a,b,c], offset 1 and new [x,y,z], min(3, 2) = 2 are overwritten, giving [a,x,y],
    // then z is appended to give [a,x,y,z].
    val numExistingElementsToOverwrite = newElements.size.coerceAtMost(result.size - offset)
    newElements.take(numExistingElementsToOverwrite)
        .forEachIndexed { index, element -> result[index + offset] = element }
    result.addAll(newElements.drop(numExistingElementsToOverwrite))
    return result
}

fun <T> MutableList<T>.removeFirstWhere(predicate: (it: T) -> Boolean): T? {
    val i = indexOfFirst(predicate)
    return if (i < 0) null else removeAt(i)
}
