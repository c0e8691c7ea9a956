/*
 * Keyed cell that passes its key and CellData to BaseDataCell with the free_cell_keyed_header_p
 * layout.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class KeyedCellModelP(key: CharSequence, data: CellData) : BaseDataCell(key, data, ResourceIds.free_cell_keyed_header_p)
