/*
 * Binds CellData under a key using the large keyed-section layout; everything else comes from
 * BaseDataCell.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class KeyedLargeSectionModel(key: CharSequence, data: CellData) :
  BaseDataCell(key, data, ResourceIds.keyedSectionLarge)
