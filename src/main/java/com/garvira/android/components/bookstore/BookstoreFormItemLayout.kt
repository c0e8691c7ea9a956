package com.garvira.android.components.bookstore

/** How a BookstoreFormItem lays out its form: a row of a list, or a cell of a grid. */
enum class BookstoreFormItemLayout {
    LIST,
    GRID,
}
