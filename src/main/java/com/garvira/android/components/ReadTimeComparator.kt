package com.garvira.android.components

import com.garvira.android.models.Form

/**
 * Orders forms by their last read time, most recent first.
 */
class ReadTimeComparator : Comparator<Form> {
    override fun compare(f1: Form, f2: Form): Int {
        // Passing f2 first sorts newest first, and forms without pings sort last.
        return compareValues(readTime(f2), readTime(f1))
    }

    private fun readTime(form: Form): Double? {
        // Falls back to the max ping when there is no last ping.
        return form.libraryItem?.pings?.last?.at?.seconds
                ?: form.libraryItem?.pings?.max?.at?.seconds
    }
}
