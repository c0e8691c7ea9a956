package com.garvira.android.components

import android.content.Context
import androidx.navigation.Navigator
import com.garvira.android.models.Form

/**
 * onClick is outside the constructor, so equality uses only source. It defaults to the book
 * miniature's defaultOnClick.
 */
data class FormNavigation(val source: IdListSource) {
    var onClick: (Form, Context, Navigator.Extras) -> Unit = BookMiniatureCells.BookMiniatureRenderer::defaultOnClick
}
