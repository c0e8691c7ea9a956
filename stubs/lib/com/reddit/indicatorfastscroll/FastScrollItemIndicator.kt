// A stand-in for the indicator-fast-scroll library, which no registry serves.
package com.reddit.indicatorfastscroll

/**
 * Stand-in for the indicator-fast-scroll library (no registry serves it): what the fast scroller
 * shows for an item.
 */
sealed class FastScrollItemIndicator {
    data class Text(val text: String) : FastScrollItemIndicator()
}
