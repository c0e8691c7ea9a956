package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.CoursesState
import com.garvira.android.models.Course
import com.garvira.android.models.Request
import com.garvira.android.models.Result
import tw.geothings.rekotlin.Action

/**
 * Courses fetched (one, a batch, a user's, a school's classrooms) are kept by id, a later copy
 * replacing an earlier one; a deleted course is forgotten. A book or a student taken out of a
 * course leaves its list, a book added joins it. A page of a course's requests to join is placed at
 * its offset, and an answered request leaves it, one fewer; a student's own request to join is kept
 * on the course until withdrawn. A course synced from a classroom is the
 * last synced one (or its failure; none while a sync runs). The statistics tab's picks are kept,
 * and the statistics fetched for them by course. A change of user forgets all.
 */
fun coursesReducer(action: Action, state: AppState): CoursesState {
    val courses = state.courses
    fun kept(list: List<Course>) = courses.copy(courses = courses.courses + list.associateBy { it.id })
    fun changed(courseId: String, change: (Course) -> Course): CoursesState {
        val course = courses.courses[courseId] ?: return courses
        return courses.copy(courses = courses.courses + (courseId to change(course)))
    }
    fun answered(courseId: String, token: String): CoursesState {
        val held = courses.requests[courseId] ?: return courses
        if (held.none { it.token == token }) return courses
        return courses.copy(
            requests = courses.requests + (courseId to held.filter { it.token != token }),
            requestsCount = courses.requestsCount[courseId]?.let { courses.requestsCount + (courseId to maxOf(it - 1, 0)) } ?: courses.requestsCount,
        )
    }
    return when (action) {
        is CoursesRequests.Fetch.Success -> kept(listOf(action.course))
        is CoursesRequests.BatchFetch.Success -> kept(action.courses)
        is UserRequests.FetchCourses.Success -> kept(action.courses)
        is SchoolRequests.FetchClassrooms.Success -> kept(action.courses)
        is CoursesRequests.DeleteCourse.Success -> courses.copy(courses = courses.courses - action.courseId)
        is CoursesRequests.AddBookToCourse.Success -> changed(action.courseId) { it.copy(formIds = (it.formIds.orEmpty() - action.formId) + action.formId) }
        is CoursesRequests.RemoveBookFromCourse.Success -> changed(action.courseId) { it.copy(formIds = it.formIds?.minus(action.formId)) }
        is CoursesRequests.RemoveStudent.Success -> changed(action.courseId) { it.copy(studentIds = it.studentIds?.minus(action.userId)) }
        is CoursesRequests.FetchRequestsToJoin.Success -> courses.copy(
            requests = courses.requests + (action.courseId to
                courses.requests[action.courseId].overwriteAt(action.requests, action.offset, Request("", type = Request.Type.UNKNOWN))),
            requestsCount = action.totalCount?.let { courses.requestsCount + (action.courseId to it) } ?: courses.requestsCount,
        )
        is CoursesRequests.SendRequestToJoinCourse.Success -> changed(action.courseId) { it.copy(me = (it.me ?: Course.Me()).copy(request = action.token)) }
        is CoursesRequests.AcceptCourseRequest.Success -> answered(action.courseId, action.token)
        is CoursesRequests.DeleteCourseRequest.Success -> if (courses.courses[action.courseId]?.me?.request == action.token)
            changed(action.courseId) { it.copy(me = it.me?.copy(request = null)) } else answered(action.courseId, action.token)
        is CoursesRequests.SyncGrantedCourse -> courses.copy(lastSyncedCourseId = null)
        is CoursesRequests.SyncGrantedCourse.Success -> courses.copy(lastSyncedCourseId = Result.Success(action.course.id))
        is CoursesRequests.SyncGrantedCourse.Failure -> courses.copy(lastSyncedCourseId = Result.Failure(action.error))
        is CourseActions.SetSelectedStudentId -> courses.copy(selectedStudentId = action.studentId)
        is CourseActions.SetSelectedFormId -> courses.copy(selectedFormId = action.formId)
        is CourseActions.UpdateTimeRange -> courses.copy(startTime = action.start, endTime = action.end)
        is CoursesRequests.FetchStats.Success -> courses.copy(stats = courses.stats + (action.courseId to action.stats))
        is CoursesRequests.FetchLeaderboard.Success -> if (action.studentId == null) {
            courses.copy(activity = courses.activity + (action.courseId to action.items), activityEndTime = courses.activityEndTime + (action.courseId to action.endTime))
        } else {
            courses.copy(studentActivity = courses.studentActivity + (action.courseId to action.items))
        }
        is CoursesRequests.FetchContributions.Success -> courses.copy(
            contributions = courses.contributions + (action.courseId to action.items),
            contributionsEndTime = courses.contributionsEndTime + (action.courseId to action.endTime),
        )
        is CoursesRequests.FetchStudentsStats.Success -> courses.copy(studentStats = courses.studentStats + (action.courseId to action.stats))
        is AuthActions.SetAuth -> CoursesState()
        else -> courses
    }
}
