/*
 * Builds the cell list for a book's about screen from the shared app state. mapStateToProps turns
 * AppState into Props through Props.create, and buildModels reads those props to add up to six
 * sections: resume, description details, about the author, readers, other books by the first
 * author and recommendations. Each section appears only when its data is present, and each starts
 * with a 16dp spacer and a medium section header. The host must set context before models are
 * built for a loaded form, because buildDescriptionText throws without it.
 */
package com.garvira.android.features.book

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.CharacterStyle
import androidx.core.text.HtmlCompat
import androidx.lifecycle.LifecycleOwner
import app.auth.RichTextSpanProvider
import com.garvira.android.components.BookStripCell
import com.garvira.android.components.ButtonCell2
import com.garvira.android.components.CellData
import com.garvira.android.components.FormNavigation
import com.garvira.android.components.IdListSource
import com.garvira.android.components.KeyedDataCell2
import com.garvira.android.components.LabelData
import com.garvira.android.components.ReaderListSource
import com.garvira.android.components.ReadersListConfig
import com.garvira.android.components.SectionMedium
import com.garvira.android.components.SpacerCell
import com.garvira.android.components.UserAvatarStripCell
import com.garvira.android.extensions.formatIsbn
import com.garvira.android.extensions.openAuthor
import com.garvira.android.features.author.AuthorFragment
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.Form
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import app.formatting.getRichText
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import app.resources.ColorIds
import app.resources.FontIds
import app.resources.StringIds

