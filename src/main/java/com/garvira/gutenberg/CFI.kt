/*
 * Position made of a path of integer indices plus an offset, ordered by comparing the paths
 * element by element and then the offsets. The nested adapter turns strings such as "/6/4/2:10"
 * into indices [6, 4, 2] with offset 10 and writes them back in that form.
 */
package com.garvira.gutenberg

import androidx.annotation.Keep

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

@Keep
data class CFI(val indices: List<Int>, val offset: Int) : Comparable<CFI> {

    class JsonAdapter {
        /**
         * Non-digit characters before ':' only separate numbers, so "/6/4" and "6.4" both give [6,
         * 4]; without ':' the offset stays 0. Digits too large for Int, or text after ':' that is
         * not a number, make toInt throw NumberFormatException.
         */
        @FromJson fun fromJson(cfi: String?): CFI? {
            if (cfi == null) return null
            val indices = mutableListOf<Int>()
            var offset = 0
            var i = 0
            // Every run of digits before ':' is an index; the number after ':' is the offset.
            while (i < cfi.length && cfi[i] != ':') {
                if (!cfi[i].isDigit()) {
                    i += 1
                    continue
                }
                var j = i + 1
                while (j < cfi.length && cfi[j].isDigit()) j += 1
                val d = cfi.substring(i, j)
                indices.add(d.toInt())
                i = j
            }
            if (i < cfi.length && cfi[i] == ':') {
                i += 1
                val d = cfi.substring(i)
                offset = d.toInt()
            }
            return CFI(indices, offset)
        }

        @ToJson fun toJson(cfi: CFI?): String? {
            if (cfi == null) return null
            // Empty indices with offset 0 give "/:0", which parses back to the same value.
            return cfi.indices.joinToString("/", "/") + ":" + cfi.offset
        }
    }

    /**
     * A path that is a prefix of the other sorts first, e.g. [6, 4] before [6, 4, 2]; offsets
     * decide only when both paths are equal.
     */
    override fun compareTo(other: CFI): Int {
        var i = 0
        while (i < indices.size && i < other.indices.size) {
            if (indices[i] < other.indices[i]) return -1
            if (indices[i] > other.indices[i]) return 1
            i += 1
        }
        return when {
            indices.size < other.indices.size -> -1
            indices.size > other.indices.size -> 1
            offset < other.offset -> -1
            offset > other.offset -> 1
            else -> 0
        }
    }
}
