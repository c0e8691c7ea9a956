package app.reducers

import com.garvira.android.extensions.overwriteAt
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.flux.states.SchoolState
import com.garvira.android.flux.states.merge
import com.garvira.android.flux.states.minus
import com.garvira.android.models.Request
import tw.geothings.rekotlin.Action

object SchoolReducer {
    fun reduce(action: Action, state: AppState): SchoolState {
        var ss = state.schools

        if (action is SchoolRequests.Fetch.Success) {
            // A school without an id cannot be keyed and is left out.
            action.school.id?.let { id ->
                ss = ss.copy(schools = ss.schools + mapOf(id to action.school))
            }
        }
        else if (action is SchoolRequests.FetchStudents.Success) {
            // Ids are written at action.offset over the cached list, and the stored count is
            // always replaced by the latest totalCount.
            ss = ss.copy(
                students = ss.students + mapOf(
                    action.schoolId to overwriteAt(
                        ss.students[action.schoolId],
                        action.students.map { it.id },
                        action.offset, ""
                    )
                ),
                studentCounts = ss.studentCounts + mapOf(action.schoolId to action.totalCount)
            )
        }
        else if (action is SchoolRequests.FetchTeachers.Success) {
            ss = ss.copy(
                teachers = ss.teachers + mapOf(
                    action.schoolId to overwriteAt(
                        ss.teachers[action.schoolId],
                        action.teachers.map { it.id },
                        action.offset, ""
                    )
                ),
                teacherCounts = ss.teacherCounts + mapOf(action.schoolId to action.totalCount)
            )
        }
        else if (action is SchoolRequests.FetchClassrooms.Success) {
            ss = ss.copy(
                classrooms = ss.classrooms + mapOf(
                    action.schoolId to overwriteAt(
                        ss.classrooms[action.schoolId],
                        action.courses.map { it.id },
                        action.offset, ""
                    )
                ),
                classroomCounts = ss.classroomCounts + mapOf(action.schoolId to action.totalCount)
            )
        }
        else if (action is SchoolRequests.BatchFetch.Success) {
            // Schools with a null id are filtered out first, so the !! in associateBy cannot
            // throw.
            ss = ss.copy(schools = ss.schools + action.schools.filter { it.id != null }.associateBy { it.id!! })
        }
        else if (action is UserRequests.FetchSchools.Success) {
            ss = ss.copy(schools = ss.schools + action.response.filter { it.id != null }.associateBy { it.id!! })
        }
        else if (action is SchoolRequests.FetchJoinRequests.Success) {
            val joinRequests = ss.joinRequests + mapOf(
                action.schoolId to merge(
                    ss.joinRequests[action.schoolId],
                    action.requests,
                    action.offset,
                    Request("", type = Request.Type.UNKNOWN),
                    action.totalCount
                )
            )

            ss = ss.copy(joinRequests = joinRequests)
        }
        else if (action is SchoolRequests.AcceptJoinRequest.Success) {
            // With no cached list or no request for this token, the state is returned unchanged.
            val data = ss.joinRequests[action.schoolId] ?: return ss
            val request = data.items?.find { it.token == action.token } ?: return ss
            val joinRequests = ss.joinRequests + mapOf(action.schoolId to data - request)
            ss = ss.copy(joinRequests = joinRequests)
        }
        else if (action is SchoolRequests.DeleteJoinRequest.Success) {
            val data = ss.joinRequests[action.schoolId] ?: return ss
            val request = data.items?.find { it.token == action.token } ?: return ss
            val joinRequests = ss.joinRequests + mapOf(action.schoolId to data - request)
            ss = ss.copy(joinRequests = joinRequests)
        }
        else if (action is AuthActions.SetAuth) {
            // Any auth change clears the cached schools, not only logout.
            ss = SchoolState()
        }

        return ss
    }
}