class BookAboutEpoxyController(
    owner: LifecycleOwner,
    val formId: String,
) : BaseConnectedEpoxyController<BookAboutEpoxyController.Props>(owner) {

    /**
     * Must be non-null whenever buildModels runs with a form, or buildDescriptionText throws
     * IllegalStateException; it is also used to start the browser intent for source links.
     */
    var context: Context? = null
    /**
     * Called by the readers section's view-all button; while null, that tap does nothing.
     */
    var onViewAllReadersClicked: (() -> Unit)? = null

    /**
     * The nullable Boolean fields are null when the matching state entry is missing, and
     * buildModels treats null like false by testing == true.
     */
    data class Props(
        val currentUserId: String?,
        val form: Form?,
        val firstAuthor: Author?,
        val firstAuthorHasOtherBooks: Boolean?,
        val hasReaders: Boolean?,
        val hasRecommendations: Boolean?,
    ) {
        companion object {
            fun create(state: AppState, formId: String): Props {
                val form = state.forms.objects[formId]

                // Get the author details if available
                val authors = state.authors.authors
                // Looks up the author whose id is first in the form's author list, so only that
                // author feeds the author sections.
                val firstAuthor = authors[form?.authors?.firstOrNull()?.id]

                val authorForms = state.authors.authorForms[firstAuthor?.id]
                // Drops this form from the author's form list before checking what is left. For
                // example, items [a, b] with formId a leave [b], giving true; items [a] give
                // false; no entry for the author gives null.
                val firstAuthorHasOtherBooks = authorForms?.items?.minus(formId)?.any()

                val readers = state.forms.readers[formId]
                // Removes the signed-in user from the readers. A book read only by that user gives
                // false, so the readers section stays hidden.
                val hasReaders = readers?.minus(state.auth.id)?.any()

                val recs = state.forms.recommendations[formId]
                // Null when no recommendations entry exists, and false when the entry is empty.
                val hasRecommendations = recs?.any()

                return Props(
                    currentUserId = state.auth.id,
                    form = form,
                    firstAuthor = firstAuthor,
                    firstAuthorHasOtherBooks = firstAuthorHasOtherBooks,
                    hasReaders = hasReaders,
                    hasRecommendations = hasRecommendations,
                )
            }
        }
    }

    /**
     * Collects one rich-text line for each detail that is present, in a fixed order: pages,
     * source, publisher, year, language, ISBN. It then joins them with newlines. With no details
     * it returns an empty builder, which buildModels treats as blank and skips.
     */
    private fun buildDescriptionText(form: Form): CharSequence {
        val c = context ?: throw IllegalStateException()
        val spanProvider = RichTextSpanProvider(c)
        return buildList {
            // Page counts below 1 are left out.
            form.extents?.pages?.takeIf { it >= 1 }?.let {
                add(c.getRichText(StringIds.pagesLabel, spanProvider, it))
            }
            // The source line gets its own span provider so that its link can open the source URL
            // while sharing the same context.
            form.article?.source?.let { source ->
                val sourceSpanProvider = object : RichTextSpanProvider(c) {
                    // When the "source" link is clicked, open the source URL in a browser
                    // Otherwise, pass the link to the superclass
                    override val onLinkClicked: ((id: String) -> Unit)?
                        get() = { id ->
                            if (id == "source") {
                                // If no app can handle the URL, the exception is caught so the tap
                                // does not crash the screen.
                                try {
                                    c.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(source)))
                                } catch (ex: ActivityNotFoundException) {
                                    // no app can handle the link; ignore
                                }
                            } else {
                                // Any other link id falls through to the base provider's handler,
                                // if it has one.
                                super.onLinkClicked?.invoke(id)
                            }
                        }

                    // Style every link with the provider's text color
                    override fun resolveLinkSpans(id: String): List<Any> {
                        // Each call returns one new CharacterStyle that changes only the paint
                        // color and leaves all other drawing state as it was.
                        return listOf(
                            object : CharacterStyle() {
                                override fun updateDrawState(paint: TextPaint?) {
                                    paint?.color = textColor
                                }
                            },
                        )
                    }
                }
                add(c.getRichText(StringIds.sourceLink, sourceSpanProvider, source))
            }
            form.publisher?.takeIf { it.isNotBlank() }?.let {
                add(c.getRichText(StringIds.publisherLabel, spanProvider, it))
            }
            form.publicationDate?.let {
                // GregorianCalendar uses the default time zone, so the year depends on the device
                // zone. A date just around New Year can show different years on devices in
                // different zones.
                val calendar = GregorianCalendar().apply {
                    time = it.date
                }
                val year = calendar.get(Calendar.YEAR)
                add(c.getRichText(StringIds.publicationYearLabel, spanProvider, year))
            }
            form.language?.takeIf { it.isNotBlank() }?.let {
                // Turns a language tag into its display name in the device locale. For example,
                // "fr" on an English device becomes "French".
                val languageName = Locale.forLanguageTag(it).getDisplayLanguage(Locale.getDefault())
                add(c.getRichText(StringIds.languageLabel, spanProvider, languageName))
            }
            form.isbn?.takeIf { it.isNotBlank() }?.let {
                add(c.getRichText(StringIds.isbnLabel, spanProvider, formatIsbn(it)))
            }
        }
            .fold(SpannableStringBuilder()) { acc, spanned ->
                return@fold acc.apply {
                    // The first entry is appended to an empty builder, so no leading newline is
                    // added; every later entry is preceded by one newline.
                    if (isNotBlank()) append("\n")
                    append(spanned)
                }
            }
    }

    override fun buildModels() {
        // Reads props once so the whole build uses a single snapshot.
        val props = props
        val form = props.form

        // Resume
        if (form != null && form.description?.isNotBlank() == true) {
            SpacerCell(key = "ResumeSpacer", heightDp = 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = StringIds.resumeTitle,
                ),
            ).addTo(this)
            // The description is parsed as HTML with flags 0, the legacy mode, so its markup shows
            // as styled text.
            KeyedDataCell2(
                key = "ResumeText",
                data = CellData(
                    text = HtmlCompat.fromHtml(form.description!!, 0),
                    fontId = FontIds.body,
                    textColorResId = ColorIds.bodyText,
                ),
            ).addTo(this)
        }

        // Description
        val description = form?.let { buildDescriptionText(it) }
        // Hidden both when the form is null and when no detail line was built.
        if (!description.isNullOrBlank()) {
            SpacerCell(key = "DescriptionSpacer", heightDp = 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = StringIds.descriptionTitle,
                ),
            ).addTo(this)
            KeyedDataCell2(
                key = "DescriptionText",
                data = CellData(
                    text = description,
                    textColorResId = ColorIds.bodyText,
                ),
            ).addTo(this)
        }

        // About the author
        props.firstAuthor?.let { author ->
            val authorBio = author.biography?.let {
                // Chooses the biography by trying the device language, then "en", then whichever
                // key the map yields first, and accepts only a non-blank text. For example, on a
                // "de" device with {fr: "Bio", en: ""}, de is missing and en is blank, so the fr
                // text is used. If every candidate fails, the section is skipped.
                it[Locale.getDefault().language]?.takeIf { bio -> bio.isNotBlank() }
                    ?: it["en"]?.takeIf { bio -> bio.isNotBlank() }
                    ?: it[it.keys.firstOrNull()]?.takeIf { bio -> bio.isNotBlank() }
            }
            if (authorBio != null) {
                SpacerCell(key = "AboutAuthorSpacer", heightDp = 16f).addTo(this)
                SectionMedium.SectionMediumModel(
                    SectionMedium.SectionMediumData(
                        titleResId = StringIds.aboutAuthorTitle,
                        avatarImageUrl = author.image,
                    ),
                ).addTo(this)
                // The biography is cut to five lines with a trailing ellipsis. The read-more
                // button below it opens the author's About tab for the full text.
                KeyedDataCell2(
                    key = "AboutAuthorText",
                    data = CellData(
                        text = HtmlCompat.fromHtml(authorBio, 0),
                        fontId = FontIds.body,
                        textColorResId = ColorIds.bodyText,
                        maxLines = 5,
                        ellipsize = TextUtils.TruncateAt.END,
                    ),
                ).addTo(this)
                // The click lambda's argument is the receiver for openAuthor.
                ButtonCell2(
                    key = "AuthorReadMore",
                    data = LabelData(
                        labelTextResId = StringIds.readMore,
                        onClick = {
                            it.openAuthor(authorId = author.id, tab = AuthorFragment.TabType.ABOUT)
                        },
                    ),
                ).addTo(this)
            }
        }

        // Readers
        if (props.hasReaders == true) {
            SpacerCell(key = "ReadersSpacer", heightDp = 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = StringIds.readersTitle,
                    moreButtonTitleResId = StringIds.viewAll,
                ).apply {
                    onClick = {
                        // View the full list of readers
                        onViewAllReadersClicked?.invoke()
                    }
                },
            ).addTo(this)
            // Passes a one-element list holding the signed-in user's id, or an empty list when
            // there is no user id.
            val sourceToShow = props.currentUserId?.let { listOf(it) } ?: emptyList()
            UserAvatarStripCell(
                lifecycleOwner = owner,
                config = ReadersListConfig(
                    source = ReaderListSource.BookReadersSource(formId, sourceToShow),
                ),
            ).addTo(this)
        }

        // Other books by the author
        val firstAuthor = props.firstAuthor
        // Needs both a resolved author and a confirmed other book, so a missing authorForms entry
        // (null) hides the section.
        if (firstAuthor != null && props.firstAuthorHasOtherBooks == true) {
            val authorId = firstAuthor.id
            SpacerCell(key = "AuthorBooksSpacer", heightDp = 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = StringIds.authorBooksTitle,
                    moreButtonTitleResId = StringIds.viewAll,
                ).apply {
                    onClick = {
                        openAuthor(authorId = authorId, tab = AuthorFragment.TabType.BOOKS)
                    }
                },
            ).addTo(this)
            // Excludes this form from the strip, the same way firstAuthorHasOtherBooks excluded
            // it, so the strip is not empty when the section is shown.
            BookStripCell(
                owner = owner,
                navigation = FormNavigation(
                    IdListSource.BooksByAuthor(
                        authorId = authorId,
                        excludedFormIds = listOf(formId),
                    ),
                ),
            ).addTo(this)
        }

        // Recommendations
        if (props.hasRecommendations == true) {
            SpacerCell(key = "RecommendationsSpacer", heightDp = 16f).addTo(this)
            SectionMedium.SectionMediumModel(
                SectionMedium.SectionMediumData(
                    titleResId = StringIds.recommendationsTitle,
                ),
            ).addTo(this)
            // Loads recommendations for this form by id.
            BookStripCell(
                owner = owner,
                navigation = FormNavigation(
                    IdListSource.FormRecommendations(formId),
                ),
            ).addTo(this)
        }
    }

    /**
     * Builds Props again from the full state on every call; buildModels then renders from the
     * result.
     */
    override fun mapStateToProps(state: AppState) = Props.create(state, formId)
}
