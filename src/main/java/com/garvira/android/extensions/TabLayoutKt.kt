/*
 * Fetches the selected tab, or lazily yields every tab by index for iteration.
 */
package com.garvira.android.extensions

import com.google.android.material.tabs.TabLayout

fun TabLayout.selectedTab(): TabLayout.Tab? = getTabAt(selectedTabPosition)

fun TabLayout.tabSequence(): Sequence<TabLayout.Tab?> = (0 until tabCount).asSequence()
    .map { getTabAt(it) }
