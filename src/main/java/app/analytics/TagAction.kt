/*
 * Names three tag actions and maps each one to a display label.
 */
package app.analytics

enum class TagAction {

  REMOVE_TAG,
  CLICK_FILTER,
  REMOVE_ALL;

  val label: String
    get() = when (this) {
      REMOVE_TAG -> "Remove Tag"
      CLICK_FILTER -> "Click Filter"
      REMOVE_ALL -> "Remove All"
    }
}
