/*
 * Binds CellData under a key using the small keyed-section layout; everything else comes from
 * BaseDataCell.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class KeyedSmallSectionModel(key: CharSequence, data: CellData) :
  BaseDataCell(key, data, ResourceIds.keyedSectionSmall)
