package com.garvira.android.flux.requests

import com.garvira.android.models.FeedItem
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.getReadingContext

/**
 * Gathers every id the feed items reference, then dispatches one batch fetch per entity kind, so a
 * page of items costs a fixed number of requests instead of one per item. The shared batches are
 * dispatched even when their id lists are empty.
 */
fun onFeedItemsFetched(items: List<FeedItem>, dispatch: Dispatch) {
    val quoteIds = mutableSetOf<String>()
    val quoteIdsByCourseId = mutableMapOf<String, Set<String>>()
    val quoteIdsBySchoolId = mutableMapOf<String, Set<String>>()
    val annotationIds = mutableSetOf<String>()
    val formIds = mutableSetOf<String>()
    val userIds = mutableSetOf<String>()
    val groupIds = mutableSetOf<String>()
    val schoolIds = mutableSetOf<String>()
    val courseIds = mutableSetOf<String>()
    val bookIds = mutableSetOf<String>()
    val reviewIds = mutableListOf<String>()
    val readAloudIdsByReadingContext = mutableMapOf<ReadingContext, Set<String>>()

    items.forEach { item ->
        item.highlights?.mapNotNull { it.quoteId }?.let { items ->
            val courseId = item.courseId
            val schoolId = item.schoolId
            // Each item's quote ids land in exactly one bucket. A course wins over a school, and
            // only items with neither go to the unscoped set, so each quote is fetched under its
            // own reading context. Since plus on a Set merges, course "c1" with {q1, q2} and later
            // {q2} ends as {q1, q2}.
            when {
                courseId != null -> quoteIdsByCourseId[courseId] = quoteIdsByCourseId[courseId].orEmpty().plus(items)
                schoolId != null -> quoteIdsBySchoolId[schoolId] = quoteIdsBySchoolId[schoolId].orEmpty().plus(items)
                else -> quoteIds.addAll(items)
            }
        }
        item.highlights?.mapNotNull { it.annotationsIds }?.map { annotationIds.addAll(it) }
        item.userId?.let { userIds.add(it) }
        item.creator?.let { userIds.add(it) }
        item.friendIds?.let { userIds.addAll(it) }
        item.formId?.let { formIds.add(it) }
        item.readingGroupId?.let { groupIds.add(it) }
        item.userIds?.let { userIds.addAll(it) }
        item.courseId?.let { courseIds.add(it) }
        item.schoolId?.let { schoolIds.add(it) }
        item.bookId?.let { bookIds.add(it) }
        item.reviewId?.let { reviewIds.add(it) }
        item.readAloudIds?.let { ids ->
            if (ids.isNotEmpty()) {
                val readingContext = item.getReadingContext()
                readAloudIdsByReadingContext[readingContext] = readAloudIdsByReadingContext[readingContext].orEmpty().plus(ids)
            }
        }
        item.acl?.courseId?.let { courseIds.add(it) }
        // targetId names a different entity depending on the post type. Targets of any other item
        // type are not collected.
        when (item.itemType) {
            FeedItem.FeedItemType.POST_USER -> { item.targetId?.let { userIds.add(it) } }
            FeedItem.FeedItemType.POST_READING_GROUP -> { item.targetId?.let { groupIds.add(it) } }
            FeedItem.FeedItemType.POST_SCHOOL -> { item.targetId?.let { schoolIds.add(it) } }
            FeedItem.FeedItemType.POST_COURSE -> { item.targetId?.let { courseIds.add(it) } }
            else -> null
        }
    }

    dispatch(AnnotationsRequests.BatchFetch(annotationIds.toList()))
    dispatch(QuotesRequests.BatchFetchById(quoteIds.toList(), null))
    // One request per course or school, because quotes are fetched with the reading context they
    // belong to.
    quoteIdsByCourseId.forEach {
        val courseId = it.key
        val quoteIds = it.value.toList()
        dispatch(QuotesRequests.BatchFetchById(quoteIds, ReadingContext.Course(courseId)))
    }
    quoteIdsBySchoolId.forEach {
        val schoolId = it.key
        val quoteIds = it.value.toList()
        dispatch(QuotesRequests.BatchFetchById(quoteIds, ReadingContext.School(schoolId)))
    }
    dispatch(FormsRequests.BatchFetch(formIds.toList()))
    dispatch(UserRequests.BatchFetch(userIds.toList()))
    dispatch(GroupsRequests.BatchFetch(groupIds.toList()))
    // Member counts use the same group ids as the group fetch.
    dispatch(GroupsRequests.BatchFetchMembersCount(groupIds.toList()))
    dispatch(SchoolRequests.BatchFetch(schoolIds.toList()))
    dispatch(CoursesRequests.BatchFetch(courseIds.toList()))
    dispatch(BooksRequests.BatchFetch(bookIds.toList()))
    dispatch(BooksRequests.BatchFetchReviews(reviewIds.toList()))
    readAloudIdsByReadingContext.forEach {
        val readingContext = it.key
        val readAloudIds = it.value.toList()
        dispatch(ReadAloudsRequests.BatchFetchByIds(readAloudIds, readingContext))
    }
}
