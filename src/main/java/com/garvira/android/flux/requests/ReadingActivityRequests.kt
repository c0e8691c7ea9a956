/*
 * Fetches one page of reading activities, using ReadingActivityParams to build the filters and
 * letting the source kind decide which ids scope the query. After a page arrives, it dispatches
 * its Success action first, then gathers the ids the page references and dispatches batch requests
 * for the quotes, reactions, read-alouds, courses, users and annotations they name. For a user
 * source, it also requests that user's reading groups.
 */
package com.garvira.android.flux.requests

import app.api.GarviraApiService
import retrofit2.Call
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityFilter
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.network.models.Model
import tw.geothings.rekotlin.Action
import okhttp3.Headers

class ReadingActivityRequests {

  class Fetch(
    val readingActivityParams: ReadingActivityParams,
    val offset: Int = 0,
    val limit: Int = 50,
  ) : DragonstoneRequest<List<ReadingActivity>>() {

    data class Success(
      val readingActivityParams: ReadingActivityParams,
      val readingActivities: List<ReadingActivity>,
    ) : Action

    override fun buildRequestCall(
      client: GarviraApiService,
    ): Call<List<ReadingActivity>> {
      val sort = readingActivityParams.sortKey.serializedName
      val colors = readingActivityParams.colors.map { it.value }
      val annotationKinds = readingActivityParams.annotationKinds.map { it.value }
      // This list is made mutable so the implied types below can be appended to it.
      val typesAsStrings = readingActivityParams.types.map { it.serializedName }.toMutableList()

      // A color filter implies highlights and an annotation kind filter implies annotations; for
      // example, empty types with one color sends type = [Highlights]. A type that is already
      // present is appended again.
      if(colors.isNotEmpty()) typesAsStrings.add(ReadingActivityFilter.Type.Highlights.serializedName)
      if(annotationKinds.isNotEmpty()) typesAsStrings.add(ReadingActivityFilter.Type.Annotations.serializedName)

      return when (val readingActivitySource = readingActivityParams.readingActivitySource) {
        is ReadingActivitySource.User -> {

          // User source: results are limited to that single user, and the form filter comes from
          // the params.
          client.fetchReadingActivities(
            color = colors,
            coursesIds = readingActivityParams.courseIds,
            groupIds = readingActivityParams.groupIds,
            formId = readingActivityParams.formId,
            type = typesAsStrings,
            annotationKind = annotationKinds,
            userId = listOf(readingActivitySource.userId),
            sort = sort,
            limit = limit,
            offset = offset,
          )
        }
        is ReadingActivitySource.Form -> {
          // Form source: the form comes from the source rather than the params, and the owners are
          // teachers, then students, then members, concatenated without deduplication.
          val ownerIds = readingActivityParams.teacherIds + readingActivityParams.studentIds + readingActivityParams.memberIds
          client.fetchReadingActivities(
            color = colors,
            coursesIds = readingActivityParams.courseIds,
            groupIds = readingActivityParams.groupIds,
            formId = readingActivitySource.formId,
            type = typesAsStrings,
            annotationKind = annotationKinds,
            userId = ownerIds,
            sort = sort,
            limit = limit,
            offset = offset,
          )
        }
        is ReadingActivitySource.Course -> {
          // Course source: only the source's course is used, groupIds is not passed, and member
          // ids are left out of the owners.
          client.fetchReadingActivities(
            color = colors,
            coursesIds = listOf(readingActivitySource.courseId),
            formId = readingActivityParams.formId,
            type = typesAsStrings,
            annotationKind = annotationKinds,
            userId = readingActivityParams.teacherIds + readingActivityParams.studentIds,
            sort = sort,
            limit = limit,
            offset = offset,
          )
        }
      }

    }

    override fun onSuccess(result: List<ReadingActivity>, headers: Headers) {
      // Success is dispatched before any follow-up fetch.
      dispatch(
        Success(
          readingActivityParams = readingActivityParams,
          readingActivities = result,
        )
      )

      val quoteIds = mutableListOf<String>()
      val courseIds = mutableListOf<String>()
      val userIds = mutableListOf<String>()
      val annotationsIds = mutableListOf<String>()
      val reactionIds = mutableListOf<String>()
      val readAloudIds = mutableListOf<String>()

      // Each activity always adds its quoteId and adds its courseId when present; each highlight
      // adds its userId and any annotation, reaction and read-aloud ids it carries.
      result.forEach { activity ->
        quoteIds.add(activity.quoteId)
        activity.courseId?.let { courseIds.add(it) }
        activity.highlights.forEach { highlight ->
          userIds.add(highlight.userId)
          highlight.annotationsIds?.let { annotationsIds.addAll(it) }
          highlight.reactions?.let { reactionIds.addAll(it) }
          highlight.readAloudIds?.let { readAloudIds.addAll(it) }
        }
      }

      val readingContextForReactions = readingActivityParams.readingActivitySource.readingContext
      if(readingContextForReactions != null) {
        // Reactions on quotes are fetched only when the source has a reading context, and quoteIds
        // is passed here without deduplication.
        dispatch(ReactionsRequests.BatchFetch(Model.QUOTES, quoteIds, readingContextForReactions))
      }

      dispatch(ReadAloudsRequests.BatchFetchByIds(readAloudIds.distinct()))

      // Quotes are fetched even when the context is null.
      dispatch(QuotesRequests.BatchFetchById(quoteIds.distinct(), readingContext = readingContextForReactions))
      dispatch(CoursesRequests.BatchFetch(courseIds.distinct()))
      dispatch(UserRequests.BatchFetch(userIds.distinct()))
      dispatch(AnnotationsRequests.BatchFetch(annotationsIds.distinct()))

      if(readingActivityParams.readingActivitySource is ReadingActivitySource.User) {
        dispatch(UserRequests.FetchReadingGroups(readingActivityParams.readingActivitySource.userId))
      }
    }

  }
}
