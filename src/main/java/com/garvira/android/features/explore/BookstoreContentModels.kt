/*
 * Maps each kind of bookstore content to the Epoxy model that displays it. createModel is the
 * public entry point and passes its arguments to the private buildModel, whose exhaustive when
 * picks a model for each content type. Models that need it receive the lifecycle owner. The index
 * is used only to build separator ids, and Unknown content gives null so callers can skip it.
 */
package com.garvira.android.features.explore

import androidx.lifecycle.LifecycleOwner
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.bookstore.BookstoreCarouselModel
import com.garvira.android.components.bookstore.BookstoreCrosslineUsersEpoxyModel
import com.garvira.android.components.bookstore.BookstoreEmbeddedFormItem
import com.garvira.android.components.bookstore.BookstoreImageModel
import com.garvira.android.components.bookstore.BookstoreCrosslineAuthorsEpoxyModel
import com.garvira.android.components.bookstore.BookstoreCrosslineCardsEpoxyModel
import com.garvira.android.components.bookstore.CrosslineFormsEpoxyModel
import com.garvira.android.components.bookstore.SeparatorEpoxyModel
import com.garvira.android.models.BookstoreContent

/**
 * Returns null for content that has no model, and the caller adds only non-null results.
 */
fun createModel(content: BookstoreContent,
                lifecycleOwner: LifecycleOwner,
                index: Int): EpoxyModel<*>? = buildModel(
        content = content,
        index = index,
        lifecycleOwner = lifecycleOwner)

private fun buildModel(
        content: BookstoreContent,
        index: Int,
        lifecycleOwner: LifecycleOwner
): EpoxyModel<*>? = when (content) {
    is BookstoreContent.Carousel -> BookstoreCarouselModel(
            carousel = content)
    is BookstoreContent.Crossline.Authors -> BookstoreCrosslineAuthorsEpoxyModel(
            lifecycleOwner,
            content)
    is BookstoreContent.Crossline.Cards -> BookstoreCrosslineCardsEpoxyModel(content)
    is BookstoreContent.Crossline.Forms -> CrosslineFormsEpoxyModel(
            owner = lifecycleOwner,
            crosslineForms = content)
    is BookstoreContent.Crossline.Users -> BookstoreCrosslineUsersEpoxyModel(
            lifecycleOwner,
            content)
    is BookstoreContent.EmbeddedForm -> BookstoreEmbeddedFormItem(
            owner = lifecycleOwner,
            embeddedForm = content)
    is BookstoreContent.Image -> BookstoreImageModel(content)
    is BookstoreContent.Separator -> SeparatorEpoxyModel(content).apply {
        // Separators get an id built from their position, for example index 3 gives
        // BookstoreSeparator3, so several separators in one list have different ids.
        id("BookstoreSeparator$index")
    }
    is BookstoreContent.Unknown -> null
}
