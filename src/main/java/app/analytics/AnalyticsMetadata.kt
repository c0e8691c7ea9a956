package app.analytics

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.ReadingContext

/** The account type as analytics names it, the API's value: "teacher" or "student". */
fun accountTypeName(accountType: AccountType): String = accountType.name.lowercase()

/** The properties an event about a form carries: its id and title. */
fun formMetadata(form: Form): Map<String, Any> = mapOf("form" to form.id, "formTitle" to form.title)

/**
 * The properties an event in a reading context carries: the id of its group, course or school,
 * under "group", "course" or "school"; none for the other contexts.
 */
@Suppress("UNUSED_PARAMETER")
fun readingContextMetadata(readingContext: ReadingContext, state: AppState): Map<String, Any> =
    listOfNotNull(
        readingContext.groupId?.let { "group" to it },
        readingContext.courseId?.let { "course" to it },
        readingContext.schoolId?.let { "school" to it },
    ).toMap()
