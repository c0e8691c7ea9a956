package com.garvira.android.models

/** Group searches return reading groups as they are; the search screens read them as Group. */
typealias GroupSearchResult = Group
