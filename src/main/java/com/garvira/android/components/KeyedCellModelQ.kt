/*
 * Keyed cell that passes its key and CellData to BaseDataCell with the free_cell_keyed_header_q
 * layout.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class KeyedCellModelQ(key: CharSequence, data: CellData) : BaseDataCell(key, data, ResourceIds.free_cell_keyed_header_q)
