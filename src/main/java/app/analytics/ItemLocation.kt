/*
 * Names three places an item can be, each with a display label.
 */
package app.analytics

enum class ItemLocation {
  BOOK,
  SHELF,
  STORE;

  fun getLabel(): String {
    when (this) {
      BOOK -> return "Book"
      SHELF -> return "Shelf"
      STORE -> return "Store"
    }
  }
}
