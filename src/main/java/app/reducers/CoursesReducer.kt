package app.reducers

import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.CoursesState
import tw.geothings.rekotlin.Action

/**
 * Courses fetched (a user's, a school's classrooms) are kept by id, a later copy replacing an
 * earlier one. A change of user forgets all.
 */
fun coursesReducer(action: Action, state: AppState): CoursesState {
    val courses = state.courses
    return when (action) {
        is UserRequests.FetchCourses.Success -> courses.copy(courses = courses.courses + action.courses.associateBy { it.id })
        is SchoolRequests.FetchClassrooms.Success -> courses.copy(courses = courses.courses + action.courses.associateBy { it.id })
        is AuthActions.SetAuth -> CoursesState()
        else -> courses
    }
}
