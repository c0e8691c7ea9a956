/*
 * Passes the key and cell data to BaseDataCell with the keyed data cell layout resource.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class KeyedDataCell(
        key: CharSequence,
        data: CellData
) : BaseDataCell(
        key,
        data,
        ResourceIds.view_keyed_data_cell
)
