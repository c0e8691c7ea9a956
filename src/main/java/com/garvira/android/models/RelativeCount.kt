package com.garvira.android.models

/**
 * A total count that is either exact (EQ) or a lower bound (GTE), as the X-Garvira-Count header
 * gives it: "42" is exactly 42, "42+" is at least 42.
 */
data class RelativeCount(val value: Int, val relation: Relation = Relation.EQ) {

    enum class Relation { EQ, GTE }

    /** True when the total may hold more than [count] items. */
    fun hasMoreThan(count: Int) = value > count || (relation == Relation.GTE && value >= count)

    val hasAny: Boolean
        get() = hasMoreThan(0)

    val hasNone: Boolean
        get() = !hasAny

    companion object {
        fun eq(value: Int) = RelativeCount(value, Relation.EQ)

        /** Null for a header that is not a count. */
        fun fromXGarviraCount(header: String): RelativeCount? {
            val text = header.trim()
            return if (text.endsWith("+")) text.dropLast(1).trim().toIntOrNull()?.let { RelativeCount(it, Relation.GTE) }
            else text.toIntOrNull()?.let { eq(it) }
        }
    }
}
