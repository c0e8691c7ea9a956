/*
 * Supplies BaseDataCell with a key, its content and the keyed data cell layout.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class KeyedDataCell2(key: CharSequence, data: DataCellContent) :
    BaseDataCell(key, data, ResourceIds.keyedDataCell)
