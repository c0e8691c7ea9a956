package pager

/**
 * The reader's pages in reading order, as the pager shows them: [items] by index, the [current]
 * one, and each item's neighbours.
 */
class PageStack(makeItems: (PageStack) -> List<PageItem>) {

    val items: List<PageItem> = makeItems(this)

    /** One page of the book; [index] is its place in the pager. */
    abstract class PageItem(val stack: PageStack?, val index: Int) {
        val previous: PageItem? get() = stack?.items?.getOrNull(index - 1)
        val next: PageItem? get() = stack?.items?.getOrNull(index + 1)
    }

    var current: PageItem? = items.firstOrNull()
        private set

    /** Makes [page] the current page; a page of another stack is ignored. */
    fun select(page: PageItem) {
        if (page.stack === this) current = page
    }

    val size: Int get() = items.size
}
