/*
 * Shows a key and its cell data in the keyed review layout, through BaseDataCell.
 */
package com.garvira.android.components

import resources.R

class KeyedReviewCell(key: CharSequence, data: CellData)
    : BaseDataCell(key, data, R.layout.uikit_cell_keyed_review)
