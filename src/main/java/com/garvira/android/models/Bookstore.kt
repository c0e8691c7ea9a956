package com.garvira.android.models

/**
 * A store page: its header, its blocks of content, its side menu, and, when set, a footer under
 * which the store's forms are listed.
 */
data class Bookstore(
    val id: String = "",
    val slug: String? = null,
    val header: BookstoreHeader = BookstoreHeader(),
    val contents: List<BookstoreContent> = emptyList(),
    val sidebarSections: List<BookstoreSidebarSection>? = null,
    val footer: Footer? = null,
) {
    data class Footer(val title: String? = null)
}
