/*
 * Header list cell: a data cell bound to the header layout.
 */
package com.garvira.android.components

import app.resources.ResourceIds

class HeaderCell(key: CharSequence, data: CellData) : BaseDataCell(key, data, ResourceIds.headerCell)
