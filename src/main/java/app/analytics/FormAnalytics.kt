package app.analytics

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Author
import com.garvira.android.models.BookstoreContent
import com.garvira.android.models.BookstoreTarget
import com.garvira.android.models.Course
import com.garvira.android.models.FeedType
import com.garvira.android.models.PostingContext
import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.School

/**
 * The properties an event about a course, an author, a school, a feed or a store item carries:
 * ids under the keys [readingContextMetadata] uses ("group", "course", "school"), names beside
 * them. Forms have [formMetadata].
 */
object FormAnalytics {

    fun courseProperties(course: Course): Map<String, Any> = mapOf("course" to course.id, "courseName" to course.name)

    fun authorProperties(author: Author): Map<String, Any> = mapOf("author" to author.id, "authorName" to author.name)

    fun schoolProperties(school: School): Map<String, Any> = mapOf("school" to school.id, "schoolName" to school.name)

    /** The owner of a group, course or school feed; nothing for the other feeds. */
    fun feedProperties(feedType: FeedType): Map<String, String> = when (feedType) {
        is FeedType.Group -> mapOf("group" to feedType.groupId)
        is FeedType.Course -> mapOf("course" to feedType.courseId)
        is FeedType.School -> mapOf("school" to feedType.schoolId)
        else -> emptyMap()
    }

    /** Where a store link leads: its type and the id, address or slug it names. */
    fun targetProperties(target: BookstoreTarget): Map<String, Any> {
        val value = when (target) {
            is BookstoreTarget.Author -> target.authorId
            is BookstoreTarget.Form -> target.formId
            is BookstoreTarget.Href -> target.href
            is BookstoreTarget.Store -> target.storeId
            is BookstoreTarget.StoreSlug -> target.storeSlug
            else -> null
        }
        return listOfNotNull("target_type" to target.type, value?.let { "target" to it }).toMap()
    }

    /** A carousel button: its title and where it leads. */
    fun buttonProperties(button: BookstoreContent.Carousel.Button): Map<String, Any> =
        mapOf<String, Any>("title" to button.title) + (button.target?.let { targetProperties(it) } ?: emptyMap())

    /** A store row ("crossline") by its title, and the [item] clicked in it, if any. */
    fun crosslineProperties(crossline: BookstoreContent.Crossline, item: String? = null): Map<String, Any> =
        listOfNotNull(
            "crossline_type" to crossline.type,
            crossline.header?.title?.let { "crossline" to it },
            item?.let { "item" to it },
        ).toMap()

    /** The kind of context a post is made in ("course", "school", "global", "education-solo"). */
    fun contextName(postingContext: PostingContext): String = postingContext.kind

    /** Where a highlight goes: the context's kind and privacy, and its course or school. */
    fun postingContextProperties(postingContext: PostingContext, state: AppState): Map<String, Any> =
        readingContextMetadata(postingContext.asReadingContext, state) + listOfNotNull(
            "context" to contextName(postingContext),
            postingContext.privacyValue?.let { "privacy" to privacyName(it) },
        )

    /** A privacy value as events name it ("me", "friends", ...). */
    fun privacyName(privacy: PrivacyValue): String = privacy.name.lowercase()
}
