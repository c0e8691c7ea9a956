/*
 * Holds a list's tab items plus a callback taking T that defaults to doing nothing; being declared
 * in the body, the callback stays out of equals and toString.
 */
package com.garvira.android.components

data class ItemListState<T>(val list: List<TabItem<T>>) {
  var callback: (T) -> Unit = {}

  override fun toString(): String = "Data(list=$list)"
}
