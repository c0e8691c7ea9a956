/*
 * Holds the display props for a quote cell and builds them from AppState through fromState. The
 * quote is looked up in the quotes namespace for the activity source's reading context. If it is
 * missing, the props keep all their defaults. Otherwise each highlight adds its annotations, its
 * coloured highlighters and, for user sources only, its reaction ids. Course and form sources then
 * take the reactions stored for the quote. Avatar images are grouped by highlight colour, reading
 * groups are resolved, and teachers and students are counted. Ids with no entry in state are
 * dropped rather than failing.
 */
package com.garvira.android.components

import com.garvira.android.features.readaloud.ReadAloudRow
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Annotation
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.Quote
import com.garvira.android.models.Reaction
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.User

data class QuoteCellProps(
    val readingActivity: ReadingActivity? = null,
    val readingContext: ReadingContext? = null,
    val hasBookFilter: Boolean = false,
    val quote: Quote? = null,
    val course: Course? = null,
    val readAloudProps: List<ReadAloudRow.ReadAloudProp>? = null,
    val annotations: List<Annotation>? = null,
    val reactions: List<Reaction>? = null,
    val groups: List<Group>? = null,
    val usersAvatarsUrls: Map<String, List<String>>? = null,
    val teachersNumber: Int = 0,
    val studentsNumber: Int = 0,
    val annotationsCount: Int = 0
) {

    companion object Factory {

/**
 * Every lookup goes through the state maps by id, so an id that has no entry yields nothing and is
 * skipped without error.
 */
fun fromState(state: AppState, data: ReadingActivityWithParams): QuoteCellProps {
            val quotesState = state.quotes.ns(data.readingActivityParams.readingActivitySource.readingContext)
    val quote = quotesState.quotesById[data.readingActivity.quoteId]
    // A missing quote returns props with null fields, false and zero counts, so the cell has
    // nothing to show.
    if (quote == null) return QuoteCellProps()
    val annotations = mutableListOf<Annotation>()
    val groups = mutableListOf<Group>()
    val reactions = mutableListOf<Reaction>()
    val users = mutableMapOf<String, User>()
    val usersAvatarsUrlsMap = mutableMapOf<String, List<String>>()
    for (highlight in data.readingActivity.highlights) {
                    // A null annotationsIds counts as empty. Annotations are appended in highlight
                    // order, and duplicates across highlights are not removed.
                    annotations.addAll((highlight.annotationsIds ?: emptyList<String>()).mapNotNull { id -> state.annotations.annotations[id] })
        // Only users who highlighted with a color are counted
        if (!highlight.color.isNullOrBlank()) {
            // The map is keyed by userId, so a user with several coloured highlights is counted
            // once. A user absent from state is not counted.
            state.users.objects[highlight.userId]?.let { user -> users[highlight.userId] = user }
        }
        if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.User) {
            highlight.reactions?.let { ids ->
                for (id in ids) {
                    // Each reaction id from the highlight becomes a Reaction with an empty list.
                    reactions.add(Reaction(id, emptyList()))
                }
            }
        }
    }
    if (data.readingActivityParams.readingActivitySource is ReadingActivitySource.Course ||
            data.readingActivityParams.readingActivitySource is ReadingActivitySource.Form) {
        // For course and form sources, reactions come from the store keyed by quote id, not from
        // the highlights.
        state.reactions.objects[quote.id]?.let { list -> reactions.addAll(list) }
    }

    /**
     * Generate users avatar urls to be shown by highlight color
     */
    data.readingActivity.highlights.groupBy { it.color }.forEach { (color, h) ->
        if (color != null)
            // Highlights with a null colour are skipped. Users missing from state or with a null
            // image are dropped. For example, yellow highlights by A (with image) and B (no image)
            // give yellow → [A's image].
            usersAvatarsUrlsMap[color] = h.filter { state.users.objects[it.userId] != null }
                .map { state.users.objects[it.userId]!!.image }
            .filterNotNull()
    }

    data.readingActivity.readingGroupIds?.mapNotNull { id -> state.groups.readingGroups[id] }?.let { groups.addAll(it) }
    // Only users gathered from coloured highlights are counted. Account types other than teacher
    // and student add to neither count.
    val teachersNumber = users.values.filter { it.accountType == AccountType.TEACHER }.count()
    val studentsNumber = users.values.filter { it.accountType == AccountType.STUDENT }.count()
    val course = state.courses.courses[data.readingActivity.courseId]
    // A course found in state overrides the source's reading context, and that choice is also
    // passed to every read-aloud prop.
    val readingContext = course?.let { ReadingContext.Course(it.id) } ?: data.readingActivityParams.readingActivitySource.readingContext

    // Read-aloud ids from all highlights are flattened in highlight order. Highlights with null or
    // empty id lists contribute nothing.
    val readAloudProps = data.readingActivity.highlights.filter { it.readAloudIds != null && it.readAloudIds!!.isNotEmpty()}.flatMap { highlight ->
        highlight.readAloudIds!!.map { readAloudId ->
            ReadAloudRow.ReadAloudProp.create(appState = state, readAloudId = readAloudId, readingContext = readingContext)
        }
    }

    // Only the first three annotations are kept for display, while annotationsCount keeps the full
    // total: five annotations give three shown and a count of 5. hasBookFilter is true whenever
    // formId is non-null.
    return QuoteCellProps(
        readingActivity = data.readingActivity,
        readingContext = readingContext,
        hasBookFilter = data.readingActivityParams.formId != null,
        quote = quote,
        course = course,
        readAloudProps = readAloudProps,
        annotations = annotations.take(3),
        reactions = reactions,
        groups = groups,
        usersAvatarsUrls = usersAvatarsUrlsMap,
        teachersNumber = teachersNumber,
        studentsNumber = studentsNumber,
        annotationsCount = annotations.size
    )
}
}
}
