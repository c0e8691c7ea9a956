package com.garvira.android.components

import app.resources.ResourceIds

/**
 * A BaseDataCell bound to the post-to-feed spacer layout.
 */
class PostToFeedSpacer(key: CharSequence, data: CellData) : BaseDataCell(key, data, ResourceIds.postToFeedSpacerCell)
